// Stand-in for CameraX's ProcessCameraProvider (androidx.camera.lifecycle, served only as an AAR):
// binds the stand-in back camera (androidx.camera.core.Camera) to the analysis and stops it again.
package androidx.camera.lifecycle;

import android.app.Activity;
import android.content.Context;

import androidx.camera.core.Camera;
import androidx.camera.core.CameraSelector;
import androidx.camera.core.ImageAnalysis;
import androidx.camera.core.Preview;

import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;

public final class ProcessCameraProvider {

    private Camera camera;

    private ProcessCameraProvider() {}

    public static ListenableFuture<ProcessCameraProvider> getInstance(Context context) {
        return Futures.immediateFuture(new ProcessCameraProvider());
    }

    public Camera bindToLifecycle(
        Activity lifecycleOwner,
        CameraSelector cameraSelector,
        Preview preview,
        ImageAnalysis imageAnalysis
    ) {
        unbindAll();
        camera = new Camera(imageAnalysis);
        return camera;
    }

    public void unbindAll() {
        if (camera != null) {
            camera.stop();
            camera = null;
        }
    }
}
