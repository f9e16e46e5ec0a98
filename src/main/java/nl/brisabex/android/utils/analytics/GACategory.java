/*
 * Holds the two analytics event category strings as compile-time constants.
 */
package nl.brisabex.android.utils.analytics;

public class GACategory {
    public static final String RYI = "RYI";
    public static final String SYI = "SYI";
}
