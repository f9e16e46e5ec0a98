package nl.brisabex.android.uielements;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ViewFlipper;

/**
 * ViewFlipper whose onDetachedFromWindow survives the IllegalArgumentException ("Receiver not
 * registered") that ViewFlipper throws on some devices when it unregisters its screen receiver.
 */
public class FixedViewFlipper extends ViewFlipper {

    public FixedViewFlipper(Context context) {
        super(context);
    }

    public FixedViewFlipper(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onDetachedFromWindow() {
        try {
            super.onDetachedFromWindow();
        } catch (IllegalArgumentException e) {
            // The receiver was already gone; just make sure the flipping stops.
            stopFlipping();
        }
    }
}
