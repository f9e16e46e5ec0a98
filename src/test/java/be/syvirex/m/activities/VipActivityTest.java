/*
 * Tests the ad page for a single ad and provides the navigation helpers that VipActionsTest
 * imports statically. Each test reaches the page either by tapping a row on the home page
 * (openFromHome) or by resolving a deep link into a VipDeepActivity. It then reads views on that
 * ad's page in the ViewPager, found by their root tag. Under Robolectric, started activities are
 * only recorded. startNext takes the recorded intent and builds that activity, which moves the
 * flow on screen by screen. Some tests change the ad in the rule's store first, to check that the
 * page follows the server's data.
 */
package be.syvirex.m.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import apiserver.AdJson;
import apiserver.DataStore;

import be.syvirex.m.ApiServerRule;
import be.syvirex.m.R;
import be.syvirex.m.search.SearchResultsActivity;
import be.syvirex.m.util.ulinks.DeepLinksHandler;
import be.syvirex.m.util.ulinks.DeepLinksParser;

import java.time.Duration;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** The ad page (VIP): opened from the home list or a deep link, swiping, refresh, pictures, map and share. */
@RunWith(RobolectricTestRunner.class)
public class VipActivityTest {

    /**
     * Id and title of an ad in the stub server's store; the tests assert its price, photo count,
     * attributes and location, so they depend on that stored ad.
     */
    static final String GOLF = "1000104";
    static final String GOLF_TITLE = "Volkswagen Golf 1.0 TSI Comfortline";

    /**
     * A new rule for each test method, since JUnit builds a new test object per method.
     */
    @Rule
    public final ApiServerRule api = new ApiServerRule();

    /** Taps the home page's row with that title and opens the ad page it starts. */
    static SearchResultVipActivity openFromHome(String title) {
        SpringboardActivity home = Robolectric.buildActivity(SpringboardActivity.class).setup().get();
        ViewGroup ads = (ViewGroup) home.findViewById(R.id.ads);
        // The home list fills asynchronously from the server, so rows are only scanned once at
        // least one is there.
        ApiServerRule.pumpUntil(() -> ads.getChildCount() > 0);
        for (int i = 0; i < ads.getChildCount(); i++) {
            TextView rowTitle = (TextView) ads.getChildAt(i).findViewById(R.id.title);
            // The title view itself is usually not clickable; climbing the parents finds the row's
            // click target, and null means the row has none.
            View row = rowTitle;
            while (row != null && !row.isClickable()) {
                row = (View) row.getParent();
            }
            // The loop goes on after a match, so every row with that title is clicked.
            if (row != null && title.equals(rowTitle.getText().toString())) {
                row.performClick();
            }
        }
        // The cast assumes the row started the search-result ad page; a row that opens any other
        // screen makes it throw ClassCastException.
        SearchResultVipActivity vip = (SearchResultVipActivity) startNext(home);
        later();    // the contact menu is prepared after a delay
        return vip;
    }

