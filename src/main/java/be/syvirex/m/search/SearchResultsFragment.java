/*
 * Shows the results of one search session in a RecyclerView that switches between a single-column
 * list and a staggered grid, and saves the chosen layout in app settings. onCreate reads the
 * session id from the arguments and fetches the session. The layout manager, the adapter and a
 * chain of position calculators are then built for the current mode; the calculators place banner
 * ads, a save-search prompt and inline filters among the results. Between onCreateView and
 * onDestroyView the fragment listens on the event bus: it rebuilds the adapter when its session's
 * first page finishes loading, and it requests the next page when scrolling stops on the last
 * item. Clicks reach the hosting activity only if it implements the listener interface, and saving
 * a search sends logged-out users through login before retrying.
 */
package be.syvirex.m.search;

import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.VisibleForTesting;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import be.syvirex.m.R;
import be.syvirex.m.activities.LoginActivity;
import be.syvirex.m.ads.AdSenseUtils;
import be.syvirex.m.controllers.LoginController;
import be.syvirex.m.controllers.MultipageItemsController2;
import be.syvirex.m.core.UiMessagesController;
import be.syvirex.m.core.lists.BaseRecyclerViewFragment;
import be.syvirex.m.core.lists.TwhBaseAdapter;
import be.syvirex.m.core.lists.TwhListItemDecoration;

import nl.brisabex.android.MpApplication;

public class SearchResultsFragment extends BaseRecyclerViewFragment implements SearchResultsAdapter2.SearchResultsClickListener {
    /**
     * newFragment stores the session id under this key, and onCreate reads it back with -1 as the
     * marker for a missing value.
     */
    private final static String ARG_SEARCH_SESSION_ID = "search_session_id";

    /**
     * The id goes into the arguments bundle rather than a field, so a fragment the framework
     * recreates after a restart finds the same session again.
     */
    @NonNull
    static SearchResultsFragment newFragment(int searchSessionId) {
        final SearchResultsFragment fragment = new SearchResultsFragment();
        final Bundle args = new Bundle();

        args.putInt(ARG_SEARCH_SESSION_ID, searchSessionId);
        fragment.setArguments(args);

        return fragment;
    }

    /**
     * User Interface specifications.
     */
    @VisibleForTesting(otherwise = VisibleForTesting.PACKAGE_PRIVATE)
    public enum Ui {
        LIST,
        GRID
    }

    /**
     * The host activity may implement these callbacks. Every forwarding method checks instanceof
     * first, so a host without this interface drops the events silently.
     */
    interface SearchResultsFragmentListener {
        void onRefineSearchClick();

        void onNextPageRequested();

        void onAdClick(int position);

        void onShowMySavedSearchesClick();
    }

    /**
     * Fetched once in onCreate and reused by the scroll listener, by saving and by the error
     * message text.
     */
    protected SearchSession searchSession;
    protected int searchSessionId;

    private WidgetZrp zrpView;

    /**
     * The same instance goes to the grid adapter and to NoGapsGridPositionsCalculator, so both
     * agree on which items take the full row width.
     */
    private SpanPolicy spanPolicy = new GridSpanPolicy();

    /**
     * Constructor has to be public for framework retrieving this fragment.
     */
    public SearchResultsFragment() {
        // The saved id is an ordinal written by switchUi. Reordering the enum constants would
        // change which mode a stored id restores, and an id outside the enum range would throw
        // here.
        int lastUiId = MpApplication.getSettings().getLrpUiId();
        ui = Ui.values()[lastUiId];
    }

    private Ui ui;

