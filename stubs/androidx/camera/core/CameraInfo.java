// Stand-in for CameraX's CameraInfo (androidx.camera.core, served only as an AAR).
package androidx.camera.core;

import androidx.lifecycle.LiveData;

public interface CameraInfo {
    LiveData<ZoomState> getZoomState();
}
