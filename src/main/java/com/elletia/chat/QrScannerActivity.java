/*
 * Scans one QR code with the back camera or from a picked image and returns it to the caller as
 * Intent extras. onCreate builds the view, creates one single-thread executor and two QR-only ML
 * Kit scanners, then checks for a pending cancel, a camera feature and the permission before
 * starting CameraX. Preview and analysis are bound at a clamped 1x zoom, and frames are analyzed
 * one at a time. Opening the image picker pauses frame analysis until the picked image is decoded
 * or fails. Every exit goes through finishWithPayload, which the resultDelivered flag lets run
 * once; scanners and the executor are closed after onDestroy, once no frame or image decode still
 * uses them.
 */
package com.elletia.chat;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.GradientDrawable;
import android.media.Image;
import android.net.Uri;
import android.os.Bundle;
import android.view.Display;
import android.view.Gravity;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.activity.ComponentActivity;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.camera.core.Camera;
import androidx.camera.core.CameraSelector;
import androidx.camera.core.ImageAnalysis;
import androidx.camera.core.ImageProxy;
import androidx.camera.core.Preview;
import androidx.camera.core.ZoomState;
import androidx.camera.lifecycle.ProcessCameraProvider;
import androidx.camera.view.PreviewView;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.google.common.util.concurrent.ListenableFuture;
import com.google.mlkit.vision.barcode.BarcodeScanner;
import com.google.mlkit.vision.barcode.BarcodeScannerOptions;
import com.google.mlkit.vision.barcode.BarcodeScanning;
import com.google.mlkit.vision.barcode.common.Barcode;
import com.google.mlkit.vision.common.InputImage;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

public final class QrScannerActivity extends ComponentActivity {

    /**
     * Keys of the result Intent extras. The type extra is always set to one of the RESULT_TYPE_
     * values; the value, source and error extras are added only when non-empty.
     */
    static final String EXTRA_RESULT_TYPE = "app_native_qr_result_type";
    static final String EXTRA_RESULT_VALUE = "app_native_qr_result_value";
    static final String EXTRA_RESULT_SOURCE = "app_native_qr_result_source";
    static final String EXTRA_ERROR_CODE = "app_native_qr_error_code";
    static final String EXTRA_ERROR_MESSAGE = "app_native_qr_error_message";

    static final String RESULT_TYPE_RESULT = "result";
    static final String RESULT_TYPE_CANCEL = "cancel";
    static final String RESULT_TYPE_ERROR = "error";

    /**
     * Tells the caller whether the value came from a live frame or from a picked image.
     */
    static final String RESULT_SOURCE_CAMERA = "camera";
    static final String RESULT_SOURCE_IMAGE = "image";

    /**
     * Matched in onRequestPermissionsResult; results for other codes go to super and are otherwise
     * ignored.
     */
    private static final int CAMERA_PERMISSION_REQUEST_CODE = 2401;

    /**
     * Static, so a cancel requested before any instance exists survives until the next onCreate
     * consumes it with getAndSet(false), or until prepareForLaunch resets it.
     */
    private static final AtomicBoolean cancellationRequested = new AtomicBoolean(false);
    private static final Object ACTIVE_ACTIVITY_LOCK = new Object();
    /**
     * Weak, so this static holder does not keep a destroyed activity alive; every read and write
     * goes under ACTIVE_ACTIVITY_LOCK.
     */
    private static WeakReference<QrScannerActivity> activeActivity = new WeakReference<>(null);

