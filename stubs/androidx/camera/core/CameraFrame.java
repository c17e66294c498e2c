// Part of the stand-in Camera (see Camera.java): one frame of the picture in front of the lens, as
// a YUV_420_888 Image whose first plane holds the picture's luminance in rows padded to a multiple
// of 64 bytes, as camera buffers often are, and whose chroma planes are neutral.
package androidx.camera.core;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.ImageFormat;
import android.media.Image;
import android.os.SystemClock;

import java.nio.ByteBuffer;
import java.util.Arrays;

final class CameraFrame implements ImageProxy {

    private final Image image;
    private final Runnable onClose;

    CameraFrame(Bitmap picture, Runnable onClose) {
        this.image = new YuvImage(picture);
        this.onClose = onClose;
    }

    @Override
    public Image getImage() {
        return image;
    }

    @Override
    public ImageInfo getImageInfo() {
        // Every frame here reports a rotation of 0 degrees, whereas CameraX reports the rotation
        // that turns the frame upright for the display.
        return () -> 0;
    }

    @Override
    public void close() {
        onClose.run();
    }

    private static final class YuvImage extends Image {
        private final int width;
        private final int height;
        private final long timestamp = SystemClock.elapsedRealtimeNanos();
        private final Plane[] planes;

        YuvImage(Bitmap picture) {
            width = picture.getWidth();
            height = picture.getHeight();
            int[] pixels = new int[width * height];
            picture.getPixels(pixels, 0, width, 0, 0, width, height);
            int rowStride = (width + 63) / 64 * 64;
            byte[] luminance = new byte[rowStride * height];
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    int color = pixels[y * width + x];
                    luminance[y * rowStride + x] =
                        (byte) ((77 * Color.red(color) + 150 * Color.green(color) + 29 * Color.blue(color)) >> 8);
                }
            }
            int chromaWidth = (width + 1) / 2;
            byte[] chroma = new byte[chromaWidth * ((height + 1) / 2)];
            Arrays.fill(chroma, (byte) 128);
            planes = new Plane[] {
                new YuvPlane(luminance, rowStride),
                new YuvPlane(chroma.clone(), chromaWidth),
                new YuvPlane(chroma, chromaWidth)
            };
        }

        @Override
        public int getFormat() {
            return ImageFormat.YUV_420_888;
        }

        @Override
        public int getWidth() {
            return width;
        }

        @Override
        public int getHeight() {
            return height;
        }

        @Override
        public long getTimestamp() {
            return timestamp;
        }

        @Override
        public int getTransform() {
            return 0;
        }

        @Override
        public int getScalingMode() {
            return 0;
        }

        @Override
        public Plane[] getPlanes() {
            return planes;
        }

        /**
         * Does nothing here, unlike android.media.Image, whose close frees the frame so that later
         * calls on it throw IllegalStateException.
         */
        @Override
        public void close() {}
    }

    private static final class YuvPlane extends Image.Plane {
        private final byte[] data;
        private final int rowStride;

        YuvPlane(byte[] data, int rowStride) {
            this.data = data;
            this.rowStride = rowStride;
        }

        @Override
        public int getRowStride() {
            return rowStride;
        }

        @Override
        public int getPixelStride() {
            return 1;
        }

        @Override
        public ByteBuffer getBuffer() {
            return ByteBuffer.wrap(data);
        }
    }
}
