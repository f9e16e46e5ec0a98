/*
 * Pulls the department id used for tracking from either a listed ad or an ad being created, and
 * returns null whenever an object on that path is missing.
 */
package be.syvirex.m;

import be.syvirex.m.model.SyiAd;

import nl.brisabex.android.datamodel.Ad;

import org.jetbrains.annotations.Nullable;

public final class TrackingUtil {

    private TrackingUtil() {
        // Hide constructor for util classes.
    }

    /**
     * Takes the first element of arc, and an empty list gives null.
     */
    @Nullable
    public static String getAfdelingIdOrNull(@Nullable Ad ad) {
        if (ad != null && ad.arc != null && ad.arc.size() > 0) {
            return ad.arc.get(0);
        }
        return null;
    }

    @Nullable
    public static String getAfdelingIdOrNull(@Nullable SyiAd syiAd) {
        if (null != syiAd && syiAd.getAfdeling() != null) {
            return syiAd.getAfdeling().id;
        }
        return null;
    }
}
