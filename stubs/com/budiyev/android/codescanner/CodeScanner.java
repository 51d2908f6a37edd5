/*
 * The constructor ignores context and view and no camera ever opens, unlike the library, whose
 * scanner attaches to the view and previews from the camera.
 */
package com.budiyev.android.codescanner;

import android.content.Context;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;

/**
 * Stand-in for the code scanner library (com.budiyev.android.codescanner), which no registry
 * serves: the camera scanner, a device, without a camera. It keeps whether the preview runs and
 * whether its resources are released. What the camera would read is handed in by a test with
 * decode(text): while the preview runs, the decode callback gets it as a zxing Result (QR code)
 * on the caller's thread, and the preview stops, one code per preview (a tap on the view starts
 * it again, MainActivity.startScanning).
 */
public class CodeScanner {

    private DecodeCallback decodeCallback;
    private boolean previewActive;
    private boolean released;

    public CodeScanner(Context context, CodeScannerView view) {
    }

    public void setDecodeCallback(DecodeCallback callback) {
        decodeCallback = callback;
    }

    public void startPreview() {
        if (released) {
            throw new IllegalStateException("The scanner's resources are released");
        }
        previewActive = true;
    }

    public void stopPreview() {
        previewActive = false;
    }

    public void releaseResources() {
        previewActive = false;
        released = true;
    }

    public boolean isPreviewActive() {
        return previewActive;
    }

    /**
     * What the camera reads: delivered to the decode callback if the preview runs.
     *
     * @return whether the callback got it
     */
    public boolean decode(String text) {
        if (!previewActive || decodeCallback == null) {
            return false;
        }
        previewActive = false;
        decodeCallback.onDecoded(new Result(text, null, null, BarcodeFormat.QR_CODE));
        return true;
    }
}
