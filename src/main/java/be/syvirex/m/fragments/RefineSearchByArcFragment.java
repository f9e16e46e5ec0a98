/*
 * Lets the user pick a category level (afdeling, then rubriek, then categorie) to refine an
 * existing search, without changing that search's session. The first callApi asks the
 * activity-owned SearchResultController to start a temporary search session built from the
 * original session's params. The controller fills its ArcNode list from that session's histograms
 * when the session reports it has finished loading. Clicking a node above the deepest level pushes
 * it into the temporary session and redraws the breadcrumbs by hand. Clicking a CATEGORIE node
 * ends the selection and passes it, with the original session id, to the host's listener.
 */
package be.syvirex.m.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import be.syvirex.m.Logger;
import be.syvirex.m.R;
import be.syvirex.m.activities.RefineSearchByArcActivity;
import be.syvirex.m.api.model.SearchResponse;
import be.syvirex.m.controllers.MultipageItemsController;
import be.syvirex.m.fragments.syi.SyiSelectArcFragment;
import be.syvirex.m.search.SearchController;
import be.syvirex.m.search.SearchParams;
import be.syvirex.m.search.SearchSession;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;

import nl.brisabex.android.MpApplication;
import nl.brisabex.android.capi.ArcNode;
import nl.brisabex.android.capi.CategoryLevel;

public class RefineSearchByArcFragment extends SyiSelectArcFragment {
    public static final String EXTRA_SEARCH_SESSION_ID = "search_session_id";
    public static final String EXTRA_CARS_SEARCH = "cars_search";
    private static final String TEMP_SEARCH_SESSION_ID = "temp_search_session_id";

    private OnArcSelectedListener listener;
    private ItemsControllerHolder itemsControllerHolder;
    /**
     * -1 means "not given"; onCreate throws if the arguments leave it at -1.
     */
    private int originalSearchSessionId = -1;
    private boolean carsSearch = false;
    /**
     * Stays -1 until callApi starts the temporary search. After that callApi starts no other
     * search, and getCurrentCategoryLevel reads this session instead of the original. It is kept
     * across recreation through onSaveInstanceState.
     */
    private int tempSearchSessionId = -1;

    public static RefineSearchByArcFragment withSearchSessionId(int searchSessionId, boolean carsSearch) {
        RefineSearchByArcFragment fragment = new RefineSearchByArcFragment();

        Bundle args = new Bundle();
        args.putInt(EXTRA_SEARCH_SESSION_ID, searchSessionId);
        args.putBoolean(EXTRA_CARS_SEARCH, carsSearch);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
            originalSearchSessionId = getArguments().getInt(EXTRA_SEARCH_SESSION_ID, -1);
            carsSearch = getArguments().getBoolean(EXTRA_CARS_SEARCH, false);
        }

        if (originalSearchSessionId == -1) {
            throw new IllegalArgumentException("Search session id not found in arguments");
        }

        // Restoring the id lets a recreated fragment keep its temporary search, because callApi
        // then skips starting another one.
        if (savedInstanceState != null) {
            tempSearchSessionId = savedInstanceState.getInt(TEMP_SEARCH_SESSION_ID, -1);
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // The listener is optional; without it, a final CATEGORIE selection is dropped in
        // onArcSelected.
        if (activity instanceof OnArcSelectedListener) {
            listener = (OnArcSelectedListener) activity;
        }

        // The holder is required, since getItemsController and callApi dereference
        // itemsControllerHolder with no null check.
        if (!(activity instanceof ItemsControllerHolder)) {
            throw new IllegalArgumentException(
                    "Activity " + RefineSearchByArcActivity.class.getName() +
                            " must implement " + ItemsControllerHolder.class.getName());
        }
        itemsControllerHolder = (ItemsControllerHolder) activity;
    }

    @Override
    public void onDetach() {
        // Both activity references are cleared so the fragment keeps no hold on the detached
        // activity.
        listener = null;
        itemsControllerHolder = null;
        super.onDetach();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View superView = super.onCreateView(inflater, container, savedInstanceState);
        // The superclass's suggestion UI is hidden because the suggestion hooks below do nothing
        // here.
        superView.findViewById(R.id.arc_suggestions_layout).setVisibility(View.GONE);
        superView.findViewById(R.id.arc_suggestions_title).setVisibility(View.GONE);

        // For car searches the afdeling crumb is frozen; the same flag is also passed, inverted,
        // as the third argument of categorySelected.
        breadCrumbsView.setFreezeAfdeling(carsSearch);
        // The breadcrumbs are drawn directly here because addBreadCrumbsObserver registers
        // nothing.
        updateBreadCrumbsView();

        return superView;
    }

