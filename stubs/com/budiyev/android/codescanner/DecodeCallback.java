package com.budiyev.android.codescanner;

import com.google.zxing.Result;

/**
 * Stand-in for the code scanner library (com.budiyev.android.codescanner), which no registry
 * serves: the callback that gets a decoded code (MainActivity.startScanning gives it as a lambda).
 */
public interface DecodeCallback {

    void onDecoded(Result result);
}
