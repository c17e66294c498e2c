// Stand-in for CameraX's ZoomState (androidx.camera.core, served only as an AAR).
package androidx.camera.core;

public interface ZoomState {
    float getMinZoomRatio();

    float getMaxZoomRatio();
}
