// Stand-in for CameraX's Camera (androidx.camera.core, served only as an AAR): the back camera
// device, which these machines lack. It sees the picture put in front of its lens with
// placeInFrontOfLens, or a blank scene, and while bound it hands a frame of that picture to the
// analyzer on the analyzer's executor about ten times a second, timed on the main looper, never a
// new one while the last is still open.
package androidx.camera.core;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;

import androidx.lifecycle.LiveData;

import com.google.common.util.concurrent.Futures;

import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicBoolean;

public final class Camera {

    private static final float MIN_ZOOM_RATIO = 0.6f;
    private static final float MAX_ZOOM_RATIO = 10f;
    private static final long FRAME_INTERVAL_MILLIS = 100;

    private static volatile Bitmap scene;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final Runnable nextFrame = this::deliverFrame;
    private final AtomicBoolean frameOpen = new AtomicBoolean(false);
    private final ImageAnalysis imageAnalysis;

    /** Puts a picture in front of the lens; null leaves a blank scene. */
    public static void placeInFrontOfLens(Bitmap picture) {
        scene = picture;
    }

    public Camera(ImageAnalysis imageAnalysis) {
        this.imageAnalysis = imageAnalysis;
        mainHandler.postDelayed(nextFrame, FRAME_INTERVAL_MILLIS);
    }

    public CameraInfo getCameraInfo() {
        ZoomState zoomState = new ZoomState() {
            @Override
            public float getMinZoomRatio() {
                return MIN_ZOOM_RATIO;
            }

            @Override
            public float getMaxZoomRatio() {
                return MAX_ZOOM_RATIO;
            }
        };
        return () -> new LiveData<>(zoomState);
    }

    public CameraControl getCameraControl() {
        return ratio -> ratio >= MIN_ZOOM_RATIO && ratio <= MAX_ZOOM_RATIO
            ? Futures.immediateVoidFuture()
            : Futures.immediateFailedFuture(new IllegalArgumentException("Zoom ratio out of range: " + ratio));
    }

    /** Stops the frames; the provider calls it when the camera is unbound. */
    public void stop() {
        mainHandler.removeCallbacks(nextFrame);
    }

    private void deliverFrame() {
        mainHandler.postDelayed(nextFrame, FRAME_INTERVAL_MILLIS);
        ImageAnalysis.Analyzer analyzer = imageAnalysis.analyzer;
        Executor executor = imageAnalysis.executor;
        if (analyzer == null || !frameOpen.compareAndSet(false, true)) return;
        Bitmap picture = scene;
        if (picture == null) picture = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888);
        ImageProxy frame = new CameraFrame(picture, () -> frameOpen.set(false));
        executor.execute(() -> analyzer.analyze(frame));
    }
}