    @Override
    protected int getBlockTitleForManualSelection() {
        // The title prompts for the level below the current one: ROOT or no level asks for an
        // afdeling, AFDELING for a rubriek, and anything deeper for a category.
        CategoryLevel categoryLevel = getCurrentCategoryLevel();
        if (categoryLevel == null) {
            return R.string.browseChooseAfdeling;
        }
        switch (categoryLevel.getLevel()) {
            case ROOT:
                return R.string.browseChooseAfdeling;
            case AFDELING:
                return R.string.browseChooseRubriek;
            case RUBRIEK:
                // no break
            case CATEGORIE:
                // no break
            default:
                return R.string.browseChooseCategory;
        }
    }

    @Override
    protected void putUiToEmptyState() {
        super.putUiToEmptyState();
        // The second no-items line is hidden in both the empty and the error state, since its text
        // is only a placeholder.
        noItemsLine2View.setVisibility(View.GONE);
    }

    @Override
    protected void putUiToErrorState(int errorMessageId) {
        super.putUiToErrorState(errorMessageId);
        noItemsLine2View.setVisibility(View.GONE);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(TEMP_SEARCH_SESSION_ID, tempSearchSessionId);
    }

    @Override
    protected int getNoItemsLine2Text() {
        return R.string.placeholder;
    }

    @Override
    protected MultipageItemsController<ArcNode> getItemsController() {
        // The list belongs to the host activity's controller, not to this fragment.
        return itemsControllerHolder.getItemsController();
    }

    @Override
    protected void addBreadCrumbsObserver() {
        // Breadcrumbs are using MpApplication.getSearchController() to fetch the level
        // Currently, our category selection is using a temp search session
        // So, we have to update manually instead of watching changes to the search session
        // Therefor this function does nothing
    }

    @Override
    protected void deleteBreadCrumbsObserver() {
        // Breadcrumbs are using MpApplication.getSearchController() in stead of a listener
    }

    /**
     * Fills the crumbs by walking up parent levels from the current level. At CATEGORIE, the
     * grandparent's name goes to afdeling, the parent's to rubriek and its own to category. A null
     * level or ROOT hides both breadcrumb views; the guard makes the ROOT case inside the switch
     * unreachable.
     */
    private void updateBreadCrumbsView() {
        CategoryLevel categoryLevel = getCurrentCategoryLevel();
        if (categoryLevel != null && categoryLevel.getLevel() != CategoryLevel.Level.ROOT) {
            switch (categoryLevel.getLevel()) {
                case AFDELING:
                    breadCrumbsView.setAfdeling(categoryLevel.getDisplayName());
                    breadCrumbsView.setRubriek("");
                    breadCrumbsView.setCategory("");
                    break;
                case RUBRIEK:
                    breadCrumbsView.setAfdeling(categoryLevel.getParentLevel().getDisplayName());
                    breadCrumbsView.setRubriek(categoryLevel.getDisplayName());
                    breadCrumbsView.setCategory("");
                    break;
                case CATEGORIE:
                    breadCrumbsView.setAfdeling(categoryLevel.getParentLevel().getParentLevel().getDisplayName());
                    breadCrumbsView.setRubriek(categoryLevel.getParentLevel().getDisplayName());
                    breadCrumbsView.setCategory(categoryLevel.getDisplayName());
                    break;
                case ROOT:
                    // no break
                default:
                    throw new IllegalArgumentException("Unknown categorie level " + categoryLevel.getLevel());
            }
            breadCrumbsView.setVisibility(View.VISIBLE);
            breadCrumbsTileView.setVisibility(View.VISIBLE);
        } else {
            breadCrumbsView.setVisibility(View.GONE);
            breadCrumbsTileView.setVisibility(View.GONE);
        }
    }

    private CategoryLevel getCurrentCategoryLevel() {
        // Once the temporary session exists it takes precedence; before callApi the level comes
        // from the original session.
        int searchSessionid = tempSearchSessionId == -1 ? originalSearchSessionId : tempSearchSessionId;
        return MpApplication.getSearchController()
                .getSearchSession(searchSessionid)
                .searchParams
                .getCategoryLevel();
    }

    @Override
    protected void onSuggestionTextChanged(String query) {
        // SYI call. Not used here
    }

    @Override
    protected String getSuggestionQuery() {
        // SYI call. Not used here
        return "";
    }

