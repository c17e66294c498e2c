// Stand-in for CameraX's ImageProxy (androidx.camera.core, served only as an AAR): one camera
// frame, handed back to the camera by close().
package androidx.camera.core;

import android.media.Image;

public interface ImageProxy extends AutoCloseable {
    Image getImage();

    ImageInfo getImageInfo();

    @Override
    void close();
}
