package be.syvirex.m.search;

import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.FrameLayout;

import be.syvirex.m.R;
import be.syvirex.m.RemoteConfig;
import be.syvirex.m.activities.ActivityInfo;
import be.syvirex.m.activities.SearchResultVipActivity;
import be.syvirex.m.activities.ShBaseDrawerActivity;
import be.syvirex.m.ads.AdSenseUtils;
import be.syvirex.m.ads.LrpBannerRequest;
import be.syvirex.m.controllers.MultipageItemsController2;
import be.syvirex.m.fragments.RefineSearchFragment;
import be.syvirex.m.fragments.dialogs.SelectLocationForSortingDialogFragment;
import be.syvirex.m.tracking.CustomDimensionInfo;
import be.syvirex.m.tracking.RefinementsUsage;
import be.syvirex.m.util.IcasAnalytics;
import be.syvirex.m.widget.BannerPanel;

import nl.brisabex.android.MpApplication;

import org.jetbrains.annotations.NotNull;

/**
 * The results list (LRP). It owns one search session, shown by SearchResultsFragment, and offers
 * sorting and the refine menu, a right-hand drawer holding RefineSearchFragment. It is also the
 * searchable activity: ACTION_SEARCH starts a search for the query, and the "delete all" row of
 * the search-term suggestions arrives as ACTION_DELETE.
 */
