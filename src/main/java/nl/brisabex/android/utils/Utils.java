package nl.brisabex.android.utils;

import android.util.DisplayMetrics;

import java.util.Iterator;
import java.util.List;

import nl.brisabex.android.MpApplication;

public class Utils {
    private Utils() {
        // noop
    }

    public static boolean validEmailAddress(final String emailAddress) {
        boolean bOK = false;

        try {
            int iAt = emailAddress.lastIndexOf("@");
            int iDot = 0;

            if (iAt > 0) {
                iDot = emailAddress.lastIndexOf(".");
                if (iDot > iAt) {
                    if (emailAddress.length() - iAt > 4) {
                        iDot = emailAddress.indexOf((int) '.', emailAddress.indexOf((int) '@'));
                        if (iDot < emailAddress.length() - 2) {
                            bOK = true;
                        }
                    }
                }
            }
        } catch (Exception e) {
            bOK = false;
        }

        return bOK;
    }

    /**
     Convert Pixels to density independent pixels
     */
    public static float convertPixelsToDp(final float px) {
        final DisplayMetrics metrics = MpApplication.appContext.getResources().getDisplayMetrics();
        // 160 dpi is the baseline density: at 480 dpi, 30 px gives 10 dp.
        final float dp = px / (metrics.densityDpi / 160f);
        return dp;
    }

    /**
     * Converts dp to pixels, depending on device density, and casts the result to an integer.
     *
     * @param dp Density Independent Pixels (dp)
     * @return Pixels
     */
    public static int convertDpToPixelInt(final float dp) {
        DisplayMetrics metrics = MpApplication.appContext.getResources().getDisplayMetrics();
        // The cast truncates: 1.5 dp at 240 dpi is 2.25 px, giving 2.
        int px = (int) (dp * (metrics.densityDpi / 160f));
        return px;
    }

    /**
     * This method converts dp unit to equivalent pixels, depending on device density.
     *
     * @param dp      A value in dp (density independent pixels) unit. Which we need to convert into pixels
     *
     * @return A float value to represent px equivalent to dp depending on device density
     */
    public static float convertDpToPixel(final float dp) {
        DisplayMetrics metrics = MpApplication.appContext.getResources().getDisplayMetrics();
        float px = dp * (metrics.densityDpi / 160f);
        return px;
    }

    /**
     * Removes in place through the iterator, so the list must support removal. Unmodifiable lists
     * throw UnsupportedOperationException.
     */
    public static void removeNulls(final List<?> list) {
        Iterator<?> iterator = list.iterator();
        while (iterator.hasNext()) {
            if (iterator.next() == null) {
                iterator.remove();
            }
        }
    }
}
