package nl.brisabex.android.uielements;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import nl.brisabex.android.utils.analytics.MpAnalyticsTracker;

/**
 * A TextView that catches IndexOutOfBoundsException while measuring or setting text. It records an
 * analytics event and retries with the text as a plain String.
 */
public class MpTextView extends TextView {

    public MpTextView(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
    }

    public MpTextView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    public MpTextView(final Context context) {
        super(context);
    }

    @Override
    protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
        try {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        } catch (final IndexOutOfBoundsException e) {
            // Rebuild the text as a plain String and measure again. If that fails with another
            // IndexOutOfBoundsException, give up and return a "no size at all" size.

            // Track the initial exception in analytics
            MpAnalyticsTracker.trackEvent("Error", "CaughtException", "IndexOutOfBounds in MpTextView.onMeasure()");

            // Try to repair the String
            setText(getText().toString());

            // Try measuring again
            try {
                // The getText().toString() above drops all spans, so this retry measures plain
                // characters only.
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            } catch (final IndexOutOfBoundsException e1) {

                // All but gave up
                MpAnalyticsTracker.trackEvent("Error", "CaughtException", "Second IndexOutOfBounds in MpTextView.onMeasure() FIX!");

                // Try to prevent an app crash and hope for the best
                setMeasuredDimension(0, 0);
            }
        }
    }

    /**
     * Overriding this overload also covers the plain setText(CharSequence) calls that funnel into
     * it.
     */
    @Override
    public void setText(final CharSequence text, final BufferType type) {

        try {
            super.setText(text, type);
        } catch (final IndexOutOfBoundsException e) {
            // Retry with the text as a plain String.

            // Track the initial exception in analytics
            MpAnalyticsTracker.trackEvent("Error", "CaughtException", "IndexOutOfBounds in MpTextView.setText()");

            try {
                // This catch takes any Exception. If the second attempt fails, the failure is
                // swallowed and the previous text may stay shown.
                super.setText(text.toString(), type);
            } catch (final Exception e1) {

                // All but gave up
                MpAnalyticsTracker.trackEvent("Error", "CaughtException", "Second IndexOutOfBounds in MpTextView.setText() ");

                // Try to prevent an app crash and hope for the best
            }
        }
    }
}