public class SearchResultsActivity extends ShBaseDrawerActivity implements
        SearchResultsFragment.SearchResultsFragmentListener,
        RefineSearchFragment.RefineSearchFragmentHost {

    public static final String GA_SCREEN_NAME = "ResultsSearch";

    public static final String EXTRA_SEARCH_PARAMS = "search_params";
    public static final String EXTRA_SEARCH_SESSION_ID = "search_session_id";
    public static final String EXTRA_WEBSEARCH_URL = "websearch_url";
    public static final String EXTRA_FROM_HOMEPAGE_WITH_ZERO_RESULT = "from_homepage_with_zero_result";
    public static final String EXTRA_IS_SAVED_SEARCH_SCREEN = "is_saved_search_screen";

    /**
     * Menu items of R.menu.search_results, indexed by SearchParams.SortOrder ordinal.
     */
    private static final int[] SORT_MENU_ITEM_IDS = {
            R.id.sort_price_asc, R.id.sort_price_desc, R.id.sort_date_desc, R.id.sort_distance_asc};

    private int searchSessionId = SearchSession.ID_NOT_SET;

    private BannerPanel bannerPanel;

    public static Intent forUser(Context context, int userId, String userName) {
        Intent intent = new Intent(context, SearchResultsActivity.class);
        intent.putExtra(EXTRA_SEARCH_PARAMS, SearchParams.forUser(userId, userName));
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.search_results);
        bannerPanel = (BannerPanel) findViewById(R.id.banner_layout);

        if (Intent.ACTION_DELETE.equals(getIntent().getAction())) {
            // The "delete all" row of the search-term suggestions.
            MpApplication.getStorage().searchTerms().deleteAll();
            finish();
            return;
        }

        // The refine menu is a right drawer, locked closed until the user asks for it.
        FrameLayout refineMenu = new FrameLayout(this);
        refineMenu.setId(R.id.refine_search_menu);
        refineMenu.setBackgroundResource(android.R.color.white);
        DrawerLayout.LayoutParams params = new DrawerLayout.LayoutParams(DrawerLayout.LayoutParams.MATCH_PARENT, DrawerLayout.LayoutParams.MATCH_PARENT);
        params.gravity = Gravity.RIGHT;
        drawerLayout.addView(refineMenu, params);
        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, Gravity.RIGHT);

        if (savedInstanceState != null) {
            searchSessionId = savedInstanceState.getInt(EXTRA_SEARCH_SESSION_ID, SearchSession.ID_NOT_SET);
        }
        // A session lost with the process is started again from the intent.
        if (!MpApplication.getSearchController().searchSessionExists(searchSessionId)) {
            searchSessionId = startSearchSession(getIntent());
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.fragment_container, SearchResultsFragment.newFragment(searchSessionId))
                    .commit();
        }

        MpApplication.getEventBus().register(this);
        loadBottomBanner();
    }

    /**
     * Returns the id of the session to show: an existing one passed by id, or a new search for the
     * web search URL, the search query or the search params of the intent.
     */
    private int startSearchSession(Intent intent) {
        final SearchController searchController = MpApplication.getSearchController();

        int existingSessionId = intent.getIntExtra(EXTRA_SEARCH_SESSION_ID, SearchSession.ID_NOT_SET);
        if (searchController.searchSessionExists(existingSessionId)) {
            return existingSessionId;
        }

        String websearchUrl = intent.getStringExtra(EXTRA_WEBSEARCH_URL);
        if (websearchUrl != null) {
            return searchController.startWebsearch(websearchUrl);
        }

        SearchParams searchParams;
        if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
            // A typed query comes as QUERY, a picked suggestion as its extra data.
            String query = intent.getStringExtra(SearchManager.QUERY);
            searchParams = new SearchParams(query != null ? query : intent.getStringExtra(SearchManager.EXTRA_DATA_KEY));
        } else {
            searchParams = intent.getParcelableExtra(EXTRA_SEARCH_PARAMS);
        }
        if (searchParams == null) {
            searchParams = new SearchParams();
        }
        // The home page search found nothing, so its filters are dropped here; the term and
        // category stay.
        if (intent.getBooleanExtra(EXTRA_FROM_HOMEPAGE_WITH_ZERO_RESULT, false)) {
            searchParams.reset();
        }
        return searchController.startNewSearch(searchParams);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        updateTitle();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(EXTRA_SEARCH_SESSION_ID, searchSessionId);
    }

    @NotNull
    private SearchSession getSearchSession() {
        return MpApplication.getSearchController().getSearchSession(searchSessionId);
    }

    @Override
    protected String getActivityTitle() {
        String title = getSearchSession().searchParams.getDescription().getTitle();
        return title != null ? title : getString(R.string.all_ads);
    }

    private void updateTitle() {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(getActivityTitle());
            actionBar.setSubtitle(getSearchSession().searchParams.getDescription().getSubtitle());
        }
    }

    /**
     * A web search gets its params from the server, and the location dialog may switch to
     * distance sort: the title and the sort menu follow.
     */
    @SuppressWarnings("unused")
    public void onEventMainThread(SearchParams.InvalidatedEvent event) {
        if (event.searchSessionId == searchSessionId) {
            updateTitle();
            supportInvalidateOptionsMenu();
        }
    }

    @Override
    @NotNull
    protected String getGaScreenName() {
        return GA_SCREEN_NAME;
    }

    /**
     * On start the view is reported only for a loaded session. While the first page loads,
     * SearchResultsFragment reports it once the session is LOADED.
     */
    @Override
    protected void reportPageView() {
        SearchSession searchSession = getSearchSession();
        if (searchSession.getState() == MultipageItemsController2.State.LOADED) {
            reportPageView(searchSession);
        }
    }

    public void reportPageView(SearchSession searchSession) {
        SearchParams searchParams = searchSession.searchParams;
        reportPageView(RefinementsUsage.build(searchParams),
                CustomDimensionInfo.sortOrder(searchParams.getSortOrder()),
                CustomDimensionInfo.searchTotalResults(searchSession.getCount()),
                CustomDimensionInfo.pageNumber(searchParams));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.search_results, menu);
        super.onCreateOptionsMenu(menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        menu.findItem(SORT_MENU_ITEM_IDS[getSearchSession().searchParams.getSortOrder().ordinal()]).setChecked(true);
        // A saved search needs no saving again.
        MenuItem saveSearchItem = menu.findItem(R.id.save_search);
        if (saveSearchItem != null && getIntent().getBooleanExtra(EXTRA_IS_SAVED_SEARCH_SCREEN, false)) {
            saveSearchItem.setVisible(false);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.refine) {
            onRefineSearchClick();
            return true;
        }
        for (SearchParams.SortOrder sortOrder : SearchParams.SortOrder.values()) {
            if (item.getItemId() == SORT_MENU_ITEM_IDS[sortOrder.ordinal()]) {
                onSortOrderSelected(sortOrder);
                return true;
            }
        }
        return super.onOptionsItemSelected(item);
    }

    private void onSortOrderSelected(SearchParams.SortOrder sortOrder) {
        if (sortOrder == SearchParams.SortOrder.DISTANCE_ASCENDING) {
            // Distance needs a location first. The dialog applies the order once one is chosen.
            SelectLocationForSortingDialogFragment
                    .newInstance(searchSessionId, getSearchSession().searchParams, sortOrder)
                    .show(getSupportFragmentManager(), SelectLocationForSortingDialogFragment.TRANSACTION_TAG);
        } else {
            MpApplication.getSearchController().sortOrderSelected(searchSessionId, sortOrder);
            supportInvalidateOptionsMenu();
        }
    }

    // ==================== SearchResultsFragmentListener ====================

    /**
     * The refine fragment is kept between openings, so it goes on editing the same duplicate
     * session until its results are shown.
     */
    @Override
    public void onRefineSearchClick() {
        if (getSupportFragmentManager().findFragmentById(R.id.refine_search_menu) == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.refine_search_menu, RefineSearchFragment.withSearchSessionId(searchSessionId))
                    .commit();
        }
        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED, Gravity.RIGHT);
        drawerLayout.openDrawer(Gravity.RIGHT);
    }

    @Override
    public void onNextPageRequested() {
        loadBottomBanner();
    }

    @Override
    public void onAdClick(int position) {
        Intent intent = new Intent(this, SearchResultVipActivity.class);
        intent.putExtra(SearchResultVipActivity.EXTRA_SEARCH_SESSION_ID, searchSessionId);
        intent.putExtra(SearchResultVipActivity.EXTRA_AD_INDEX, position);
        SearchResultsFragment fragment = (SearchResultsFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        IcasAnalytics.addParamsFromLrp(intent, getSearchSession(), fragment.getUi());
        startActivity(intent);
    }

    @Override
    public void onShowMySavedSearchesClick() {
        startActivity(ActivityInfo.mySavedSearches().buildIntent(this));
    }

    // ==================== RefineSearchFragmentHost ====================

    /**
     * The refined duplicate becomes the shown session and the old one is removed. The refine
     * fragment goes too, so the next refine starts from the new session.
     */
    @Override
    public void showRefinedResults(int refinedSearchSessionId) {
        final int oldSearchSessionId = searchSessionId;
        searchSessionId = refinedSearchSessionId;
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.fragment_container, SearchResultsFragment.newFragment(searchSessionId))
                .remove(getSupportFragmentManager().findFragmentById(R.id.refine_search_menu))
                .commitNow();
        MpApplication.getSearchController().removeSearchSession(oldSearchSessionId);

        closeRefineSearchMenu();
        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, Gravity.RIGHT);
        updateTitle();
        supportInvalidateOptionsMenu();
        reportPageView();
        loadBottomBanner();
    }

    @Override
    public void closeRefineSearchMenu() {
        drawerLayout.closeDrawer(Gravity.RIGHT);
    }

    // ==================== Bottom banner ====================

    private void loadBottomBanner() {
        SearchParams searchParams = getSearchSession().searchParams;
        if (MpApplication.getRemoteConfig().getBoolean(RemoteConfig.KEY_BANNER_POSITION_LRP_BOTTOM_ENABLED)
                && AdSenseUtils.areBannersOnLrpEnabled(searchParams)) {
            bannerPanel.refresh(new LrpBannerRequest("lrp-bottom", searchParams), findViewById(R.id.fragment_container));
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        bannerPanel.resume();
    }

    @Override
    protected void onPause() {
        bannerPanel.pause();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        bannerPanel.destroy();
        // Unregistering an activity that finished in onCreate (ACTION_DELETE) is harmless.
        MpApplication.getEventBus().unregister(this);
        // On rotation the session stays for the recreated activity.
        if (isFinishing() && searchSessionId != SearchSession.ID_NOT_SET) {
            MpApplication.getSearchController().removeSearchSession(searchSessionId);
        }
        super.onDestroy();
    }
}
