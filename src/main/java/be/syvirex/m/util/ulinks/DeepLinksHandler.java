/*
 * Maps an incoming Intent's data URI to the screen that should open for it. resolve asks
 * DeepLinksParser to classify the URI path as a Page. It then builds an ActivityInfo naming the
 * target activity, and packs search parameters into a Bundle, plus the ad id for an ad page.
 * isDeepLink is a separate check on the URI scheme that callers can run before resolving.
 */
package be.syvirex.m.util.ulinks;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import be.syvirex.m.activities.ActivityInfo;
import be.syvirex.m.activities.SpringboardActivity;
import be.syvirex.m.activities.VipDeepActivity;
import be.syvirex.m.activities.cars.CarsHomepage;
import be.syvirex.m.search.SearchParams;
import be.syvirex.m.search.SearchResultsActivity;
import be.syvirex.m.util.IcasAnalytics;

import org.jetbrains.annotations.Nullable;

public class DeepLinksHandler {
    private final DeepLinksParser parser;

    public DeepLinksHandler(DeepLinksParser parser) {
        this.parser = parser;
    }

    @Nullable
    public ActivityInfo resolve(Intent intent) {
        // Stays null when the intent carries no data URI or the parser returns UNKNOWN, since no
        // case handles that value.
        ActivityInfo activity = null;
        Uri data = intent.getData();
        if (data != null) {
            switch (parser.resolve(data)) {
                case HOMEPAGE: {
                    activity = new ActivityInfo(SpringboardActivity.class);
                    break;
                }
                case CARS_HOMEPAGE: {
                    activity = new ActivityInfo(CarsHomepage.class);
                    break;
                }
                case LRP: {
                    Bundle arguments = new Bundle();
                    SearchParams arc = SearchParams.parse(data);
                    arguments.putParcelable("search_params", arc);
                    activity = new ActivityInfo(SearchResultsActivity.class, arguments);
                    break;
                }
                case VIP: {
                    // For a path such as /x/advs/a/b/c/a123 this yields a category chain built
                    // from a, b and c, and the next line gives the ad id a123.
                    SearchParams searchParams = parser.parseVipArc(data);
                    String ad = parser.parseVipAdId(data);
                    Bundle vipArguments = new Bundle();
                    vipArguments.putParcelable("search_params", searchParams);
                    vipArguments.putString("ad_id", ad);
                    IcasAnalytics.addParamsFromExternalSource(vipArguments);
                    activity = new ActivityInfo(VipDeepActivity.class, vipArguments);
                    break;
                }
            }
        }
        return activity;
    }

    public boolean isDeepLink(Uri data) {
        return data == null ? false : "twh".equals(data.getScheme());
    }
}
