// Stand-in for CameraX's CameraControl (androidx.camera.core, served only as an AAR).
package androidx.camera.core;

import com.google.common.util.concurrent.ListenableFuture;

public interface CameraControl {
    ListenableFuture<Void> setZoomRatio(float ratio);
}
