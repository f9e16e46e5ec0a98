package be.syvirex.m.activities;

import android.content.Intent;
import android.os.Bundle;

import be.syvirex.m.R;
import be.syvirex.m.search.SearchParams;
import be.syvirex.m.search.SearchResultsActivity;
import be.syvirex.m.search.SearchSession;

import nl.brisabex.android.capi.CategoryLevel;

/**
 * Browses the category tree with the refine-by-arc picker and opens the results of the picked
 * category. OK opens the results of the level shown.
 */
public class CategoriesActivity extends RefineSearchByArcActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The picker browses from a copy of this session's params. The empty session gives fresh
        // default params without a search or a session of its own.
        getIntent().putExtra(EXTRA_SEARCH_SESSION_ID, SearchSession.EMPTY_SESSION_ID);
        super.onCreate(savedInstanceState);
    }

    @Override
    protected String getActivityTitle() {
        return getString(R.string.quick_link_2);
    }

    @Override
    protected boolean isReplaceUpNavigation() {
        return true;
    }

    /**
     * The screen stays open, so back from the results returns to the same level.
     */
    @Override
    public void onArcSelected(CategoryLevel newArcNode, int searchSessionId) {
        SearchParams searchParams = new SearchParams();
        searchParams.setCategoryLevel(newArcNode);
        Intent searchResults = new Intent(this, SearchResultsActivity.class);
        searchResults.putExtra(SearchResultsActivity.EXTRA_SEARCH_PARAMS, searchParams);
        startActivity(searchResults);
    }
}
