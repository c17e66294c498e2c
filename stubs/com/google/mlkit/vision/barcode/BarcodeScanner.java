// Stand-in for ML Kit's BarcodeScanner (com.google.mlkit.vision.barcode): ML Kit's decoder is
// Android-native code that cannot load in a JVM, so this one decodes QR codes with ZXing.
package com.google.mlkit.vision.barcode;

import com.google.android.gms.tasks.Task;
import com.google.mlkit.vision.barcode.common.Barcode;
import com.google.mlkit.vision.common.InputImage;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.NotFoundException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.multi.qrcode.QRCodeMultiReader;

import java.io.Closeable;
import java.util.ArrayList;
import java.util.List;

public final class BarcodeScanner implements Closeable {

    private final BarcodeScannerOptions options;
    private volatile boolean closed;

    BarcodeScanner(BarcodeScannerOptions options) {
        this.options = options;
    }

    /** Gives a finished task: the QR codes found, none, or a failure once closed. */
    public Task<List<Barcode>> process(InputImage image) {
        if (closed) return new Task<>(null, new IllegalStateException("The barcode scanner is closed."));
        List<Barcode> barcodes = new ArrayList<>();
        if ((options.formats & Barcode.FORMAT_QR_CODE) != 0) {
            try {
                BinaryBitmap bitmap = new BinaryBitmap(new HybridBinarizer(image.getLuminanceSource()));
                for (Result result : new QRCodeMultiReader().decodeMultiple(bitmap)) {
                    barcodes.add(new Barcode(Barcode.FORMAT_QR_CODE, result.getText()));
                }
            } catch (NotFoundException noCode) {
                // An image with no QR code gives an empty list.
            }
        }
        return new Task<>(barcodes, null);
    }

    @Override
    public void close() {
        closed = true;
    }
}
