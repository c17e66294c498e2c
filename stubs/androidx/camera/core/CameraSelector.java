// Stand-in for CameraX's CameraSelector (androidx.camera.core, served only as an AAR): the stand-in
// device has the back camera alone.
package androidx.camera.core;

public final class CameraSelector {

    public static final CameraSelector DEFAULT_BACK_CAMERA = new CameraSelector();

    private CameraSelector() {}
}
