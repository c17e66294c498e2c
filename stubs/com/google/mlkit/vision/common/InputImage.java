// Stand-in for ML Kit's InputImage (com.google.mlkit.vision.common): ML Kit is served only as
// AARs and decodes in native code that cannot load in a JVM. It keeps the image's luminance for the
// stand-in BarcodeScanner, which decodes with ZXing.
package com.google.mlkit.vision.common;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.Image;
import android.net.Uri;

import com.google.zxing.LuminanceSource;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.RGBLuminanceSource;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;

public final class InputImage {

    private final LuminanceSource luminance;

    private InputImage(LuminanceSource luminance) {
        this.luminance = luminance;
    }

    /** Takes the luminance of the first (Y) plane; a QR code reads the same at any rotation. */
    public static InputImage fromMediaImage(Image image, int rotationDegrees) {
        Image.Plane plane = image.getPlanes()[0];
        ByteBuffer buffer = plane.getBuffer().duplicate();
        buffer.rewind();
        byte[] data = new byte[plane.getRowStride() * image.getHeight()];
        buffer.get(data, 0, Math.min(buffer.remaining(), data.length));
        return new InputImage(new PlanarYUVLuminanceSource(
            data, plane.getRowStride(), image.getHeight(), 0, 0, image.getWidth(), image.getHeight(), false
        ));
    }

    public static InputImage fromFilePath(Context context, Uri uri) throws IOException {
        Bitmap bitmap;
        try (InputStream stream = context.getContentResolver().openInputStream(uri)) {
            bitmap = stream == null ? null : BitmapFactory.decodeStream(stream);
        }
        if (bitmap == null) throw new IOException("Not a readable image: " + uri);
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        return new InputImage(new RGBLuminanceSource(bitmap.getWidth(), bitmap.getHeight(), pixels));
    }

    /** For the stand-in BarcodeScanner. */
    public LuminanceSource getLuminanceSource() {
        return luminance;
    }
}
