package be.syvirex.m.util;

import android.support.design.widget.Snackbar;
import android.view.View;
import android.widget.TextView;

import be.syvirex.m.R;

import nl.brisabex.android.MpApplication;

/**
 * Utility functions to handle {@link android.support.design.widget.Snackbar}.
 *
 */
public class SnackbarUtils {
    public static final int LENGTH_LONGER_MS = 3000; // 3 seconds

    /**
     * Changes the color of the text of the snackbar view.
     *
     * @param alertSnackbar The snackbar to change.
     * @param color The color to apply.
     */
    public static void setMessageTextColor(final Snackbar alertSnackbar, int color) {
        // Looks up the message view by id. If it is missing or is not a TextView, setTextColor
        // handles that.
        View textView = alertSnackbar.getView().findViewById(R.id.snackbar_text);
        setTextColor(textView, color);
    }

    /**
     * Changes the color of the action text of the snackbar view.
     *
     * @param alertSnackbar The snackbar to change.
     * @param color The color to apply.
     */
    public static void setActionTextColor(final Snackbar alertSnackbar, int color) {
        View actionTextView = alertSnackbar.getView().findViewById(R.id.snackbar_action);
        setTextColor(actionTextView, color);
    }

    private static void setTextColor(View textView, int color) {
        // A missing or wrong view is logged as a non-fatal exception instead of thrown, so the
        // snackbar keeps its default color.
        if (textView instanceof TextView) {
            ((TextView)textView).setTextColor(color);
        } else {
            String description = new StringBuilder("Cannot change color of text on Snackbar: found ")
                    .append(textView == null ? "null" : textView.getClass().getName() + " instead of TextView.")
                    .toString();
            RuntimeException ise = new IllegalStateException(description);
            MpApplication.getCrashlytics().logException(ise);
        }
    }

    /**
     * Changes the color of the background of the snackbar view.
     *
     * @param alertSnackbar The snackbar to change.
     * @param color The color to apply.
     */
    public static void setBackgroundColor(final Snackbar alertSnackbar, int color) {
        alertSnackbar.getView().setBackgroundColor(color);
    }
}
