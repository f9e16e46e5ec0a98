/*
 * Exercises the personal page's tabs for a user who is logged in before each test: my ads with
 * paging and deletion, favourites, saved searches with edit and delete, a features order, and two
 * lifecycle cases. open starts the page on a tab and waits for that tab's fragment view. tabView
 * finds the view by the tag the pager adapter gives its fragments. The page field that open sets
 * is used afterwards to read started intents and strings. Results are checked both on the app-side
 * list controllers reached through MpApplication and in the server's data store, and TestUi.until
 * waits out the asynchronous loads.
 */
package be.syvirex.m.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.Spinner;
import android.widget.TextView;

import apiserver.DataStore;

import be.syvirex.m.ApiServerRule;
import be.syvirex.m.R;
import be.syvirex.m.TestUi;
import be.syvirex.m.features.AdFeaturesListActivity;
import be.syvirex.m.search.SearchResultsActivity;

import java.util.ArrayList;
import java.util.List;

import nl.brisabex.android.MpApplication;
import nl.brisabex.android.datamodel.Ad;

import org.junit.Before;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "nl-rBE")      // the app shows the saved searches of its own locale
public class PersonalPageActivityTest {

    @Rule
    public final ApiServerRule api = new ApiServerRule();

    @After
    public void closeScreens() {
        TestUi.closeAll();
    }

    private PersonalPageActivity page;

    @Before
    public void logIn() {
        // Runs before every test so that each tab loads data for user 1001.
        TestUi.logIn(1001, "Jan Peeters", "jan.peeters@example.com");
    }

    /** The personal page on this tab (0 my ads, 2 favourites, 3 saved searches); the tab's view. */
    private View open(int tab) {
        // The tab index travels as EXTRA_PAGE_TO_SHOW.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PersonalPageActivity.class)
                .putExtra(PersonalPageActivity.EXTRA_PAGE_TO_SHOW, tab);
        page = TestUi.start(PersonalPageActivity.class, intent);
        // The tab's fragment exists only once the pager has created it, so the view is looked up
        // repeatedly until it is non-null.
        TestUi.until(() -> tabView(tab) != null);
        return tabView(tab);
    }