    /**
     * Created in onCreateView. decorateItemsView adds it in list mode and removes it in grid mode.
     */
    private RecyclerView.ItemDecoration listItemDecoration;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
            searchSessionId = getArguments().getInt(ARG_SEARCH_SESSION_ID, -1);
        }

        // Only a bundle that lacks the key gives -1. With no arguments at all, the field keeps its
        // default 0 and passes this check.
        if (searchSessionId == -1) {
            throw new IllegalArgumentException("Search session id not found in arguments");
        }

        // Without this, onCreateOptionsMenu and onPrepareOptionsMenu are never called for this
        // fragment.
        setHasOptionsMenu(true);

        final SearchController searchController = MpApplication.getSearchController();
        searchSession = searchController.getSearchSession(searchSessionId);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Paired with unregister in onDestroyView, so the bus handlers that touch itemsView run
        // only while the view exists.
        MpApplication.getEventBus().register(this);

        final View view = super.onCreateView(inflater, container, savedInstanceState);

        itemsView.addOnScrollListener(new EndlessScrollListener());
        listItemDecoration = new TwhListItemDecoration(getActivity());
        // Applies the padding and decoration for the mode restored in the constructor;
        // listItemDecoration must be created before this call.
        decorateItemsView();

        return view;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.search_ui, menu);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);

        // Only the option to switch to the other mode is shown: list mode shows the gallery
        // option, and grid mode shows the list option.
        final MenuItem galleryItem = menu.findItem(R.id.galleryMenuOption);
        galleryItem.setVisible(ui == Ui.LIST);

        final MenuItem listItem = menu.findItem(R.id.listMenuOption);
        listItem.setVisible(ui == Ui.GRID);
    }

    /**
     * Returning true consumes the selection; false lets other handlers, such as the activity's,
     * process unknown items.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean isSearchUiSelected;

        switch (item.getItemId()) {
            case R.id.galleryMenuOption:
                switchUi(Ui.GRID);
                isSearchUiSelected = true;
                break;

            case R.id.listMenuOption:
                switchUi(Ui.LIST);
                isSearchUiSelected = true;
                break;

            case R.id.save_search:
                // The "icon" tag becomes the started_from value, whether it goes to login or
                // straight to saveSearch.
                onSaveSearchClick("icon");
                isSearchUiSelected = true;
                break;

            default:
                isSearchUiSelected = false;
                break;
        }

        return isSearchUiSelected;
    }

    /**
     * ui must be set before newLayoutManager and newAdapter, because both switch on it.
     * Invalidating the menu re-runs onPrepareOptionsMenu so the toggle option flips.
     */
    protected void switchUi(Ui newUi) {
        MpApplication.getCrashlytics().log("Switched to " + newUi.toString());

        ui = newUi;
        MpApplication.getSettings().putLrpUiId(newUi.ordinal());

        itemsView.setLayoutManager(newLayoutManager());
        itemsView.setAdapter(newAdapter());
        decorateItemsView();
        getActivity().supportInvalidateOptionsMenu();
    }

    /**
     * Grid mode puts small padding around the whole list and drops the divider; list mode uses no
     * padding and adds the divider. Turning off clip-to-padding lets items scroll through the
     * padded edge instead of being cut off there.
     */
    private void decorateItemsView() {
        int padding;
        switch (ui) {
            case GRID:
                padding = Math.round(getResources().getDimension(R.dimen.margin_small));
                itemsView.removeItemDecoration(listItemDecoration);
                break;
            case LIST:
            default:
                padding = 0;
                itemsView.addItemDecoration(listItemDecoration);
                break;

        }
        itemsView.setPadding(padding, padding, padding, padding);
        itemsView.setClipToPadding(false);
    }

    @Override
    protected RecyclerView.LayoutManager newLayoutManager() {
        final RecyclerView.LayoutManager manager;
        switch (ui) {
            case GRID:
                final int columnCount = getResources().getInteger(R.integer.search_results_grid_num_columns);
                final StaggeredGridLayoutManager gridLayoutManager = new StaggeredGridLayoutManager(columnCount, StaggeredGridLayoutManager.VERTICAL);
                // With gap handling off, the layout manager never moves items between spans to
                // close gaps on its own.
                gridLayoutManager.setGapStrategy(StaggeredGridLayoutManager.GAP_HANDLING_NONE);
                manager = gridLayoutManager;
                break;

            case LIST:
            default:
                manager = new LinearLayoutManager(getActivity());
                break;
        }

        return manager;
    }

    @Override
    protected TwhBaseAdapter newAdapter() {
        // A fresh calculator is built for each adapter, so it uses the current mode and the remote
        // config values read at this moment.
        final PositionsCalculator positionsCalculator = newPositionsCalculator();

        final SearchResultsAdapter2 adapter;
        switch (ui) {
            case GRID:
                adapter = new SearchResultsGridAdapter2(getActivity(), searchSessionId, positionsCalculator, this, spanPolicy);
                break;

            case LIST:
            default:
                adapter = new SearchResultsAdapter2(getActivity(), searchSessionId, positionsCalculator, this);
                break;
        }

        return adapter;
    }

    @NonNull
    private PositionsCalculator newPositionsCalculator() {
        boolean areAdsEnabled = AdSenseUtils.areBannersOnLrpEnabled(searchSession.searchParams);
        int adSenseForShoppingPosition = MpApplication.getRemoteConfig().adsenseForShoppingPositionOnLrp();
        int adSenseInterval = MpApplication.getRemoteConfig().adsenseIntervalOnLrp();
        int dfpInterval = MpApplication.getRemoteConfig().dfpIntervalOnLrp();
        int saveSearchPosition = MpApplication.getRemoteConfig().saveSearchPositionOnLrp();
        int inlineFilterInterval = MpApplication.getRemoteConfig().inlineFilterIntervalOnLrp();


        // Each calculator takes the one built before it as its last constructor argument. The
        // chain therefore runs banners, then save search, then inline filters, plus a grid wrapper
        // in grid mode.
        PositionsCalculator adsInjector = areAdsEnabled
                ? new BannerInjector(adSenseForShoppingPosition, adSenseInterval, dfpInterval)
                : BannerInjector.EMPTY; // Ads are disabled, use No-Op calculator

        PositionsCalculator saveMySearchInjector = new SaveMySearchInjector(saveSearchPosition, adsInjector);

        PositionsCalculator inlineFilterInjector = new InlineFilterInjector(inlineFilterInterval, saveMySearchInjector);

        final PositionsCalculator finalInjector;
        // The grid wrapper gets the same column count resource and spanPolicy as the layout
        // manager and the grid adapter, so all three agree.
        if (ui == Ui.GRID) {
            final int columnCount = getResources().getInteger(R.integer.search_results_grid_num_columns);
            finalInjector = new NoGapsGridPositionsCalculator(columnCount, spanPolicy, inlineFilterInjector);
        } else {
            finalInjector = inlineFilterInjector;
        }

        return finalInjector;
    }

    /**
     * Events for other search sessions are ignored. For this session, a page view may be reported
     * and the list is always notified.
     */
    public void onEventMainThread(SearchController.InvalidatedEvent event) {
        if (searchSessionId == event.searchSessionId) {
            reportPageViewIfNeeded(event.searchSessionId);

            // A new adapter is made only when the first page has finished loading, such as after a
            // new search; later pages just notify the current adapter. Grid mode also gets a new
            // layout manager, which resets the staggered span layout.
            final boolean shouldUpdateAdapter = event.isFirstPage && !event.isLoading;
            if (shouldUpdateAdapter) {
                itemsView.setAdapter(newAdapter());
                if (ui == Ui.GRID) {
                    itemsView.setLayoutManager(newLayoutManager());
                }
            }

            notifyDataSetChanged();
        }
    }

    /**
     * Reads the session state from the controller rather than the event, and reports only when the
     * state is LOADED and the host is a SearchResultsActivity.
     */
    private void reportPageViewIfNeeded(int searchSessionId) {
        final SearchSession searchSession = MpApplication.getSearchController().getSearchSession(searchSessionId);
        final MultipageItemsController2.State state = searchSession.getState();
        if (state == MultipageItemsController2.State.LOADED) {
            final Activity activity = getActivity();
            if (activity instanceof SearchResultsActivity) {
                ((SearchResultsActivity) getActivity()).reportPageView(searchSession);
            }
        }
    }

    /**
     * Called right after the next page is requested, not after it has loaded.
     */
    private void nextPageLoaded() {
        final FragmentActivity activity = getActivity();
        if (activity instanceof SearchResultsFragmentListener) {
            ((SearchResultsFragmentListener) activity).onNextPageRequested();
        }
    }

    private void onShowSavedSearchesClick() {
        final FragmentActivity activity = getActivity();
        if (activity instanceof SearchResultsFragmentListener) {
            ((SearchResultsFragmentListener) activity).onShowMySavedSearchesClick();
        }
    }

    @Override
    public void onAdClick(int position) {
        final FragmentActivity activity = getActivity();
        if (activity instanceof SearchResultsFragmentListener) {
            ((SearchResultsFragmentListener) activity).onAdClick(position);
        }
    }

    /**
     * A logged-out user is sent to login with reason and started_from extras.
     * onEvent(LoggedInEvent) reads these back and repeats this call once login succeeds.
     */
    @Override
    public void onSaveSearchClick(String startedFrom) {
        if (MpApplication.getInstance().getLoggedInUser() == null) {
            final Bundle intentData = new Bundle();
            intentData.putString("reason", "save_search");
            intentData.putString("started_from", startedFrom);
            LoginActivity.start(getActivity(), intentData);
            return;
        }

        MpApplication.getMySavedSearchesController().saveSearch(searchSession.searchParams, startedFrom);
    }

    @Override
    public void onRefineSearchClick() {
        final FragmentActivity activity = getActivity();
        if (activity instanceof SearchResultsFragmentListener) {
            ((SearchResultsFragmentListener) activity).onRefineSearchClick();
        }
    }

    private class EndlessScrollListener extends RecyclerView.OnScrollListener {
        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            // The check runs only when scrolling settles, so a fling triggers at most one request.
            // For example, with 20 items and the last visible position at 19, the next page loads
            // if the session has one.
            if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                final RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
                if (null != layoutManager) {
                    final int lastVisibleItemPosition = getLastVisiblePosition(layoutManager);
                    if (lastVisibleItemPosition == layoutManager.getItemCount() - 1 &&
                            searchSession.hasNextPage()) {
                        searchSession.loadNextPageAndNotify();
                        nextPageLoaded();
                    }
                }
            }
        }

        private int getLastVisiblePosition(RecyclerView.LayoutManager layoutManager) {
            final int lastVisibleItemPosition;
            if (layoutManager instanceof LinearLayoutManager) {
                lastVisibleItemPosition = ((LinearLayoutManager) layoutManager).findLastVisibleItemPosition();
            } else if (layoutManager instanceof StaggeredGridLayoutManager) {
                // A staggered grid reports one last-visible position per column, for example [18,
                // 19] for two columns, and the largest is used. Passing null lets the manager
                // allocate the array.
                final int[] lastPositions = ((StaggeredGridLayoutManager) layoutManager).findLastVisibleItemPositions(null);
                lastVisibleItemPosition = max(lastPositions);
            } else {
                lastVisibleItemPosition = RecyclerView.NO_POSITION;
            }

            return lastVisibleItemPosition;
        }

        private int max(int[] numbers) {
            // An empty array returns MIN_VALUE, which can never equal itemCount - 1, so no page is
            // requested.
            int max = Integer.MIN_VALUE;
            for (int number : numbers) {
                if (max < number) {
                    max = number;
                }
            }
            return max;
        }
    }

    @SuppressWarnings("unused")
    public void onEvent(LoginController.LoggedInEvent event) {
        // Only logins started from onSaveSearchClick carry this reason, so other logins leave the
        // search unsaved.
        if ("save_search".equals(event.getStringExtra("reason"))) {
            onSaveSearchClick(event.getStringExtra("started_from"));
        }
    }

    @Override
    protected void putUiIntoEmptyState() {
        super.putUiIntoEmptyState();

        // The empty state hides the plain text view and shows the zero-results widget instead. The
        // widget is created once, inserted at index 0 so it sits beneath the other children, and
        // asked to load ads on every call.
        emptyView.setVisibility(View.GONE);

        if (zrpView == null) {
            zrpView = new WidgetZrp(getActivity());
            zrpView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            rootView.addView(zrpView, 0);
            zrpView.setListener(this);
        }

        zrpView.loadAds(searchSession);
    }

    @Override
    protected void putUiIntoContentState() {
        super.putUiIntoContentState();

        // Dropping the reference makes the next empty state create and insert a new widget.
        if (zrpView != null) {
            rootView.removeView(zrpView);
            zrpView = null;
        }
    }

    @Override
    protected void putUiIntoErrorState(int userFriendlyErrorMessage) {
        super.putUiIntoErrorState(userFriendlyErrorMessage);
        // This message names the city that could not be found.
        if (userFriendlyErrorMessage == R.string.cannot_get_geo_coordinates) {
            // This message takes the searched city's description as its format argument.
            emptyView.setText(getString(userFriendlyErrorMessage, searchSession.searchParams.getCity().getDescription()));
        }

        // Unlike the empty state, the error state keeps the text view visible and removes the
        // zero-results widget.
        emptyView.setVisibility(View.VISIBLE);

        if (zrpView != null) {
            rootView.removeView(zrpView);
            zrpView = null;
        }
    }

    @Override
    protected SearchSession getItemsController() {
        return searchSession;
    }

    @Override
    protected int getUserFriendlyEmptyMessage() {
        return R.string.searchResultsNothingFound;
    }

    @Override
    public void onDestroyView() {
        // Unregistering before super stops bus handlers from touching itemsView while the view is
        // being torn down.
        MpApplication.getEventBus().unregister(this);
        super.onDestroyView();
    }

    Ui getUi() {
        return ui;
    }

    @SuppressWarnings("unused")
    public void onEvent(UiMessagesController.ShowSnackbarEvent event) {
        // Add a button that opens the saved searches to the save search snackbar
        UiMessagesController.SnackbarInfo snackbarInfo = event.snackbarInfo;
        // Only the "search saved" snackbar gets an extra button that opens saved searches; every
        // other snackbar is shown unchanged. addAction returns a new info object, which replaces
        // the local one.
        if (event.snackbarInfo.text == R.string.message_search_saved) {
            snackbarInfo = snackbarInfo.addAction(R.string.message_search_saved_button, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onShowSavedSearchesClick();
                }
            });
        }

        MpApplication.getUiMessagesController().showSnackbar(itemsView, snackbarInfo);
    }
}
