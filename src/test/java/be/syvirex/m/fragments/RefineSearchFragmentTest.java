/*
 * Robolectric tests drive the refine-search panel on the search results screen, and the drawer's
 * category browser, against the API server that ApiServerRule provides. They then check what the
 * results screen shows against that server's data store. Each test opens screens through Screens,
 * taps views by their visible text, and waits with pumpUntil before the next step. resultsFor
 * opens results for a search term, and titles turns a session into ad titles for comparison.
 */
package be.syvirex.m.fragments;

import static be.syvirex.m.ApiServerRule.pumpUntil;
import static be.syvirex.m.Screens.find;
import static be.syvirex.m.Screens.slide;
import static be.syvirex.m.Screens.tap;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import apiserver.DataStore;

import be.syvirex.m.ApiServerRule;
import be.syvirex.m.R;
import be.syvirex.m.Screens;
import be.syvirex.m.activities.CategoriesActivity;
import be.syvirex.m.activities.RefineSearchByArcActivity;
import be.syvirex.m.activities.SpringboardActivity;
import be.syvirex.m.search.SearchParams;
import be.syvirex.m.search.SearchResultsActivity;
import be.syvirex.m.search.SearchResultsActivityTest;
import be.syvirex.m.search.SearchSession;

import java.time.Duration;
import java.util.Collections;

import nl.brisabex.android.datamodel.Ad;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class RefineSearchFragmentTest {

    /**
     * The server's store is what the assertions compare against, while Screens follows the
     * activities launched so next() and returnResult() can reach them.
     */
    @Rule
    public final ApiServerRule api = new ApiServerRule();
    @Rule
    public final Screens screens = new Screens();

    @Test
    public void categoryAndPriceGiveTheServersCountAndItsResults() {
        SearchResultsActivity results = resultsFor("fiets");
        // The refine menu item opens the panel, and the panel's view is looked up only after slide
        // has run.
        shadowOf(results).clickMenuItem(R.id.refine);
        slide(results);
        View refine = results.findViewById(R.id.refine_search_menu);
        tap(refine, "Rubriek");
        RefineSearchByArcActivity picker = screens.next(RefineSearchByArcActivity.class);
        // Each category level is tapped only after pumpUntil finds its text, because the picker's
        // list is filled again after every tap.
        for (String level : new String[] {"Fietsen en Brommers", "Fietsen | Dames"}) {
            pumpUntil(() -> find(picker.findViewById(R.id.list), level) != null);
            tap(picker.findViewById(R.id.list), level);
        }
        // Seeing "Stadsfietsen" shows that the second level's children have loaded before the
        // choice is confirmed.
        pumpUntil(() -> find(picker.findViewById(R.id.list), "Stadsfietsen") != null);
        picker.findViewById(R.id.right_layout).performClick();
        // Returning the picker's result to the results screen should make the panel's button
        // report the server's count of two matches.
        screens.returnResult();
        pumpUntil(() -> find(refine, "Toon 2 resultaten") != null);

        tap(refine, "Alle prijzen");
        // The latest dialog is the price dialog the tap just opened, and setting valueFrom to 100
        // sets the minimum price.
        Dialog price = ShadowDialog.getLatestDialog();
        ((TextView) price.findViewById(R.id.valueFrom)).setText("100");
        ((AlertDialog) price).getButton(Dialog.BUTTON_POSITIVE).performClick();
        // the free ladies' bike is left out
        pumpUntil(() -> find(refine, "Toon 1 resultaten") != null);

        refine.findViewById(R.id.right_layout).performClick();
        // The session is read after right_layout applies the refined filters.
        SearchSession shown = SearchResultsActivityTest.session(results);
        assertEquals(Collections.singletonList("Elektrische damesfiets met nieuwe batterij"), titles(shown));
    }

    @Test
    public void cityPickedFromTheSuggestionsKeepsTheAdsWithinTheRadius() {
        SearchResultsActivity results = resultsFor("fiets");
        shadowOf(results).clickMenuItem(R.id.refine);
        slide(results);
        View refine = results.findViewById(R.id.refine_search_menu);
        tap(refine, "Locatie en afstand");
        Dialog location = ShadowDialog.getLatestDialog();
        location.findViewById(R.id.radio_button_city).performClick();
        ((TextView) location.findViewById(R.id.city_name)).setText("gen");
        // the suggestions are asked once typing pauses
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        // The suggestion popup is searched for only once it exists.
        pumpUntil(() -> shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow() != null);
        View suggestions = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        // The first suggestion's secondary line is checked before Gent is tapped.
        assertEquals("België", ((TextView) suggestions.findViewById(R.id.text_2)).getText().toString());
        tap(suggestions, "Gent");
        ((SeekBar) location.findViewById(R.id.radiusBar)).setProgress(19);
        ((AlertDialog) location).getButton(Dialog.BUTTON_POSITIVE).performClick();

        // found through the geocoding stand-in: the two bikes in Gent, none of Antwerpen (about 50 km)
        pumpUntil(() -> find(refine, "Toon 2 resultaten") != null);
        // This applies the location filter.
        refine.findViewById(R.id.right_layout).performClick();
        SearchSession shown = SearchResultsActivityTest.session(results);
        DataStore store = api.server().store();
        for (Ad ad : shown.getItems()) {
            // Each shown ad is matched by id to its stored ad, which must have postcode 9000, and
            // get() throws if no stored ad has that id.
            assertEquals("9000", store.ads().stream().filter(stored -> stored.id.equals(ad.getAdId())).findFirst().get().postcode);
        }
    }

    @Test
    public void drawersBrowseEntryOpensTheCategoryBrowser() {
        // The drawer is opened on the home screen so that its "Rubrieken" entry can be tapped.
        SpringboardActivity home = screens.start(SpringboardActivity.class);
        ((DrawerLayout) home.findViewById(R.id.drawer_layout)).openDrawer(GravityCompat.START);
        slide(home);
        tap(home.findViewById(R.id.main_menu), "Rubrieken");
        slide(home);
        CategoriesActivity browser = screens.next(CategoriesActivity.class);
        // Tapping the last of the three levels opens search results directly, which screens.next
        // then picks up.
        for (String level : new String[] {"Boeken", "Strips", "Albums"}) {
            pumpUntil(() -> find(browser.findViewById(R.id.list), level) != null);
            tap(browser.findViewById(R.id.list), level);
        }
        SearchSession shown = SearchResultsActivityTest.session(screens.next(SearchResultsActivity.class));
        // The expected count is the number of stored ads whose arc contains the albums path,
        // compared with the count the session reports.
        long albums = api.server().store().ads().stream().filter(ad -> ad.arc.contains("boeken-strips-albums")).count();
        assertEquals(albums, shown.getCount());
    }

    /**
     * Builds the intent with SearchParams carrying the term, then reads the session once and
     * discards it, so callers get an activity whose session has already been fetched.
     */
    private SearchResultsActivity resultsFor(String term) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SearchResultsActivity.class)
                .putExtra(SearchResultsActivity.EXTRA_SEARCH_PARAMS, new SearchParams(term));
        SearchResultsActivity results = screens.start(SearchResultsActivity.class, intent);
        SearchResultsActivityTest.session(results);
        return results;
    }

    /**
     * Titles are kept in the session's item order, so the comparison also checks order.
     */
    private static java.util.List<String> titles(SearchSession session) {
        java.util.List<String> titles = new java.util.ArrayList<>();
        for (Ad ad : session.getItems()) {
            titles.add(ad.getAdTitle());
        }
        return titles;
    }
}
