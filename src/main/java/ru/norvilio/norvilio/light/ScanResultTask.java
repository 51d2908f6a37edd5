/*
 * Runs once for a decoded ZXing result. It plays the activity's beep, shows the decoded text in a
 * yellow toast, strips one leading group separator, and hands the text to
 * MainActivity.BarcodeProcess, whose encoding error is only printed.
 */
package ru.norvilio.norvilio.light;

import android.util.Log;

import com.google.zxing.Result;

import java.io.UnsupportedEncodingException;

/**
 * Handles a decoded scan: beep, show the raw text, then pass it on to barcode processing.
 */
class ScanResultTask implements Runnable {
    final MainActivity activity;
    final Result rawResult;

    ScanResultTask(MainActivity activity, Result rawResult) {
        this.activity = activity;
        this.rawResult = rawResult;
    }

    @Override
    public void run() {
        this.activity.mPlayBeep.start();
        String text = this.rawResult.getText();
        // The toast gets the text before the separator is stripped, so a GS1 code is shown with
        // it.
        this.activity.yellowToast(text);
        // GS1 codes start with the FNC1 group separator
        if (text.charAt(0) == '\u001d') {
            Log.e("barcode", "GS1");
            // Only the leading separator is removed; any separators later in the text are kept.
            text = text.substring(1);
        }
        try {
            this.activity.BarcodeProcess(text);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }
}
