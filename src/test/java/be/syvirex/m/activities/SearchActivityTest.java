/*
 * Robolectric tests that drive the search screen against the server started by ApiServerRule, with
 * Screens handing over each activity a screen starts. One test types a term, waits for the
 * server's suggestions and taps one, then checks the results screen's session against the ads the
 * server stores. The other submits a term with the keyboard's search action and checks that the
 * term comes back as a recent search once the field is empty.
 */
package be.syvirex.m.activities;

import static be.syvirex.m.ApiServerRule.pumpUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.inputmethod.EditorInfo;
import android.widget.ListView;
import android.widget.TextView;

import be.syvirex.m.ApiServerRule;
import be.syvirex.m.R;
import be.syvirex.m.Screens;
import be.syvirex.m.model.SearchSuggestion;
import be.syvirex.m.search.SearchResultsActivity;
import be.syvirex.m.search.SearchResultsActivityTest;
import be.syvirex.m.search.SearchSession;

import nl.brisabex.android.datamodel.Ad;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SearchActivityTest {

    @Rule
    public final ApiServerRule api = new ApiServerRule();
    @Rule
    public final Screens screens = new Screens();

    @Test
    public void typedTermShowsServerSuggestionsAndAPickedOneOpensItsResults() {
        // Tapping the home page's search widget starts the search screen, and screens.next returns
        // that started activity.
        screens.start(SpringboardActivity.class).findViewById(R.id.search_widget_root).performClick();
        SearchActivity search = screens.next(SearchActivity.class);
        ((TextView) search.findViewById(R.id.search_query)).setText("bmw");
        ListView list = (ListView) search.findViewById(R.id.search_term_history);
        // Suggestions arrive asynchronously, so the looper is pumped until there are at least
        // three rows: the header at 0, the category at 1 and a title completion at 2.
        pumpUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() > 2);

        // after the language header: the rubriek with the most hits, then completions of ad titles
        SearchSuggestion rubriek = (SearchSuggestion) list.getAdapter().getItem(1);
        assertEquals("BMW", rubriek.arc[1].title);
        assertEquals("bmw 320d", ((SearchSuggestion) list.getAdapter().getItem(2)).search_query);
        // Position 1 is the category suggestion, so the results are filtered by category and not
        // searched by the typed text.
        list.performItemClick(null, 1, 0);

        SearchSession session = SearchResultsActivityTest.session(screens.next(SearchResultsActivity.class));
        // The expected count is taken from the server's own store: every ad whose arc lists that
        // category slug. The session must match it exactly rather than match a fixed number.
        long bmws = api.server().store().ads().stream().filter(ad -> ad.arc.contains("auto-bmw")).count();
        assertEquals(bmws, session.getCount());
        for (Ad ad : session.getItems()) {
            assertTrue(ad.getAdTitle(), ad.getAdTitle().startsWith("BMW"));
        }
    }

    @Test
    public void emptyFieldListsRecentSearches() {
        SearchActivity search = screens.start(SearchActivity.class);
        TextView field = (TextView) search.findViewById(R.id.search_query);
        field.setText("fiets");
        // IME_ACTION_SEARCH submits the term as the keyboard's search key would, which opens the
        // results and records the term.
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        screens.next(SearchResultsActivity.class);

        // The search activity started on the first line of this test is still in use, and emptying
        // its field switches the same list from suggestions to history.
        field.setText("");
        ListView list = (ListView) search.findViewById(R.id.search_term_history);
        // More than one row means a header plus at least one entry, and row 1 must hold the term
        // searched just before.
        pumpUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() > 1);
        assertEquals("fiets", ((SearchSuggestion) list.getAdapter().getItem(1)).search_query);
    }
}
