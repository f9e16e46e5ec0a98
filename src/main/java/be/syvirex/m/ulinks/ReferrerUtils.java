package be.syvirex.m.ulinks;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Carries the referrer through the app under its own extra, so a referrer picked up at entry
 * survives later activity launches.
 */
public class ReferrerUtils {
    /** The activity extra that we use for passing around the referrer. */
    private static final String EXTRA_REFERRER = "twh.referrer";

    public static void putReferrer(@NotNull Intent intent, @Nullable Uri referrer) {
        // A null referrer leaves the intent as it is, so an extra copied in earlier stays in
        // place.
        if (referrer != null) {
            intent.putExtra(EXTRA_REFERRER, referrer);
        }
    }

    /**
     * Extract the referrer from the "twh.referrer" extra, falling back to the platform referrer.
     * @param activity The activity to retrieve the referrer from.
     * @return The would-be referring Uri, or null if not found.
     */
    @Nullable
    public static Uri getReferrer(Activity activity) {
        // Extract the intended referrer (if we were properly launched via ULinks)
        Uri referrer = activity.getIntent().getParcelableExtra(EXTRA_REFERRER);
        // The app's own extra wins over the platform referrer. Below API 17 there is no platform
        // source, so the result is null.
        if (referrer == null) {
            // Try an extract the referrer with platform support
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
                referrer = activity.getReferrer();
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                referrer = activity.getIntent().getParcelableExtra(Intent.EXTRA_REFERRER);
            } else {
                referrer = null;
            }
        }
        return referrer;
    }
}
