package be.syvirex.m.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import be.syvirex.m.tracking.ShGaTracker;
import be.syvirex.m.ulinks.ReferrerUtils;
import be.syvirex.m.util.ulinks.DeepLinksHandler;
import be.syvirex.m.util.ulinks.DeepLinksParser;
import be.syvirex.m.util.ulinks.ULinksHandler;
import be.syvirex.m.util.ulinks.ULinksParser;

import nl.brisabex.android.MpApplication;

/**
 * Receives the links: universal links that ULinksRouterActivity re-dispatches as "twh.open.ulink"
 * and deep links of the twh scheme. The handlers choose the screen, which is started through the
 * home page, as notifications do, so that back leads there. A link that no handler knows opens
 * the home page. This screen shows nothing and closes at once.
 */
public class DeepLinkActivity extends Activity {

    private final ULinksHandler uLinksHandler = new ULinksHandler(new ULinksParser());
    private final DeepLinksHandler deepLinksHandler = new DeepLinksHandler(new DeepLinksParser());

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent link = getIntent();
        ActivityInfo activityInfo = null;
        // ULinksHandler reads the link's path unchecked, so it gets only intents with data.
        if (uLinksHandler.isULink(link) && link.getData() != null) {
            activityInfo = uLinksHandler.resolve(link);
        } else if (deepLinksHandler.isDeepLink(link.getData())) {
            activityInfo = deepLinksHandler.resolve(link);
        }

        Intent springboard = new Intent(this, SpringboardActivity.class);
        springboard.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        if (activityInfo != null) {
            MpApplication.getGaTracker().sendEvent(ShGaTracker.CATEGORY_OTHER, ShGaTracker.ACTION_DEEP_LINK_HANDLED,
                    link.getDataString(), null);
            springboard.putExtra(ShBaseDrawerActivity.EXTRA_ACTIVITY_INFO_TO_LAUNCH, activityInfo);
            springboard.putExtra(ShBaseDrawerActivity.EXTRA_LAUNCH_TOKEN, ShBaseDrawerActivity.launchToken());
        }
        ReferrerUtils.putReferrer(springboard, ReferrerUtils.getReferrer(this));
        startActivity(springboard);
        finish();
    }
}
