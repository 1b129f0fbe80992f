package nl.zalretor.utils;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ViewFlipper;

/**
 * The preview's ViewFlipper. It stops flipping when it leaves the window, and lets a receiver
 * that is already gone pass, which ViewFlipper itself reports as an IllegalArgumentException.
 */
public class OverrideViewFlipper extends ViewFlipper {
    public OverrideViewFlipper(Context context) {
        super(context);
    }

    public OverrideViewFlipper(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onDetachedFromWindow() {
        try {
            super.onDetachedFromWindow();
        } catch (IllegalArgumentException e) {
            stopFlipping();
        }
    }
}
