/*
 * Checks that a search with a term, a two-level category, a price range, two refinements and a
 * sort order comes back unchanged when its URL from SearchRequestBuilder is read again by
 * SearchParams.parse. The URL rebuilt from the parsed params must equal the first one, and the
 * term and sort order are then compared directly.
 */
package be.syvirex.m.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.net.Uri;

import java.util.Arrays;

import nl.brisabex.android.capi.CategoryLevel;
import nl.brisabex.android.capi.SearchRequestBuilder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SearchParamsTest {

    /** A saved search keeps the URL of its search; opened again, it must ask the same. */
    @Test
    public void searchUrlParsedBackGivesTheSameSearch() {
        SearchParams params = new SearchParams("stads fiets");
        // The outer level hangs under a CategoryLevel made with no arguments, so the category
        // chosen below sits two levels deep.
        CategoryLevel afdeling = new CategoryLevel(new CategoryLevel(), "fietsen-en-brommers", "Fietsen en Brommers");
        params.setCategoryLevel(new CategoryLevel(afdeling, "fietsen-heren", "Fietsen | Heren"));
        params.setPriceRange(100, 1000);
        params.addRefinement("conditie", Arrays.asList("nieuw", "gebruikt"));
        // Both values of levering are chosen, and the assertion below expects the URL to leave
        // that refinement out.
        params.addRefinement("levering", Arrays.asList("0", "1"));
        params.setSortOrder(SearchParams.SortOrder.PRICE_ASCENDING);
        // Only buildUrl is used, with null given to the constructor. The result is appended below
        // to a host and /pub/v3/nl_be, so it is read as the part after the locale.
        String url = new SearchRequestBuilder(null).buildUrl(params);
        // both yes and no is no filter
        assertFalse(url, url.contains("levering"));

        SearchParams parsed = SearchParams.parse(Uri.parse("http://127.0.0.1/pub/v3/nl_be" + url));
        // Comparing the rebuilt URLs checks the category, price range and refinements together.
        assertEquals(url, new SearchRequestBuilder(null).buildUrl(parsed));
        assertEquals("stads fiets", parsed.getSearchTerm());
        assertEquals(SearchParams.SortOrder.PRICE_ASCENDING, parsed.getSortOrder());
    }
}