    /**
     * Set once by finishWithPayload; each asynchronous callback checks it and drops its work once
     * a result exists.
     */
    private final AtomicBoolean resultDelivered = new AtomicBoolean(false);
    /**
     * True while one camera frame is inside the scanner; later frames are closed unprocessed until
     * it clears, so the scanner holds at most one frame.
     */
    private final AtomicBoolean frameInFlight = new AtomicBoolean(false);
    /**
     * Set by whichever start trigger runs first, so the analyzer is attached only once;
     * resumeCameraAnalysis reattaches only when this is set, and stopCamera clears it.
     */
    private final AtomicBoolean cameraAnalysisReady = new AtomicBoolean(false);
    private final AtomicBoolean albumPickerOpen = new AtomicBoolean(false);
    private final AtomicBoolean albumDecodeInFlight = new AtomicBoolean(false);
    /**
     * Set in onDestroy; scannerResourcesClosed then makes the closing of scanners and executor
     * happen once.
     */
    private final AtomicBoolean resourceCleanupRequested = new AtomicBoolean(false);
    private final AtomicBoolean scannerResourcesClosed = new AtomicBoolean(false);
    /**
     * Holds the frame being scanned so that the completion path and the exception path close it at
     * most once, through compareAndSet.
     */
    private final AtomicReference<ImageProxy> activeImageProxy = new AtomicReference<>();
    /**
     * Registered as a field initializer because registration must happen before the activity
     * starts; the picked Uri, or null when nothing was chosen, arrives at handleAlbumSelection.
     */
    private final ActivityResultLauncher<String> albumPickerLauncher = registerForActivityResult(
        new ActivityResultContracts.GetContent(),
        this::handleAlbumSelection
    );

    private PreviewView previewView;
    private TextView statusView;
    private TextView albumView;
    private ExecutorService analysisExecutor;
    private BarcodeScanner barcodeScanner;
    /**
     * A second client with the same QR-only options, used only for picked images, while
     * barcodeScanner serves camera frames.
     */
    private BarcodeScanner albumBarcodeScanner;
    private ProcessCameraProvider cameraProvider;
    private ImageAnalysis imageAnalysis;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setStatusBarColor(Color.BLACK);
        getWindow().setNavigationBarColor(Color.BLACK);
        // Keeps the screen on while scanning; onDestroy clears the flag again.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(createScannerView());
        // One thread serves both frame analysis and picked-image loading, so those jobs run one
        // after another.
        analysisExecutor = Executors.newSingleThreadExecutor();
        BarcodeScannerOptions qrOnly = new BarcodeScannerOptions.Builder()
            .setBarcodeFormats(Barcode.FORMAT_QR_CODE)
            .build();
        barcodeScanner = BarcodeScanning.getClient(qrOnly);
        albumBarcodeScanner = BarcodeScanning.getClient(qrOnly);

        // Registered before the cancel check, so a cancelActiveScanner call during creation either
        // reaches this instance or leaves the flag set for the check below.
        setActiveActivity(this);

