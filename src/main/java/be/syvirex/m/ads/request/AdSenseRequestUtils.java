/*
 * Static factories for shopping-ad requests ("plas") on the results list and the ad page, plus a
 * debug logger for a request. The factories use a request builder only for its query and channel:
 * convert sets its own fixed 400×250 size and host language and skips the base styling from
 * BaseAdSenseRequestBuilder.build.
 */
package be.syvirex.m.ads.request;

import android.content.res.Resources;
import android.os.Bundle;

import be.syvirex.m.Logger;
import be.syvirex.m.R;
import be.syvirex.m.search.SearchSession;
import be.syvirex.m.widget.LogWidget;

import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.search.DynamicHeightSearchAdRequest;

import nl.brisabex.android.MpApplication;
import nl.brisabex.android.datamodel.Ad;

public final class AdSenseRequestUtils {
    private AdSenseRequestUtils() {
    }

    public static DynamicHeightSearchAdRequest newAdForShoppingRequest(SearchSession session,
                                                                       Resources resources) {
        // Position 0 and width 0 are passed, but convert reads only the query and channel, and
        // neither of those uses position or width.
        AdSenseOnLrpRequestBuilder builder =
                new AdSenseOnLrpRequestBuilder(session, 0, resources, 0);
        return convert(builder);
    }

    public static DynamicHeightSearchAdRequest newAdForShoppingOnVipRequest(final Ad ad, int adWidth,
                                                                            final Resources resources) {
        AdSenseOnVipRequestBuilder builder =
                new AdSenseOnVipRequestBuilder(ad, adWidth, resources);
        return convert(builder);
    }

    private static DynamicHeightSearchAdRequest convert(BaseAdSenseRequestBuilder requestBuilder) {
        DynamicHeightSearchAdRequest.Builder adRequestBuilder =
                new DynamicHeightSearchAdRequest.Builder();

        // Only getQuery and getChannel are taken from the builder, so subclass hook options such
        // as page and icons are not applied here.
        adRequestBuilder.setAdTest(false);

        String query = requestBuilder.getQuery();
        adRequestBuilder.setQuery(query);

        String channel = requestBuilder.getChannel();
        adRequestBuilder.setChannel(channel);

        String language = MpApplication.getAppContext().getString(R.string.locale_language);
        adRequestBuilder.setHostLanguage(language);

        adRequestBuilder.setAdvancedOptionValue("csa_adType", "plas");
        adRequestBuilder.setAdvancedOptionValue("csa_height", "250");
        adRequestBuilder.setAdvancedOptionValue("csa_width", "400");

        return adRequestBuilder.build();
    }

    /**
     * The same text goes to the debug log under the "TWH-ga" tag and to the on-screen log widget.
     */
    public static void logRequest(String unitId, DynamicHeightSearchAdRequest request) {
        String requestAsString = requestToString(unitId, request);
        Logger.d("TWH-ga", requestAsString);
        LogWidget.addMessage(requestAsString);
    }

    /**
     * Produces "AdSense" followed by indented "key : value" lines: the unit id, the query, then
     * every key in the AdMobAdapter extras bundle in the bundle's own key order.
     */
    private static String requestToString(String unitId, DynamicHeightSearchAdRequest request) {
        StringBuilder sb = new StringBuilder("AdSense");

        Bundle networkExtrasBundle = request.getNetworkExtrasBundle(AdMobAdapter.class);

        sb
            .append("\n")
            .append("    unit id : ")
            .append(unitId);
        sb
            .append("\n")
            .append("    query : ")
            .append(request.getQuery());

        for(String key : networkExtrasBundle.keySet()) {
            sb
                .append("\n")
                .append("    ")
                .append(key)
                .append(" : ")
                .append(networkExtrasBundle.get(key));
        }

        return sb.toString();
    }
}