    @Override
    protected void callApi() {
        // Starts the temporary search only once. While that search is loading, the controller's
        // startNewSearch returns the same id.
        if (tempSearchSessionId == -1) {
            tempSearchSessionId = itemsControllerHolder.getItemsController().startNewSearch();
        } else {
            Logger.w("TWH", "Ignoring callApi(), tempSearchSessionId = " + tempSearchSessionId);
        }
    }

    @Override
    public void onItemClick(int position) {
        // Clicks are ignored until the temporary search exists.
        if (tempSearchSessionId != -1) {
            ArcNode selectedArcNode = getItemsController().getItem(position);
            SearchSession searchSession = MpApplication.getSearchController().getSearchSession(tempSearchSessionId);
            // The clicked node becomes a child of the temporary session's current level.
            CategoryLevel newCategory = new CategoryLevel(searchSession.searchParams.getCategoryLevel(), selectedArcNode);

            // CATEGORIE is the deepest level, so it ends the selection. Any shallower node is
            // written into the temporary session, and the crumbs and list are reset for the next
            // level.
            if (newCategory.getLevel() == CategoryLevel.Level.CATEGORIE) {
                onArcSelected(newCategory);
            } else {
                MpApplication.getSearchController().categorySelected(newCategory, tempSearchSessionId, !carsSearch);
                updateBreadCrumbsView();
                getItemsController().setItems(null);
            }
        }
    }

    private void onArcSelected(CategoryLevel category) {
        if (listener != null) {
            // The original session id goes back to the host, so the choice can be applied there
            // instead of to the temporary session.
            listener.onArcSelected(category, originalSearchSessionId);
        }
    }

    @Override
    public void onAfdelingClick() {
        // Tapping a crumb steps back to the level above it: afdeling to ROOT, rubriek to AFDELING,
        // category to RUBRIEK. The UI only changes when clearAllLevelsUpTo finds that level.
        if (clearAllLevelsUpTo(CategoryLevel.Level.ROOT)) {
            updateBreadCrumbsView();
            getItemsController().setItems(null);
        }
    }

    @Override
    public void onRubriekClick() {
        if (clearAllLevelsUpTo(CategoryLevel.Level.AFDELING)) {
            updateBreadCrumbsView();
            getItemsController().setItems(null);
        }
    }

    @Override
    public void onCategoryClick() {
        if (clearAllLevelsUpTo(CategoryLevel.Level.RUBRIEK)) {
            updateBreadCrumbsView();
            getItemsController().setItems(null);
        }
    }

    /**
     * Returns false when there is no temporary session, or when no level at or above the current
     * one matches the goal. For example, from AFDELING a RUBRIEK goal is never met, so nothing
     * changes.
     */
    private boolean clearAllLevelsUpTo(CategoryLevel.Level goalCategoryLevel) {
        if (tempSearchSessionId != -1) {
            SearchSession searchSession = MpApplication.getSearchController().getSearchSession(tempSearchSessionId);
            CategoryLevel currentLevel = searchSession.searchParams.getCategoryLevel();
            CategoryLevel goalLevel = getLevel(currentLevel, goalCategoryLevel);
            if (goalLevel != null) {
                MpApplication.getSearchController().categorySelected(goalLevel, tempSearchSessionId, !carsSearch);
                return true;
            }
        }
        return false;
    }

    /**
     * Walks getParentLevel recursively, returning the first level equal to goalLevel, or null once
     * a null level is reached.
     */
    private CategoryLevel getLevel(CategoryLevel categoryLevel, CategoryLevel.Level goalLevel) {
        if (categoryLevel == null) {
            return null;
        } else if (categoryLevel.getLevel() == goalLevel) {
            return categoryLevel;
        } else {
            return getLevel(categoryLevel.getParentLevel(), goalLevel);
        }
    }

    /**
     * Handles the event type that SearchResultController builds in newInvalidatedEvent by
     * redrawing the list.
     */
    public void onEvent(SearchResultController.InvalidatedEvent event) {
        notifyDataSetChanged();
    }

    @Override
    protected void updateBlockTitles() {
        // The list title follows the current level through getBlockTitleForManualSelection.
        listTitleView.setText(getBlockTitleForManualSelection());
    }

    public static interface ItemsControllerHolder {
        SearchResultController getItemsController();
    }

