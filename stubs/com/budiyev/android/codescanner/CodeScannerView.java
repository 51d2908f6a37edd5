/*
 * Draws no viewfinder frame or mask, unlike the library's view.
 */
package com.budiyev.android.codescanner;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * Stand-in for the code scanner library (com.budiyev.android.codescanner), which no registry
 * serves: the view that shows the camera preview, here a plain FrameLayout (no camera), usable
 * from a layout; it declares no attributes of its own.
 */
public class CodeScannerView extends FrameLayout {

    public CodeScannerView(Context context) {
        super(context);
    }

    public CodeScannerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CodeScannerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
