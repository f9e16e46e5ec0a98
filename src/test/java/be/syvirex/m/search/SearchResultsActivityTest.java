package be.syvirex.m.search;

import static be.syvirex.m.ApiServerRule.pumpUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.widget.TextView;

import apiserver.DataStore;

import be.syvirex.m.ApiServerRule;
import be.syvirex.m.R;
import be.syvirex.m.Screens;
import be.syvirex.m.activities.CategoriesActivity;
import be.syvirex.m.activities.SpringboardActivity;
import be.syvirex.m.controllers.MultipageItemsController2;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import nl.brisabex.android.datamodel.Ad;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class SearchResultsActivityTest {

    /**
     * The server's store() provides the ads that the assertions compare against.
     */
    @Rule
    public final ApiServerRule api = new ApiServerRule();
    @Rule
    public final Screens screens = new Screens();

    @Test
    public void allAdsComeInPagesAsTheListIsScrolledToItsEnd() {
        // The test expects this path, quick link 2 and then the right half of the categories
        // screen, to give a search for every Dutch ad placed in Belgium, the same filter that is
        // applied to the store below.
        screens.start(SpringboardActivity.class).findViewById(R.id.quick_link_2).performClick();
        screens.next(CategoriesActivity.class).findViewById(R.id.right_layout).performClick();
        SearchResultsActivity results = screens.next(SearchResultsActivity.class);
        SearchSession session = session(results);
        DataStore store = api.server().store();
        List<DataStore.StoredAd> dutchInBelgium = store.ads().stream()
                .filter(ad -> ad.language().equals("nl") && store.place(ad.postcode).country.equals("be"))
                .collect(Collectors.toList());
        // getCount is the total the server reports. getItemsCount is the number loaded so far, and
        // the first page holds 35.
        assertEquals(dutchInBelgium.size(), session.getCount());
        assertEquals(35, session.getItemsCount());

        RecyclerView list = (RecyclerView) results.findViewById(R.id.items);
        // Scrolling to the last row asks for further pages. The test then waits until every
        // matching ad has been loaded.
        list.smoothScrollToPosition(list.getAdapter().getItemCount() - 1);
        pumpUntil(() -> session.getItemsCount() == dutchInBelgium.size());
        // the banner rows load nothing (no ads service here): every ad is in the list, the oldest last
        list.smoothScrollToPosition(list.getAdapter().getItemCount() - 1);
        // The second scroll reaches the new end. Idling the main looper for three seconds lets it
        // settle before the last child is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        TextView lastTitle = (TextView) list.getChildAt(list.getChildCount() - 1).findViewById(R.id.title);
        // The oldest ad by date must be shown last, so the list runs newest first.
        DataStore.StoredAd oldest = dutchInBelgium.stream().min((a, b) -> a.date.compareTo(b.date)).get();
        assertEquals(oldest.title, lastTitle.getText().toString());
    }

    @Test
    public void gridOrListIsKeptForTheNextResults() {
        SearchResultsActivity results = screens.start(SearchResultsActivity.class, search("fiets"));
        session(results);
        // Switching to the gallery view on one screen must carry over to a fresh screen that
        // searches another term.
        shadowOf(results).clickMenuItem(R.id.galleryMenuOption);

        SearchResultsActivity next = screens.start(SearchResultsActivity.class, search("bmw"));
        session(next);
        RecyclerView list = (RecyclerView) next.findViewById(R.id.items);
        assertTrue(list.getLayoutManager() instanceof StaggeredGridLayoutManager);
    }

    @Test
    public void sortsByPriceAndByDistanceFromAChosenCity() {
        SearchResultsActivity results = screens.start(SearchResultsActivity.class, search("fiets"));
        SearchSession session = session(results);
        shadowOf(results).clickMenuItem(R.id.sort_price_asc);
        // Changing the sort starts a new load, so the test waits for LOADED again before reading
        // items.
        pumpUntil(() -> session.getState() == MultipageItemsController2.State.LOADED);
        // free first, then the amounts up, then what has no amount (a swap)
        assertEquals("Damesfiets, gratis af te halen", session.getItem(0).getAdTitle());
        // Items 1 to 3 are prices in cents: 180, 950 and 1150 euros, in ascending order.
        List<Integer> prices = session.getItems().subList(1, 4).stream().map(Ad::getPriceInCents).collect(Collectors.toList());
        assertEquals(Arrays.asList(18000, 95000, 115000), prices);
        assertEquals("Scooter 50cc klasse A", session.getItem(4).getAdTitle());

        chooseCityToSortBy(results, "Leuven");
        pumpUntil(() -> session.getState() == MultipageItemsController2.State.LOADED);
        // Leuven itself, then Mechelen (about 24 km), Antwerpen, Gent
        assertEquals("Elektrische damesfiets met nieuwe batterij", session.getItem(0).getAdTitle());
        assertEquals("Scooter 50cc klasse A", session.getItem(1).getAdTitle());
    }

    @Test
    public void aCityThatCannotBeFoundIsNamedInTheError() {
        SearchResultsActivity results = screens.start(SearchResultsActivity.class, search("fiets"));
        SearchSession session = session(results);
        chooseCityToSortBy(results, "Atlantis");
        // An unknown city puts the session into ERROR, and the empty view names the city.
        pumpUntil(() -> session.getState() == MultipageItemsController2.State.ERROR);
        assertEquals("De locatie Atlantis kan niet gevonden worden.",
                ((TextView) results.findViewById(R.id.empty)).getText().toString());
    }

    @Test
    public void noResultsShowTheZeroResultsWidget() {
        SearchResultsActivity results = screens.start(SearchResultsActivity.class, search("xyzzy"));
        // The zero-results widget only exists once the empty answer arrives, so the test waits for
        // its id before checking the save-search button.
        pumpUntil(() -> results.findViewById(R.id.zrp_widget) != null);
        assertTrue(results.findViewById(R.id.save_search_zrp).isShown());
    }

    private static void chooseCityToSortBy(SearchResultsActivity results, String city) {
        shadowOf(results).clickMenuItem(R.id.sort_distance_asc);
        // Idling the main looper lets the dialog opened by the distance menu item be shown, so
        // getLatestDialog returns it.
        shadowOf(Looper.getMainLooper()).idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        // Choosing the city option, typing the name and pressing OK sends the distance sort from
        // that city.
        dialog.findViewById(R.id.radio_button_city).performClick();
        ((TextView) dialog.findViewById(R.id.city_name)).setText(city);
        ((android.app.AlertDialog) dialog).getButton(Dialog.BUTTON_POSITIVE).performClick();
    }

    static Intent search(String term) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SearchResultsActivity.class);
        // The activity gets its search as a SearchParams extra that holds only the term.
        return intent.putExtra(SearchResultsActivity.EXTRA_SEARCH_PARAMS, new SearchParams(term));
    }

    /** The search the results screen shows, once a page is in. */
    public static SearchSession session(SearchResultsActivity results) {
        // The SearchSession is read straight from the field of the fragment in fragment_container.
        SearchSession session = ((SearchResultsFragment) results.getSupportFragmentManager()
                .findFragmentById(R.id.fragment_container)).searchSession;
        // Callers get the session only after its first page has loaded.
        pumpUntil(() -> session.getState() == MultipageItemsController2.State.LOADED);
        return session;
    }
}