    /**
     * Runs the temporary search and turns its response into a sorted ArcNode list. isLoading stays
     * true from startNewSearch until the matching finished event arrives.
     */
    public static class SearchResultController extends MultipageItemsController<ArcNode> {
        private final int originalSearchSessionId;
        private int tempSearchSessionId;

        public static SearchResultController forSearchSession(int originalSearchSessionId) {
            SearchSession searchSession = MpApplication.getSearchController().getSearchSession(originalSearchSessionId);
            String searchQuery = searchSession.searchParams.getSearchTerm();
            // With an empty search term nodes are sorted alphabetically; with a term they are
            // sorted by count.
            Comparator<ArcNode> comparator = TextUtils.isEmpty(searchQuery) ? ArcNode.ALPHABETICAL_COMPARATOR : ArcNode.COUNT_COMPARATOR;
            return new SearchResultController(originalSearchSessionId, comparator);
        }

        private SearchResultController(int originalSearchSessionId, Comparator<ArcNode> comparator) {
            super(comparator);
            this.originalSearchSessionId = originalSearchSessionId;
        }

        public int startNewSearch() {
            // While a search is in flight, the existing temporary id is returned instead of
            // starting a second search.
            if (isLoading) {
                return tempSearchSessionId;
            }

            SearchParams originalParams = MpApplication.getSearchController().getSearchSession(originalSearchSessionId).searchParams;
            SearchParams newSearchParams = originalParams.getCopy();

            CategoryLevel categoryLevel = newSearchParams.getCategoryLevel();
            if (categoryLevel != null && categoryLevel.getLevel() == CategoryLevel.Level.CATEGORIE) {
                // If you want to start a new search, after selecting a category,
                // we will return to the rubriek level instead of categorie level
                newSearchParams.setCategoryLevel(categoryLevel.getParentLevel());
            }

            tempSearchSessionId = MpApplication.getSearchController().startNewSearch(newSearchParams);
            // Cleared in onEvent once this session reports it is no longer loading.
            isLoading = true;
            return tempSearchSessionId;
        }

        @Override
        public Object newInvalidatedEvent() {
            return new InvalidatedEvent();
        }

        public void onEvent(SearchController.InvalidatedEvent event) {
            // Events for other sessions and intermediate loading events are ignored.
            if (tempSearchSessionId == event.searchSessionId && !event.isLoading) {
                isLoading = false;
                SearchSession searchSession = MpApplication.getSearchController().getSearchSession(tempSearchSessionId);
                final int errorMessageId = searchSession.getUserFriendlyErrorMessage();
                // -1 means no error: the histograms become the items, or null when there are none.
                if (errorMessageId == -1) {
                    errorMessage = -1;
                    ArcNode[] histograms = getHistograms();
                    setItems(histograms == null ? null : Arrays.asList(histograms));
                } else {
                    errorMessage = errorMessageId;
                    // On error the message id is stored and the list is set to an empty list, not
                    // null.
                    setItems(new ArrayList<ArcNode>(1));
                }
            }
        }

        /**
         * Takes the deepest level present in the first afdeling only. If its first rubriek has
         * categorieen, those are returned; otherwise the rubrieken are returned if present,
         * otherwise the afdeling array itself. It returns null when there are no afdelingen.
         */
        private ArcNode[] getHistograms() {
            ArcNode[] histograms = null;
            SearchResponse.ResultsInAfdeling[] resultsInAfdeling = MpApplication.getSearchController()
                    .getSearchSession(tempSearchSessionId)
                    .resultsInAfdelings;
            if (resultsInAfdeling != null && resultsInAfdeling.length != 0) {
                histograms = resultsInAfdeling;
                boolean rubriekenWithCategories = resultsInAfdeling[0].rubrieken != null && resultsInAfdeling[0].rubrieken.length > 0 &&
                        resultsInAfdeling[0].rubrieken[0].categorieen != null;
                if (rubriekenWithCategories) {
                    histograms = resultsInAfdeling[0].rubrieken[0].categorieen;
                } else {
                    boolean rubriekenWithoutCategories = resultsInAfdeling[0].rubrieken != null;
                    if (rubriekenWithoutCategories) {
                        histograms = resultsInAfdeling[0].rubrieken;
                    }
                }
            }
            return histograms;
        }

        public class InvalidatedEvent {
        }
    }

    /**
     * Exposes the temporary search id to the host; it is -1 until callApi runs.
     */
    public int getTempSearchSessionId() {
        return tempSearchSessionId;
    }

    public static interface OnArcSelectedListener {
        void onArcSelected(CategoryLevel arcNode, int originalSearchSessionId);
    }
}