    private View tabView(int tab) {
        // "android:switcher:<pager id>:<position>" is the tag FragmentPagerAdapter gives each
        // fragment it adds, so this finds the tab's fragment without going through the adapter;
        // the result is null before the fragment or its view exists.
        Fragment fragment = page.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.view_pager + ":" + tab);
        return fragment == null ? null : fragment.getView();
    }

    /**
     * Lists are compared by title, in order.
     */
    private static List<String> titles(List<Ad> ads) {
        List<String> titles = new ArrayList<>();
        for (Ad ad : ads) {
            titles.add(ad.getAdTitle());
        }
        return titles;
    }

    /**
     * Fires the listener of the most recently shown popup for every item whose title matches; if
     * no title matches, nothing is clicked.
     */
    private static void pickFromPopup(String title) {
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        for (int i = 0; i < popup.getMenu().size(); i++) {
            if (title.equals(popup.getMenu().getItem(i).getTitle().toString())) {
                shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().getItem(i));
            }
        }
    }

    @Test
    public void aPageRecreatedByARotationClosesOnLogout() {
        ActivityController<PersonalPageActivity> controller = Robolectric.buildActivity(PersonalPageActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), PersonalPageActivity.class)).setup();
        PersonalPageActivity before = controller.get();
        // recreate destroys this instance and builds a new one, as a rotation does.
        controller.recreate();
        try {
            // The old instance must have left the event bus, or a logout event would still reach
            // the destroyed page.
            assertFalse("the destroyed page left the event bus", MpApplication.getEventBus().isRegistered(before));
            MpApplication.getLoginController().logout();
            // The rebuilt page must close itself when the user logs out.
            assertTrue(controller.get().isFinishing());
        } finally {
            // Teardown sits in finally so the activity is destroyed even when an assertion fails.
            controller.pause().stop().destroy();
        }
    }

    @Test
    public void aPageRestoredInANewProcessStillListsMyAds() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PersonalPageActivity.class);
        ActivityController<PersonalPageActivity> ended = Robolectric.buildActivity(PersonalPageActivity.class, intent).setup();
        Bundle saved = new Bundle();
        // State is saved before the page is destroyed, as the system does before ending a process.
        ended.saveInstanceState(saved);
        ended.get().finish();
        ended.pause().stop().destroy();       // as in a new process: no controller is on the event bus, none has items
        // Rebuilt from the saved bundle; the wait below only ends if the restored page asks for my
        // ads again.
        ActivityController<PersonalPageActivity> restored = Robolectric.buildActivity(PersonalPageActivity.class, intent).setup(saved);
        try {
            TestUi.until(() -> MpApplication.getMyAdsController().getItems() != null);
        } finally {
            restored.pause().stop().destroy();
        }
    }

    @Test
    public void myAdsComePageByPageAndOneIsDeleted() {
        ListView list = (ListView) open(0).findViewById(R.id.list);
        TestUi.until(() -> MpApplication.getMyAdsController().getItems() != null);
        List<String> mine = new ArrayList<>();
        // The expected order comes from the store: user 1001's ads sorted by date, newest first.
        api.server().store().ads().stream().filter(ad -> ad.uid == 1001).sorted((a, b) -> b.date.compareTo(a.date))
                .forEach(ad -> mine.add(ad.title));       // newest first
        // The first page holds five ads.
        assertEquals(mine.subList(0, 5), titles(MpApplication.getMyAdsController().getItems()));

        // Selecting the last row reaches the end of the list, which must load the next page.
        list.setSelection(list.getAdapter().getCount() - 1);       // the end of the list asks for the next page
        // Two pages hold at most 10 ads; a user with 7 ads, for example, would have 7 after the
        // second load.
        int twoPages = Math.min(10, mine.size());
        TestUi.until(() -> MpApplication.getMyAdsController().getItems().size() == twoPages);
        assertEquals(mine.subList(0, twoPages), titles(MpApplication.getMyAdsController().getItems()));

        View row = list.getChildAt(0);
        String title = ((TextView) row.findViewById(R.id.title)).getText().toString();
        // The first row's overflow menu, then delete, then the confirming positive button.
        row.findViewById(R.id.overflow).performClick();
        pickFromPopup(page.getString(R.string.delete_one_ad));
        TestUi.clickDialogButton(android.R.id.button1);
        TestUi.until(() -> MpApplication.getMyAdsController().getItems().size() == twoPages - 1);
        assertFalse(titles(MpApplication.getMyAdsController().getItems()).contains(title));
        // The ad must also disappear from the server store, matched by its title.
        TestUi.until(() -> api.server().store().ads().stream().noneMatch(ad -> ad.title.equals(title)));
    }

    @Test
    public void favouritesTabListsTheStoredFavouritesLastAddedFirst() {
        open(2);
        TestUi.until(() -> MpApplication.getMyFavoritesController().getItems() != null);
        List<String> expected = new ArrayList<>();
        // The expected list follows the store's own order of favourite ids, with each id mapped to
        // its ad's title.
        for (String id : api.server().store().favorites(1001)) {
            expected.add(api.server().store().ad(id).title);      // the store keeps them last added first
        }
        assertEquals(expected, titles(MpApplication.getMyFavoritesController().getItems()));
    }

    @Test
    public void aTokenOfALoggedOutSessionGetsTheNotLoggedInMessage() {
        // The app still sends its token, but the server now treats that session as ended.
        api.server().store().setLoggedOut(1001, true);
        TextView message = (TextView) open(0).findViewById(R.id.no_items_view);
        // The empty-list view must show the not_logged_in text instead of an error.
        TestUi.until(() -> message.isShown());
        assertEquals(page.getString(R.string.not_logged_in), message.getText().toString());
    }

    @Test
    public void aSavedSearchOpensIsEditedAndDeleted() {
        ListView list = (ListView) open(3).findViewById(R.id.list);
        // Once an edit button exists, the saved-search rows are bound.
        TestUi.until(() -> list.findViewById(R.id.edit) != null);
        // Position 1, because position 0 is the list's header.
        list.performItemClick(list.getChildAt(1), 1, 0);        // after the list's header
        assertEquals(SearchResultsActivity.class.getName(), shadowOf(page).getNextStartedActivity().getComponent().getClassName());

        list.findViewById(R.id.edit).performClick();
        View dialog = TestUi.dialog();
        ((EditText) dialog.findViewById(R.id.search_title_edit)).setText(" BMW diesel ");
        // "Wekelijks" is found by its shown text under the nl-rBE locale, and the store must then
        // hold the frequency "weekly".
        be.syvirex.m.Screens.find(dialog, "Wekelijks").performClick();
        TestUi.clickDialogButton(android.R.id.button1);
        // stored is the store's record itself, so the polls below see the server's change as it
        // happens.
        DataStore.SavedSearch stored = api.server().store().savedSearches(1001).get(0);
        TestUi.until(() -> "weekly".equals(stored.frequency));
        assertEquals("BMW diesel", stored.title);
        // The row shows the title as the server keeps it, without the spaces that were typed.
        TestUi.until(() -> be.syvirex.m.Screens.find(list, "BMW diesel") != null);     // as the server has it: trimmed

        list.findViewById(R.id.overflow).performClick();
        pickFromPopup(page.getString(R.string.delete));
        TestUi.clickDialogButton(android.R.id.button1);
        // Deleting the user's only saved search leaves the store empty.
        TestUi.until(() -> api.server().store().savedSearches(1001).isEmpty());
    }

    @Test
    public void aFeaturesOrderEndsUnpaidAtThePaymentStandIn() throws Exception {
        ListView list = (ListView) open(0).findViewById(R.id.list);
        TestUi.until(() -> list.findViewById(R.id.buy_features) != null);
        // The ad id is read before the click so that the store checks below refer to the same ad.
        String adId = MpApplication.getMyAdsController().getItem(0).getAdId();
        list.getChildAt(0).findViewById(R.id.buy_features).performClick();
        // The features screen is built from the intent the page started for a result.
        AdFeaturesListActivity features = TestUi.start(AdFeaturesListActivity.class,
                shadowOf(page).getNextStartedActivityForResult().intent);

        RecyclerView rows = (RecyclerView) features.findViewById(R.id.features);
        TestUi.until(() -> rows.getChildCount() > 0);
        ((Spinner) rows.getChildAt(0).findViewById(R.id.options)).setSelection(1);      // top ad, 7 days
        // Choosing an option enables the order button.
        TestUi.until(() -> features.findViewById(R.id.right_layout).isEnabled());
        features.findViewById(R.id.right_layout).performClick();
        TestUi.until(() -> shadowOf(features).peekNextStartedActivityForResult() != null);
        // The payment screen's outcome is fed back to the features screen; this test expects it to
        // come back unpaid.
        TestUi.payOnPaymentPage(features, shadowOf(features).getNextStartedActivityForResult().intent);

        // An unpaid order shows the payment error and keeps the screen open; the ad gets no
        // feature, yet order ord-1 is recorded for it.
        assertEquals(features.getString(R.string.error_message_payment_failed), ShadowToast.getTextOfLatestToast());
        assertFalse(features.isFinishing());
        assertFalse(api.server().store().ad(adId).hasFeature("top_advertentie"));
        assertEquals(adId, api.server().store().order("ord-1").adId);
    }
}