    /** Runs what the main looper has due in the next second. */
    static void later() {
        // Advances the shadow main looper's clock by one second, running every task that has come
        // due on the way.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /** Builds the activity the given one started last. */
    static Activity startNext(Activity from) {
        // getNextStartedActivity removes the intent it returns, so one recorded start can be built
        // only once; with none recorded the intent is null.
        Intent next = shadowOf(from).getNextStartedActivity();
        try {
            return Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
        } catch (ClassNotFoundException e) {
            // A class name that cannot be loaded becomes a test failure instead of a checked
            // exception.
            throw new AssertionError(e);
        }
    }

    /** A view of the page that shows the ad. */
    static View page(Activity vip, String adId, int id) {
        // Each ad's page in the pager carries the tag root- plus its ad id, e.g. root-1000104 for
        // the golf ad, so one ad's page is picked from the pages the pager holds.
        return vip.findViewById(R.id.view_pager).findViewWithTag("root-" + adId).findViewById(id);
    }

    static String text(Activity vip, String adId, int id) {
        // The view with that id must be a TextView.
        return ((TextView) page(vip, adId, id)).getText().toString();
    }

    @Test
    public void adPageFromTheHomeListSwipesToTheNextAd() {
        SearchResultVipActivity vip = openFromHome(GOLF_TITLE);
        assertEquals(GOLF_TITLE, text(vip, GOLF, R.id.title));
        assertEquals("€ 13.750,00", text(vip, GOLF, R.id.price));
        assertEquals("2 foto's", text(vip, GOLF, R.id.photo_count));
        assertTrue(text(vip, GOLF, R.id.description).startsWith("Zuinige Golf"));
        // The stored golf ad yields six attribute rows.
        assertEquals(6, ((ViewGroup) page(vip, GOLF, R.id.attributes_container)).getChildCount());

        ViewPager pager = (ViewPager) vip.findViewById(R.id.view_pager);
        // Moves one page to the right, to the ad after the golf ad in the list.
        pager.setCurrentItem(pager.getCurrentItem() + 1);
        ApiServerRule.pumpUntil(() -> true);
        // The next ad's id is read from the activity, and its page is then located by that id.
        String next = vip.getCurrentAd().getAdId();
        assertEquals("Lederen zetel 3-zit, cognac", text(vip, next, R.id.title));
    }

    @Test
    public void refreshLoadsTheAdAgainFromTheServer() {
        SearchResultVipActivity vip = openFromHome(GOLF_TITLE);
        // The stored title changes after the page has loaded, so the new title can only come from
        // a reload.
        api.server().store().ad(GOLF).title = "Golf, nu met winterbanden";
        // The contact tab is selected before refreshing, and the last check shows the selection
        // survives the reload.
        page(vip, GOLF, be.syvirex.m.fragments.vip.VipFragment.TAB_ID_CONTACT).performClick();
        shadowOf(vip).clickMenuItem(R.id.refresh);
        ApiServerRule.pumpUntil(() -> text(vip, GOLF, R.id.title).equals("Golf, nu met winterbanden"));
        assertTrue(((android.widget.Checkable) page(vip, GOLF, be.syvirex.m.fragments.vip.VipFragment.TAB_ID_CONTACT)).isChecked());     // on both lists' repaints
    }

    @Test
    public void aDeepLinkToAnUnknownAdOffersSimilarAds() {
        // The link asks for ad 999, which the store doesn't hold; the page shows its error view,
        // and tapping the error text starts a search.
        Activity vip = openLink("twh://m/advs/auto/auto-vw/golf/999");
        ApiServerRule.pumpUntil(() -> page(vip, "999", R.id.error_view).getVisibility() == View.VISIBLE);
        page(vip, "999", R.id.error_text).performClick();
        Intent similar = shadowOf(vip).getNextStartedActivity();
        assertEquals(SearchResultsActivity.class.getName(), similar.getComponent().getClassName());
        // The search is started with search parameters taken from the unknown ad's link.
        assertTrue(similar.hasExtra("search_params"));
    }

    private static Activity openLink(String link) {
        // The link is resolved as the app's deep-link handling does, and the resulting intent
        // starts the deep-link ad page directly.
        Intent intent = new DeepLinksHandler(new DeepLinksParser()).resolve(new Intent(Intent.ACTION_VIEW, Uri.parse(link)))
                .buildIntent(org.robolectric.RuntimeEnvironment.getApplication());
        return Robolectric.buildActivity(VipDeepActivity.class, intent).setup().get();
    }

    @Test
    public void picturesOpenFullScreen() {
        SearchResultVipActivity vip = openFromHome(GOLF_TITLE);
        page(vip, GOLF, R.id.picture_block).performClick();
        Activity viewer = startNext(vip);
        ViewPager pictures = (ViewPager) viewer.findViewById(R.id.vipImagePager);
        // Two pages, matching the two photos the ad page reports.
        assertEquals(2, pictures.getAdapter().getCount());
        ApiServerRule.pumpUntil(() -> {     // the picture arrives from the server
            // The looper is advanced on every check, so delayed posts that deliver the picture get
            // to run.
            later();
            ImageView photo = (ImageView) pictures.getChildAt(0);
            // A width equal to the server's picture size tells the loaded picture from any other
            // drawable the view may hold.
            return photo.getDrawable() != null && photo.getDrawable().getIntrinsicWidth() == AdJson.PICTURE_SIZE;
        });
    }

    @Test
    public void theMapShowsTheAdsPlace() {
        SearchResultVipActivity vip = openFromHome(GOLF_TITLE);
        page(vip, GOLF, R.id.location_block).performClick();
        // The map screen is started asynchronously, hence the wait before building it.
        ApiServerRule.pumpUntil(() -> shadowOf(vip).peekNextStartedActivity() != null);
        Activity map = startNext(vip);
        TextView mapView = (TextView) map.findViewById(R.id.mapV2fragment);
        // The map view's text must start with a marker line that has the ad's title and
        // coordinates.
        ApiServerRule.pumpUntil(() -> mapView.getText().toString().startsWith(
                "marker " + GOLF_TITLE + " at 51.0543,3.7174"));
    }

    @Test
    public void anAdWithoutAPlaceOpensNoMap() {
        DataStore.StoredAd golf = api.server().store().ad(GOLF);
        // Without a postcode the ad has no place; opening it by deep link loads it from the server
        // with that change.
        golf.postcode = null;
        Activity vip = openLink("twh://m/advs/auto/auto-vw/golf/" + GOLF);
        ApiServerRule.pumpUntil(() -> page(vip, GOLF, R.id.content).getVisibility() == View.VISIBLE);
        // The location row shows a dash, and tapping it starts no activity.
        assertEquals("-", ((TextView) page(vip, GOLF, R.id.location_block).findViewById(R.id.value)).getText().toString());
        page(vip, GOLF, R.id.location_block).performClick();
        // Lets pending work run before checking that nothing was started.
        ApiServerRule.pumpUntil(() -> true);
        assertNull(shadowOf(vip).getNextStartedActivity());
    }

    @Test
    public void theSellersOtherAdsAreListed() {
        SearchResultVipActivity vip = openFromHome(GOLF_TITLE);
        page(vip, GOLF, R.id.other_items_block).performClick();
        SearchResultsActivity results = (SearchResultsActivity) startNext(vip);
        // The results are taken from the search session the results screen holds.
        be.syvirex.m.search.SearchSession session = be.syvirex.m.search.SearchResultsActivityTest.session(results);
        java.util.Set<String> shown = new java.util.HashSet<>();
        session.getItems().forEach(ad -> shown.add(ad.getAdId()));
        java.util.Set<String> jans = new java.util.HashSet<>();
        // The expected set is every stored ad with uid 1001, the seller the test expects for the
        // golf ad; comparing sets means the order of results doesn't matter.
        api.server().store().ads().stream().filter(ad -> ad.uid == 1001).forEach(ad -> jans.add(ad.id));
        assertEquals(jans, shown);
    }

    @Test
    public void shareSendsTitlePriceAndLink() {
        SearchResultVipActivity vip = openFromHome(GOLF_TITLE);
        shadowOf(vip).clickMenuItem(R.id.share);
        // The started intent is a chooser that wraps the real send intent in EXTRA_INTENT.
        Intent send = shadowOf(vip).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        // The shared text has three lines: the title, the formatted price and the ad's link with
        // its tracking parameters.
        assertEquals(GOLF_TITLE + "\n€ 13.750,00\nhttps://www.classifieds.example/link/" + GOLF
                + ".html?utm_source=android_social&utm_medium=social&utm_campaign=socialbuttons&utm_content=app_android",
                send.getStringExtra(Intent.EXTRA_TEXT));
    }
}
