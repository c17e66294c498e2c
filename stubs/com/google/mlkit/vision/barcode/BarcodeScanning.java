// Stand-in for ML Kit's BarcodeScanning (com.google.mlkit.vision.barcode, served only as an AAR):
// makes the stand-in BarcodeScanner.
package com.google.mlkit.vision.barcode;

public final class BarcodeScanning {

    private BarcodeScanning() {}

    public static BarcodeScanner getClient(BarcodeScannerOptions options) {
        return new BarcodeScanner(options);
    }
}
