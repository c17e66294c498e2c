package com.elletia.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.camera.core.Camera;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.function.BooleanSupplier;

/**
 * Native graphics mode makes Bitmap pixel writes, pixel reads and PNG encoding real, which the
 * generated QR pictures and album files depend on.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class QrScannerActivityTest {

    /**
     * Child indices in the activity's root layout, as view() reads them; these tests read only
     * these four children.
     */
    private static final int CLOSE = 2;
    private static final int MODE = 3;
    private static final int STATUS = 4;
    private static final int ALBUM = 5;

    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // The camera feature and the camera permission let a launch go straight to scanning; tests
        // that need an error undo one of them.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, true);
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        // The scene is static, so without this reset a QR left by an earlier test would be scanned
        // at once.
        Camera.placeInFrontOfLens(null);
    }

    @Test
    public void closeAndBackCancelWithNoOtherExtras() {
        QrScannerActivity closed = launch();
        view(closed, CLOSE).performClick();
        assertCancelled(closed);

        QrScannerActivity backed = launch();
        backed.onBackPressed();
        assertCancelled(backed);
    }

    @Test
    public void cancelActiveScannerCancelsTheScannerInFrontOrOneNotYetCreated() {
        QrScannerActivity front = launch();
        // True means an open scanner was found; idling the main looper then lets its finish go
        // through before the check.
        assertTrue(QrScannerActivity.cancelActiveScanner());
        idle(Duration.ZERO);
        assertCancelled(front);
        assertFalse(QrScannerActivity.cancelActiveScanner());

        // This build skips prepareForLaunch, and the test expects it to finish cancelled on
        // creation after the cancel call that found no scanner.
        QrScannerActivity created = Robolectric.buildActivity(QrScannerActivity.class, launchIntent()).setup().get();
        assertCancelled(created);

        QrScannerActivity.cancelActiveScanner();
        // launch() calls prepareForLaunch, and the test expects that call to drop the cancel made
        // just before it.
        assertFalse(launch().isFinishing());
    }

    @Test
    public void cameraErrorsFinishWithTheirCodes() {
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, false);
        assertError(launch(), "camera_unavailable", "当前设备没有可用相机。");

        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, true);
        shadowOf(app).denyPermissions(Manifest.permission.CAMERA);
        QrScannerActivity denied = launch();
        // The runtime permission dialog never appears here, so the answer is handed straight to
        // onRequestPermissionsResult with the last request code.
        answerPermission(denied, PackageManager.PERMISSION_DENIED);
        assertError(denied, "camera_permission_denied", "未获得相机权限");

        QrScannerActivity granted = launch();
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        answerPermission(granted, PackageManager.PERMISSION_GRANTED);
        idle(Duration.ofMillis(700));
        assertEquals("将二维码放入框内", text(granted, STATUS));
    }

    @Test
    public void screenShowsItsControlsClearOfTheSystemBars() {
        QrScannerActivity activity = launch();
        assertEquals("com.elletia.chat", activity.getPackageName());
        assertEquals("关闭", text(activity, CLOSE));
        assertEquals("1X 主摄", text(activity, MODE));
        assertEquals("相册", text(activity, ALBUM));

        // Insets are 0 left, 40 top, 30 right and 60 bottom; the expected margins below add the
        // matching inset to a dp base scaled by density.
        WindowInsets bars = new WindowInsets.Builder()
            .setInsets(WindowInsets.Type.systemBars(), android.graphics.Insets.of(0, 40, 30, 60))
            .build();
        ((View) view(activity, CLOSE).getParent()).dispatchApplyWindowInsets(bars);
        float density = activity.getResources().getDisplayMetrics().density;
        // Each expected margin is round(dp × density) plus the inset on that side; at density 2
        // the album's bottom margin would be 48 + 60 = 108.
        assertEquals(Math.round(16 * density) + 40, margins(activity, CLOSE).topMargin);
        assertEquals(Math.round(24 * density) + 40, margins(activity, MODE).topMargin);
        assertEquals(Math.round(104 * density) + 60, margins(activity, STATUS).bottomMargin);
        assertEquals(Math.round(20 * density) + 30, margins(activity, ALBUM).rightMargin);
        assertEquals(Math.round(24 * density) + 60, margins(activity, ALBUM).bottomMargin);
    }

    @Test
    public void cameraScansUntilItSeesAQr() throws Exception {
        Camera.placeInFrontOfLens(picture(null));
        QrScannerActivity activity = launch();
        idle(Duration.ofMillis(700));
        assertEquals("将二维码放入框内", text(activity, STATUS));
        // Ten frames of a plain white picture hold no QR, so the scanner must still be open.
        runFrames(10);
        assertFalse(activity.isFinishing());

        Camera.placeInFrontOfLens(picture("https://chat.example/join/42"));
        runUntil(activity::isFinishing);
        assertResult(activity, "https://chat.example/join/42", "camera");
    }

    @Test
    public void cameraPassesOverABlankQrAndKeepsSpacesAroundAText() throws Exception {
        Camera.placeInFrontOfLens(picture("   "));
        QrScannerActivity activity = launch();
        // A QR whose text is only spaces must not end the scan.
        runFrames(15);
        assertFalse(activity.isFinishing());

        Camera.placeInFrontOfLens(picture("  code  "));
        runUntil(activity::isFinishing);
        // The value is expected with its spaces kept, so the activity must not trim a text that
        // isn't blank.
        assertResult(activity, "  code  ", "camera");
    }

    @Test
    public void albumQrFinishesWithSourceImage() throws Exception {
        QrScannerActivity activity = launch();
        Intent picker = openAlbum(activity);
        assertEquals(Intent.ACTION_GET_CONTENT, picker.getAction());
        assertEquals("image/*", picker.getType());

        // The picker result is a file Uri of a PNG holding the QR.
        pick(activity, picker, png(picture("album-qr")));
        runUntil(activity::isFinishing);
        assertResult(activity, "album-qr", "image");
    }

    @Test
    public void albumWithoutAQrShowsWhyAndScanningGoesOn() throws Exception {
        QrScannerActivity activity = launch();
        pick(activity, openAlbum(activity), png(picture(null)));
        waitForStatus(activity, "图片中未识别到二维码，请重新选择或继续扫描。");

        // A cancelled pick carries no Intent; the status must return to the scanning prompt.
        shadowOf(activity).receiveResult(openAlbum(activity), Activity.RESULT_CANCELED, null);
        waitForStatus(activity, "将二维码放入框内");

        File notAnImage = File.createTempFile("not-an-image", ".png");
        Files.writeString(notAnImage.toPath(), "no pixels here");
        pick(activity, openAlbum(activity), notAnImage);
        waitForStatus(activity, "无法读取该图片，请重新选择或继续扫描。");
        assertFalse(activity.isFinishing());
    }

    @Test
    public void albumWithNoPickerAppKeepsScanning() {
        // With activity checking on, starting an intent that no activity resolves throws
        // ActivityNotFoundException, so the album click finds no picker app.
        shadowOf(app).checkActivities(true);
        QrScannerActivity activity = launch();
        view(activity, ALBUM).performClick();
        assertEquals("无法打开相册，请继续扫描二维码。", text(activity, STATUS));
        assertFalse(activity.isFinishing());
    }

    private QrScannerActivity launch() {
        QrScannerActivity.prepareForLaunch();
        // prepareForLaunch comes before the build, which the cancel test relies on to clear a
        // cancel that is pending.
        return Robolectric.buildActivity(QrScannerActivity.class, launchIntent()).setup().get();
    }

    private Intent launchIntent() {
        return new Intent(app, QrScannerActivity.class);
    }

    private static View view(Activity activity, int index) {
        ViewGroup content = activity.findViewById(android.R.id.content);
        // Child 0 of the content frame is the activity's root layout, and index counts among its
        // children.
        return ((ViewGroup) content.getChildAt(0)).getChildAt(index);
    }

    private static String text(Activity activity, int index) {
        return ((TextView) view(activity, index)).getText().toString();
    }

    private static FrameLayout.LayoutParams margins(Activity activity, int index) {
        return (FrameLayout.LayoutParams) view(activity, index).getLayoutParams();
    }

    private static void idle(Duration duration) {
        // Advances the main looper's clock, running every task that falls due in that span.
        shadowOf(Looper.getMainLooper()).idleFor(duration);
    }

    /** Lets the camera and the decoding thread run for about the given number of frames. */
    private static void runFrames(int frames) throws InterruptedException {
        for (int i = 0; i < frames; i++) {
            // A real sleep gives the decoding thread time to finish its frame, since looper idling
            // does not wait for other threads.
            Thread.sleep(20);
            idle(Duration.ofMillis(100));
        }
    }

    /** Runs the camera and the decoding thread until done, for 30 seconds at the most. */
    private static void runUntil(BooleanSupplier done) throws InterruptedException {
        long deadline = System.nanoTime() + Duration.ofSeconds(30).toNanos();
        while (!done.getAsBoolean() && System.nanoTime() < deadline) runFrames(1);
    }

    private static void waitForStatus(Activity activity, String status) throws InterruptedException {
        runUntil(() -> status.equals(text(activity, STATUS)));
        // Asserting again after runUntil turns a timeout into a failure that names the expected
        // status.
        assertEquals(status, text(activity, STATUS));
    }

    private static Intent openAlbum(QrScannerActivity activity) {
        view(activity, ALBUM).performClick();
        // Taking the next started intent consumes it, so each call returns the picker just opened.
        return shadowOf(activity).getNextStartedActivityForResult().intent;
    }

    private static void pick(QrScannerActivity activity, Intent picker, File file) {
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
    }

    private static void answerPermission(QrScannerActivity activity, int answer) {
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // The answer array has one entry, matching a request for the camera permission alone.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] { answer });
    }

    /** A white picture, with the QR code of the text in it unless the text is null. */
    private static Bitmap picture(String text) throws Exception {
        Bitmap picture = Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888);
        picture.eraseColor(Color.WHITE);
        if (text == null) return picture;
        // The matrix spans the full 300 × 300, quiet zone included, so each set bit maps to one
        // pixel.
        BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 300, 300);
        for (int y = 0; y < 300; y++) {
            for (int x = 0; x < 300; x++) {
                if (matrix.get(x, y)) picture.setPixel(x, y, Color.BLACK);
            }
        }
        return picture;
    }

    private static File png(Bitmap picture) throws Exception {
        File file = File.createTempFile("album", ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality argument of 100 has no effect.
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    private static void assertCancelled(Activity activity) {
        ShadowActivity shadow = shadowOf(activity);
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadow.getResultCode());
        assertEquals("cancel", shadow.getResultIntent().getStringExtra(QrScannerActivity.EXTRA_RESULT_TYPE));
        // The result must carry only the result type extra.
        assertEquals(1, shadow.getResultIntent().getExtras().size());
    }

    private static void assertError(Activity activity, String code, String messageStart) {
        Intent result = shadowOf(activity).getResultIntent();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
        assertEquals("error", result.getStringExtra(QrScannerActivity.EXTRA_RESULT_TYPE));
        assertEquals(code, result.getStringExtra(QrScannerActivity.EXTRA_ERROR_CODE));
        // Only the start of the message is checked, so text that follows it may vary.
        assertTrue(result.getStringExtra(QrScannerActivity.EXTRA_ERROR_MESSAGE).startsWith(messageStart));
    }

    private static void assertResult(Activity activity, String value, String source) {
        Intent result = shadowOf(activity).getResultIntent();
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals("result", result.getStringExtra(QrScannerActivity.EXTRA_RESULT_TYPE));
        assertEquals(value, result.getStringExtra(QrScannerActivity.EXTRA_RESULT_VALUE));
        assertEquals(source, result.getStringExtra(QrScannerActivity.EXTRA_RESULT_SOURCE));
    }
}