        if (cancellationRequested.getAndSet(false)) {
            finishWithCancel();
            return;
        }
        // FEATURE_CAMERA_ANY accepts any camera, while binding later asks for the default back
        // camera.
        if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY)) {
            finishWithError("camera_unavailable", "当前设备没有可用相机。");
            return;
        }
        // Without permission, the outcome arrives in onRequestPermissionsResult, which starts the
        // camera or finishes with an error.
        if (hasCameraPermission()) {
            startCamera();
        } else {
            requestPermissions(new String[] { Manifest.permission.CAMERA }, CAMERA_PERMISSION_REQUEST_CODE);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Re-registers on each resume, so the most recently resumed instance is the one
        // cancelActiveScanner reaches.
        setActiveActivity(this);
    }

    @Override
    protected void onDestroy() {
        // Clears the static reference only if it still points here, and marks cleanup as requested
        // before maybeReleaseScannerResources, so release happens now or when the last in-flight
        // frame or decode completes.
        clearActiveActivity(this);
        resourceCleanupRequested.set(true);
        stopCamera();
        maybeReleaseScannerResources();
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // The cancel result is set before the default back handling finishes the activity.
        finishWithCancel();
        super.onBackPressed();
    }

    @Override
    public void onRequestPermissionsResult(
        int requestCode,
        String[] permissions,
        int[] grantResults
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode != CAMERA_PERMISSION_REQUEST_CODE) return;
        // An empty grantResults array, which the platform returns when the request is interrupted,
        // counts as a denial.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            startCamera();
            return;
        }
        finishWithError("camera_permission_denied", "未获得相机权限，请在系统设置中允许飞哨使用相机。");
    }

    /**
     * Clears any pending cancellation request before a new launch.
     */
    static void prepareForLaunch() {
        // A cancel left over from an earlier scanner would otherwise make the next onCreate finish
        // at once.
        cancellationRequested.set(false);
    }

    /**
     * Requests cancellation and finishes the currently active scanner, if any.
     * The request stays pending so that a scanner still being created cancels
     * itself in onCreate. Returns whether an active scanner was found.
     */
    static boolean cancelActiveScanner() {
        cancellationRequested.set(true);
        QrScannerActivity activity;
        synchronized (ACTIVE_ACTIVITY_LOCK) {
            activity = activeActivity.get();
        }
        // Returns false for an instance that is already finishing or destroyed; the pending flag
        // still cancels any instance created later unless prepareForLaunch clears it.
        if (activity == null || activity.isFinishing() || activity.isDestroyed()) return false;
        // Finishing runs on the UI thread; finishWithCancel does nothing if a result was already
        // delivered.
        activity.runOnUiThread(activity::finishWithCancel);
        return true;
    }

    private static void setActiveActivity(QrScannerActivity activity) {
        synchronized (ACTIVE_ACTIVITY_LOCK) {
            activeActivity = new WeakReference<>(activity);
        }
    }

    private static void clearActiveActivity(QrScannerActivity activity) {
        synchronized (ACTIVE_ACTIVITY_LOCK) {
            // Identity check, so a destroyed older instance does not clear the reference to a
            // newer one.
            if (activeActivity.get() == activity) activeActivity.clear();
        }
    }

    private View createScannerView() {
        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(Color.BLACK);

        previewView = new PreviewView(this);
        // Prefer the SurfaceView-backed preview.
        previewView.setImplementationMode(PreviewView.ImplementationMode.PERFORMANCE);
        previewView.setScaleType(PreviewView.ScaleType.FILL_CENTER);
        root.addView(previewView, new FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.MATCH_PARENT
        ));

        // Children of a FrameLayout draw in insertion order, so the overlay lies above the preview
        // and the buttons and text lie above the overlay.
        root.addView(new ScannerOverlayView(this), new FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.MATCH_PARENT
        ));

        TextView closeView = new TextView(this);
        closeView.setText("关闭");
        closeView.setTextColor(Color.WHITE);
        closeView.setTextSize(16);
        closeView.setGravity(Gravity.CENTER);
        closeView.setContentDescription("关闭扫一扫");
        closeView.setBackgroundColor(Color.argb(120, 0, 0, 0));
        closeView.setOnClickListener(view -> finishWithCancel());
        FrameLayout.LayoutParams closeParams = new FrameLayout.LayoutParams(dp(72), dp(48));
        closeParams.gravity = Gravity.TOP | Gravity.START;
        closeParams.leftMargin = dp(12);
        closeParams.topMargin = dp(16);
        root.addView(closeView, closeParams);

        TextView modeView = new TextView(this);
        modeView.setText("1X 主摄");
        modeView.setTextColor(Color.WHITE);
        modeView.setTextSize(14);
        modeView.setGravity(Gravity.CENTER);
        modeView.setBackgroundColor(Color.argb(150, 0, 0, 0));
        modeView.setPadding(dp(14), dp(7), dp(14), dp(7));
        FrameLayout.LayoutParams modeParams = new FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.WRAP_CONTENT,
            FrameLayout.LayoutParams.WRAP_CONTENT
        );
        modeParams.gravity = Gravity.CENTER_HORIZONTAL | Gravity.TOP;
        modeParams.topMargin = dp(24);
        root.addView(modeView, modeParams);

        statusView = new TextView(this);
        statusView.setText("正在启用 1X 主摄…");
        statusView.setTextColor(Color.WHITE);
        statusView.setTextSize(16);
        statusView.setGravity(Gravity.CENTER);
        statusView.setShadowLayer(dp(2), 0, dp(1), Color.BLACK);
        FrameLayout.LayoutParams statusParams = new FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.WRAP_CONTENT
        );
        statusParams.gravity = Gravity.BOTTOM;
        statusParams.leftMargin = dp(24);
        statusParams.rightMargin = dp(24);
        statusParams.bottomMargin = dp(104);
        root.addView(statusView, statusParams);

        albumView = new TextView(this);
        albumView.setText("相册");
        albumView.setTextColor(Color.WHITE);
        albumView.setTextSize(16);
        albumView.setGravity(Gravity.CENTER);
        albumView.setContentDescription("从相册选择二维码");
        albumView.setBackground(pillBackground(Color.argb(175, 0, 0, 0)));
        albumView.setOnClickListener(view -> openAlbumPicker());
        FrameLayout.LayoutParams albumParams = new FrameLayout.LayoutParams(dp(82), dp(50));
        albumParams.gravity = Gravity.END | Gravity.BOTTOM;
        albumParams.rightMargin = dp(20);
        albumParams.bottomMargin = dp(24);
        root.addView(albumView, albumParams);

        // Adds the system bar sizes to each base margin. For example, with density 2 and a 48 px
        // status bar, the close button's top margin becomes 32 + 48 = 80 px; resetting the
        // LayoutParams makes the views lay out again with the new margins.
        ViewCompat.setOnApplyWindowInsetsListener(root, (view, insets) -> {
            Insets bars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            closeParams.topMargin = dp(16) + bars.top;
            modeParams.topMargin = dp(24) + bars.top;
            statusParams.bottomMargin = dp(104) + bars.bottom;
            albumParams.rightMargin = dp(20) + bars.right;
            albumParams.bottomMargin = dp(24) + bars.bottom;
            closeView.setLayoutParams(closeParams);
            modeView.setLayoutParams(modeParams);
            statusView.setLayoutParams(statusParams);
            albumView.setLayoutParams(albumParams);
            return insets;
        });
        // Asks for insets to be dispatched so the listener above runs and applies them.
        ViewCompat.requestApplyInsets(root);
        return root;
    }

    /**
     * Rounded background with a 16 dp corner radius and a 1 dp translucent white stroke, used for
     * the image-picker button.
     */
    private GradientDrawable pillBackground(int color) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(color);
        drawable.setCornerRadius(dp(16));
        drawable.setStroke(dp(1), Color.argb(110, 255, 255, 255));
        return drawable;
    }

    private boolean hasCameraPermission() {
        return ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) ==
            PackageManager.PERMISSION_GRANTED;
    }

    /**
     * The listener runs on the main thread and re-checks state, since the activity may have
     * finished while the provider future was pending; any exception from get or from binding ends
     * with the camera_start_failed error.
     */
    private void startCamera() {
        if (resultDelivered.get()) return;
        ListenableFuture<ProcessCameraProvider> providerFuture = ProcessCameraProvider.getInstance(this);
        providerFuture.addListener(
            () -> {
                if (resultDelivered.get() || isFinishing() || isDestroyed()) return;
                try {
                    cameraProvider = providerFuture.get();
                    bindDefaultBackCameraAtOneX();
                } catch (Exception error) {
                    finishWithError("camera_start_failed", "无法启动后置相机，请稍后重试。");
                }
            },
            ContextCompat.getMainExecutor(this)
        );
    }

    private void bindDefaultBackCameraAtOneX() {
        if (cameraProvider == null || previewView == null) return;
        Display display = previewView.getDisplay();
        // getDisplay returns null until the view is attached, so rotation then falls back to
        // ROTATION_0.
        int rotation = display == null ? Surface.ROTATION_0 : display.getRotation();
        Preview preview = new Preview.Builder().setTargetRotation(rotation).build();
        preview.setSurfaceProvider(previewView.getSurfaceProvider());

        imageAnalysis = new ImageAnalysis.Builder()
            .setTargetRotation(rotation)
            .setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST)
            .build();

        // Unbinds use cases from any earlier bind before binding preview and analysis to this
        // activity's lifecycle.
        cameraProvider.unbindAll();
        Camera camera = cameraProvider.bindToLifecycle(
            this,
            CameraSelector.DEFAULT_BACK_CAMERA,
            preview,
            imageAnalysis
        );
        // Clamps 1x into the camera's zoom range. With min 0.6 and max 10 the target is max(0.6,
        // min(1, 10)) = 1; with min 2 it becomes 2. The value 1 is used as is when no zoom state
        // is available yet.
        float targetOneX = 1f;
        ZoomState zoomState = camera.getCameraInfo().getZoomState().getValue();
        if (zoomState != null) {
            targetOneX = Math.max(
                zoomState.getMinZoomRatio(),
                Math.min(1f, zoomState.getMaxZoomRatio())
            );
        }
        ListenableFuture<Void> zoomFuture = camera.getCameraControl().setZoomRatio(targetOneX);
        // Analysis has two triggers, this 700 ms timer and zoom completion; whichever comes first
        // wins through cameraAnalysisReady, so scanning starts even if the zoom future never
        // completes.
        previewView.postDelayed(this::startCameraAnalysis, 700);
        zoomFuture.addListener(
            () -> {
                if (resultDelivered.get() || imageAnalysis == null) return;
                try { zoomFuture.get(); } catch (Exception ignored) { /* Analysis starts even if zooming failed. */ }
                startCameraAnalysis();
            },
            ContextCompat.getMainExecutor(this)
        );
    }

    private void startCameraAnalysis() {
        if (
            resultDelivered.get() ||
            imageAnalysis == null ||
            analysisExecutor == null ||
            analysisExecutor.isShutdown()
        ) {
            return;
        }
        // The second trigger finds the flag set and returns here.
        if (!cameraAnalysisReady.compareAndSet(false, true)) return;
        statusView.setText("将二维码放入框内");
        imageAnalysis.setAnalyzer(analysisExecutor, this::analyzeFrame);
    }

    private void analyzeFrame(ImageProxy imageProxy) {
        // Drops a frame when a result exists, the picker is open, an image is being decoded, the
        // scanner was released, or another frame is still in the scanner. Each dropped frame is
        // closed, since CameraX delivers the next frame only after the current one is closed.
        if (
            resultDelivered.get() ||
            albumPickerOpen.get() ||
            albumDecodeInFlight.get() ||
            barcodeScanner == null ||
            !frameInFlight.compareAndSet(false, true)
        ) {
            imageProxy.close();
            return;
        }
        Image image = imageProxy.getImage();
        // getImage may return null; the frame is closed and the in-flight flag released so the
        // next frame is accepted.
        if (image == null) {
            imageProxy.close();
            frameInFlight.set(false);
            return;
        }
        // The frame stays open until the scanner finishes, because the scanner reads the media
        // image asynchronously.
        activeImageProxy.set(imageProxy);
        try {
            InputImage input = InputImage.fromMediaImage(
                image,
                imageProxy.getImageInfo().getRotationDegrees()
            );
            barcodeScanner.process(input)
                .addOnCompleteListener(ContextCompat.getMainExecutor(this), task -> {
                    try {
                        if (!task.isSuccessful() || resultDelivered.get() || albumPickerOpen.get() || albumDecodeInFlight.get()) {
                            return;
                        }
                        String rawValue = firstQrValue(task.getResult());
                        if (rawValue != null) {
                            runOnUiThread(() -> finishWithResult(rawValue, RESULT_SOURCE_CAMERA));
                        }
                    } finally {
                        // Closes this frame unless the exception path already did, clears
                        // frameInFlight so the next frame is accepted, and lets a pending cleanup
                        // proceed now that the frame no longer holds the scanner.
                        if (activeImageProxy.compareAndSet(imageProxy, null)) imageProxy.close();
                        frameInFlight.set(false);
                        maybeReleaseScannerResources();
                    }
                });
        } catch (RuntimeException ignored) {
            // If building the input or starting the scan throws, the same release steps run, so
            // analysis is not left blocked by frameInFlight.
            if (activeImageProxy.compareAndSet(imageProxy, null)) imageProxy.close();
            frameInFlight.set(false);
            maybeReleaseScannerResources();
        }
    }

    private void openAlbumPicker() {
        // compareAndSet lets a second tap do nothing while the picker is already open.
        if (
            resultDelivered.get() ||
            albumDecodeInFlight.get() ||
            !albumPickerOpen.compareAndSet(false, true)
        ) {
            return;
        }
        // Frame analysis is paused before the picker opens and comes back only through
        // resumeCameraAnalysis.
        pauseCameraAnalysis();
        setAlbumButtonEnabled(false);
        statusView.setText("请选择包含二维码的图片");
        try {
            albumPickerLauncher.launch("image/*");
        } catch (ActivityNotFoundException | IllegalStateException error) {
            // If the picker cannot be launched, the open flag is reset and scanning resumes with
            // an explanatory status.
            albumPickerOpen.set(false);
            resumeCameraAnalysis("无法打开相册，请继续扫描二维码。");
        }
    }

    private void handleAlbumSelection(Uri uri) {
        // The open flag is cleared first; a null Uri means the picker was dismissed, so scanning
        // resumes with the default prompt.
        albumPickerOpen.set(false);
        if (resultDelivered.get()) return;
        if (uri == null) {
            resumeCameraAnalysis("将二维码放入框内");
            return;
        }
        decodeAlbumQr(uri);
    }

    private void decodeAlbumQr(Uri uri) {
        // Only one picked image is decoded at a time, and while this flag is set, camera frames
        // and the picker button are blocked.
        if (!albumDecodeInFlight.compareAndSet(false, true)) return;
        pauseCameraAnalysis();
        setAlbumButtonEnabled(false);
        statusView.setText("正在识别相册二维码…");
        // Local copies, so the release step nulling these fields does not affect this decode once
        // it has started.
        ExecutorService executor = analysisExecutor;
        BarcodeScanner scanner = albumBarcodeScanner;
        if (executor == null || executor.isShutdown() || scanner == null) {
            resumeCameraAnalysis("暂时无法读取图片，请继续扫描二维码。");
            return;
        }
        try {
            // Loads the file on the analysis thread. The result is checked before and after
            // loading; each early exit clears the decode flag and gives a pending cleanup its
            // chance.
            executor.execute(() -> {
                if (resultDelivered.get()) {
                    albumDecodeInFlight.set(false);
                    maybeReleaseScannerResources();
                    return;
                }
                try {
                    InputImage image = InputImage.fromFilePath(this, uri);
                    if (resultDelivered.get()) {
                        albumDecodeInFlight.set(false);
                        maybeReleaseScannerResources();
                        return;
                    }
                    // Completes on the main thread. A found value clears the flag and finishes
                    // with the image source; an image without a QR code or a failed scan resumes
                    // the camera with a different status each.
                    scanner.process(image).addOnCompleteListener(
                        ContextCompat.getMainExecutor(this),
                        task -> {
                            if (resultDelivered.get() || isFinishing() || isDestroyed()) {
                                albumDecodeInFlight.set(false);
                                maybeReleaseScannerResources();
                                return;
                            }
                            if (task.isSuccessful()) {
                                String rawValue = firstQrValue(task.getResult());
                                if (rawValue != null) {
                                    albumDecodeInFlight.set(false);
                                    runOnUiThread(() -> finishWithResult(rawValue, RESULT_SOURCE_IMAGE));
                                    return;
                                }
                                resumeCameraAnalysis("图片中未识别到二维码，请重新选择或继续扫描。");
                            } else {
                                resumeCameraAnalysis("无法识别该图片，请重新选择或继续扫描。");
                            }
                        }
                    );
                } catch (IOException | RuntimeException error) {
                    resumeCameraAnalysis("无法读取该图片，请重新选择或继续扫描。");
                }
            });
        } catch (RuntimeException error) {
            resumeCameraAnalysis("暂时无法读取图片，请继续扫描二维码。");
        }
    }

    private void pauseCameraAnalysis() {
        if (imageAnalysis != null) imageAnalysis.clearAnalyzer();
    }

    /**
     * Clears the decode flag and tries cleanup on the calling thread, then on the UI thread
     * updates the status, re-enables the button and reattaches the analyzer only if analysis had
     * already started once; otherwise the pending start trigger attaches it later.
     */
    private void resumeCameraAnalysis(String status) {
        albumDecodeInFlight.set(false);
        maybeReleaseScannerResources();
        runOnUiThread(() -> {
            if (resultDelivered.get() || isFinishing() || isDestroyed()) return;
            statusView.setText(status);
            setAlbumButtonEnabled(true);
            if (
                cameraAnalysisReady.get() &&
                imageAnalysis != null &&
                analysisExecutor != null &&
                !analysisExecutor.isShutdown()
            ) {
                imageAnalysis.setAnalyzer(analysisExecutor, this::analyzeFrame);
            }
        });
    }

    private void setAlbumButtonEnabled(boolean enabled) {
        if (albumView == null) return;
        albumView.setEnabled(enabled);
        // A disabled button is dimmed to 55% opacity.
        albumView.setAlpha(enabled ? 1f : 0.55f);
    }

    /**
     * Returns the first QR barcode whose raw value has non-whitespace content, untrimmed; for
     * values [" ", "abc"] it returns "abc", and null when none qualifies.
     */
    private String firstQrValue(List<Barcode> barcodes) {
        if (barcodes == null) return null;
        for (Barcode barcode : barcodes) {
            if (barcode == null || barcode.getFormat() != Barcode.FORMAT_QR_CODE) continue;
            String rawValue = barcode.getRawValue();
            if (rawValue != null && !rawValue.trim().isEmpty()) return rawValue;
        }
        return null;
    }

    private void stopCamera() {
        // Runs from finishWithPayload and again from onDestroy; the second call finds both fields
        // null. Clearing cameraAnalysisReady keeps resumeCameraAnalysis from reattaching the
        // analyzer.
        cameraAnalysisReady.set(false);
        if (imageAnalysis != null) {
            imageAnalysis.clearAnalyzer();
            imageAnalysis = null;
        }
        if (cameraProvider != null) {
            cameraProvider.unbindAll();
            cameraProvider = null;
        }
    }

    private void maybeReleaseScannerResources() {
        // Scanners and the executor are released only after cleanup was requested
        // and no camera frame or album decode still uses them; the compareAndSet
        // below makes the release run once.
        if (
            !resourceCleanupRequested.get() ||
            frameInFlight.get() ||
            albumDecodeInFlight.get()
        ) {
            return;
        }
        // The flags are checked again on the UI thread, since a frame or decode may have started
        // between the first check and this runnable.
        runOnUiThread(() -> {
            if (
                frameInFlight.get() ||
                albumDecodeInFlight.get() ||
                !scannerResourcesClosed.compareAndSet(false, true)
            ) {
                return;
            }
            if (barcodeScanner != null) {
                barcodeScanner.close();
                barcodeScanner = null;
            }
            if (albumBarcodeScanner != null) {
                albumBarcodeScanner.close();
                albumBarcodeScanner = null;
            }
            if (analysisExecutor != null) {
                // shutdown lets already queued tasks finish; the null fields make later
                // analyzeFrame and decodeAlbumQr treat scanner and executor as absent.
                analysisExecutor.shutdown();
                analysisExecutor = null;
            }
        });
    }

    private void finishWithResult(String rawValue, String source) {
        finishWithPayload(RESULT_TYPE_RESULT, rawValue, source, "", "", RESULT_OK);
    }

    private void finishWithCancel() {
        finishWithPayload(RESULT_TYPE_CANCEL, "", "", "", "", RESULT_CANCELED);
    }

    private void finishWithError(String code, String message) {
        finishWithPayload(RESULT_TYPE_ERROR, "", "", code, message, RESULT_CANCELED);
    }

    private void finishWithPayload(
        String type,
        String rawValue,
        String source,
        String errorCode,
        String errorMessage,
        int resultCode
    ) {
        // The first call wins; later ones, such as a back press after a code was found, return
        // here. The camera is stopped before the result is built.
        if (!resultDelivered.compareAndSet(false, true)) return;
        stopCamera();
        Intent result = new Intent();
        result.putExtra(EXTRA_RESULT_TYPE, type);
        // An empty string means the extra is left out; a cancel Intent carries only the type extra
        // with "cancel".
        if (!rawValue.isEmpty()) result.putExtra(EXTRA_RESULT_VALUE, rawValue);
        if (!source.isEmpty()) result.putExtra(EXTRA_RESULT_SOURCE, source);
        if (!errorCode.isEmpty()) result.putExtra(EXTRA_ERROR_CODE, errorCode);
        if (!errorMessage.isEmpty()) result.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
        // Only a found value uses RESULT_OK; cancel and error both use RESULT_CANCELED, so the
        // type extra tells them apart.
        setResult(resultCode, result);
        finish();
    }

    private int dp(int value) {
        // Converts dp to whole pixels; at density 2.75, 16 dp becomes round(44.0) = 44 px.
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    /**
     * Darkens everything outside a centered square and outlines that square in white.
     */
    private static final class ScannerOverlayView extends View {
        private final Paint maskPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint framePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final RectF frame = new RectF();

        private ScannerOverlayView(Activity activity) {
            super(activity);
            maskPaint.setColor(Color.argb(145, 0, 0, 0));
            framePaint.setColor(Color.WHITE);
            framePaint.setStyle(Paint.Style.STROKE);
            // The stroke is 3 dp wide but never thinner than 2 px.
            framePaint.setStrokeWidth(
                Math.max(2f, activity.getResources().getDisplayMetrics().density * 3f)
            );
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            // The side is the smaller of 76% of the width and 42% of the height. On 1080 x 2400
            // that is min(820.8, 1008) = 820.8, left = 129.6 and top = (2400 - 820.8) * 0.43 ≈
            // 679.1, so the square sits a little above center. The four mask rectangles touch
            // without overlapping, so the dimming stays even.
            float size = Math.min(getWidth() * 0.76f, getHeight() * 0.42f);
            float left = (getWidth() - size) / 2f;
            float top = (getHeight() - size) * 0.43f;
            frame.set(left, top, left + size, top + size);
            canvas.drawRect(0, 0, getWidth(), frame.top, maskPaint);
            canvas.drawRect(0, frame.bottom, getWidth(), getHeight(), maskPaint);
            canvas.drawRect(0, frame.top, frame.left, frame.bottom, maskPaint);
            canvas.drawRect(frame.right, frame.top, getWidth(), frame.bottom, maskPaint);
            canvas.drawRoundRect(frame, 22f, 22f, framePaint);
        }
    }
}
