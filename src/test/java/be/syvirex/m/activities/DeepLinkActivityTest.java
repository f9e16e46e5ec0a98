/*
 * Checks that custom-scheme and https links reach the right screen with the right extras. Each
 * link is resolved through the package manager as the system would resolve it, and then every
 * activity the app starts is run in turn. The private open helper is the only path each case
 * takes: it builds the first screen from the resolved intent, then keeps taking the application's
 * next started activity until none is left. Later home page intents are fed to the home page that
 * already exists. Each test asserts only on the class and intent of the last screen reached.
 */
package be.syvirex.m.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.view.ViewGroup;

import be.syvirex.m.ApiServerRule;
import be.syvirex.m.R;
import be.syvirex.m.activities.cars.CarsHomepage;
import be.syvirex.m.search.SearchParams;
import be.syvirex.m.search.SearchResultsActivity;

import nl.brisabex.android.MpApplication;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class DeepLinkActivityTest {

    /**
     * Each test runs against the server this rule provides, which is where the screens' data comes
     * from.
     */
    @Rule
    public final ApiServerRule api = new ApiServerRule();

    /**
     * Opens a link as the system does, the app not running: ACTION_VIEW to the activity its
     * manifest names for it, then each intent the app starts (the home page once, singleTop);
     * returns the last screen.
     */
    private static Activity open(String url) throws Exception {
        // The browsable category is what a link from outside the app carries, so only activities
        // whose filters accept it can match.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url)).addCategory(Intent.CATEGORY_BROWSABLE);
        ActivityController<?> home = null;
        Activity last = null;
        // Each pass takes one intent off the application's started-activity queue, so the loop
        // ends once a screen starts nothing more.
        while (intent != null) {
            ResolveInfo target = MpApplication.getAppContext().getPackageManager().resolveActivity(intent, 0);
            // Fails at once, with the unmatched intent in the message, when no manifest entry
            // receives it.
            assertNotNull("nothing receives " + intent, target);
            Class<?> type = Class.forName(target.activityInfo.name);
            // A later intent for the home page goes to the instance already built, through pause,
            // onNewIntent and resume as singleTop would, and last is left as it was.
            if (type == SpringboardActivity.class && home != null) {
                home.pause().newIntent(intent).resume();
            } else {
                ActivityController<?> controller = Robolectric.buildActivity(type.asSubclass(Activity.class), intent).setup();
                // Only the first home page controller is kept, so that the branch above can reuse
                // it.
                home = type == SpringboardActivity.class ? controller : home;
                last = controller.get();
            }
            // Activities started by any screen are recorded on the application, so this one queue
            // sees every screen's starts.
            intent = shadowOf(MpApplication.getAppContext()).getNextStartedActivity();
        }
        return last;
    }

    @Test
    public void deepLinksOpenTheAdTheResultsTheCarsAndTheHomePage() throws Exception {
        // The trailing path segment, 1000101, must arrive on the ad screen as its ad_id extra.
        Activity ad = open("twh://app/advs/auto/auto-bmw/auto-bmw-3-serie/1000101");
        assertEquals(VipDeepActivity.class, ad.getClass());
        assertEquals("1000101", ad.getIntent().getStringExtra("ad_id"));

        Activity results = open("twh://app/lrp/auto?query=golf");
        assertEquals(SearchResultsActivity.class, results.getClass());
        SearchParams params = results.getIntent().getParcelableExtra("search_params");
        assertEquals("golf", params.getSearchTerm());

        assertEquals(CarsHomepage.class, open("twh://app/carshomepage").getClass());
        Activity home = open("twh://app/homepage");
        assertEquals(SpringboardActivity.class, home.getClass());
        // The home page counts as loaded once its ads container has at least one child; pumpUntil
        // waits for that.
        ApiServerRule.pumpUntil(() -> ((ViewGroup) home.findViewById(R.id.ads)).getChildCount() > 0);
    }

    @Test
    public void universalLinksOpenTheAdOrTheWebsiteSearch() throws Exception {
        // An https link whose page name ends in the ad id must open the same ad screen, with the
        // same ad_id, as the custom scheme.
        Activity ad = open("https://www.classifieds.example/link/bmw-320d-touring-1000101.html");
        assertEquals(VipDeepActivity.class, ad.getClass());
        assertEquals("1000101", ad.getIntent().getStringExtra("ad_id"));

        Activity results = open("https://www.classifieds.example/nl/lrp/auto?query=bmw");
        assertEquals(SearchResultsActivity.class, results.getClass());
        Bundle extras = results.getIntent().getExtras();
        // The whole website URL is handed on as websearch_url rather than being turned into search
        // params as the custom-scheme link was.
        assertEquals("https://www.classifieds.example/nl/lrp/auto?query=bmw", extras.getString("websearch_url"));
    }
}
