/*
 * Keeps the old tracking entry points as empty static methods, so every call compiles but records,
 * sends or changes nothing.
 */
package nl.brisabex.android.utils.analytics;

import nl.brisabex.android.datamodel.Ad;

@Deprecated
public class MpAnalyticsTracker {
    public static void trackException(Exception ex, Boolean isSilent) {}


    public static void setCustomDimension(CustomDimension type, String data) {}


    public static void trackPageViewForAd(String vipPath, Ad ad) {}


    public static void trackEvent(String category, String action, String event) {}
}
