// Stand-in for CameraX's ImageInfo (androidx.camera.core, served only as an AAR).
package androidx.camera.core;

public interface ImageInfo {
    int getRotationDegrees();
}
