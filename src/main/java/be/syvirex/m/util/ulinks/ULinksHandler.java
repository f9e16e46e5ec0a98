/*
 * Turns a universal-link intent into the ActivityInfo for an ad page or a search results page,
 * using ULinksParser to classify the URI. isULink tests the intent action and resolve reads the
 * data URI, so both expect an intent built for this link type.
 */
package be.syvirex.m.util.ulinks;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import be.syvirex.m.activities.ActivityInfo;
import be.syvirex.m.activities.VipDeepActivity;
import be.syvirex.m.search.SearchResultsActivity;
import be.syvirex.m.util.IcasAnalytics;

import org.jetbrains.annotations.Nullable;

public class ULinksHandler {

    private final ULinksParser uLinksParser;

    public ULinksHandler(ULinksParser uLinksParser) {
        this.uLinksParser = uLinksParser;
    }

    @Nullable
    public ActivityInfo resolve(Intent intent) {
        ActivityInfo info = null;
        Uri ulinkUri = intent.getData();
        // The parser only ever returns VIP or LRP, so one of the two branches always builds the
        // result.
        Page page = uLinksParser.resolve(ulinkUri);
        if (page == Page.VIP) {
            String adId = uLinksParser.parseAdId(ulinkUri);
            Bundle vipArguments = new Bundle();
            vipArguments.putString("ad_id", adId);
            IcasAnalytics.addParamsFromExternalSource(vipArguments);
            info = new ActivityInfo(VipDeepActivity.class, vipArguments, ulinkUri);
        } else if (page == Page.LRP) {
            Bundle vipArguments = new Bundle();
            // Search links pass the whole URI text rather than parsed parameters.
            vipArguments.putString("websearch_url", ulinkUri.toString());
            info = new ActivityInfo(SearchResultsActivity.class, vipArguments, ulinkUri);
        }
        return info;
    }

    public boolean isULink(Intent incomingIntent) {
        return "twh.open.ulink".equals(incomingIntent.getAction());
    }

}
