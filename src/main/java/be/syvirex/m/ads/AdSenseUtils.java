package be.syvirex.m.ads;

import be.syvirex.m.search.SearchParams;

/**
 * Static helper methods for AdSense actions.
 */
public class AdSenseUtils {
    protected AdSenseUtils() {
    }

    /**
     * AdSense banners on LRP are enabled only when the userId in SearchParams is empty.
     *
     * @param searchParams SearchParameters to decide if banner should be enabled.
     * @return True if banner is enabled.
     */
    public static boolean areBannersOnLrpEnabled(SearchParams searchParams) {
        // A null userId does not equal "" either, so banners also stay off when it is null,
        // without throwing.
        return "".equals(searchParams.getUserId());
    }
}
