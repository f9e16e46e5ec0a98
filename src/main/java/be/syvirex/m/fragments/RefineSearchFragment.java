/*
 * Refines a search on a duplicate of the original session, so changes to category, price,
 * countries and languages only affect the copy. The forward button hands the duplicate's id to the
 * host. When the duplicate's session or params are invalidated, the refine views are rebuilt in
 * one container. The button shows a spinner while loading, and an error shows a toast and copies
 * the original session's results back. Event bus registration spans onCreateView to onDestroyView,
 * and category drill-down goes to RefineSearchByArcActivity and returns through onActivityResult.
 */
package be.syvirex.m.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import be.syvirex.m.R;
import be.syvirex.m.activities.RefineSearchByArcActivity;
import be.syvirex.m.activities.ShBaseActivity;
import be.syvirex.m.controllers.MultipageItemsController2;
import be.syvirex.m.search.SearchController;
import be.syvirex.m.search.SearchParams;
import be.syvirex.m.search.SearchSession;
import be.syvirex.m.widget.ButtonBarWidget;

import java.util.ArrayList;
import java.util.List;

import nl.brisabex.android.MpApplication;
import nl.brisabex.android.capi.CategoryLevel;
import nl.brisabex.android.datamodel.SearchRefineCountry;
import nl.brisabex.android.datamodel.SearchRefineLanguage;
import nl.brisabex.android.listener.RefineSelectionListener;
import nl.brisabex.android.uielements.RefineAttributesView;
import nl.brisabex.android.uielements.RefineCategoriesView;
import nl.brisabex.android.uielements.RefineCountriesView;
import nl.brisabex.android.uielements.RefineLanguagesView;
import nl.brisabex.android.uielements.RefineLocationView;
import nl.brisabex.android.uielements.RefinePriceView;

public class RefineSearchFragment extends Fragment implements RefineSelectionListener {

    public static final String EXTRA_SEARCH_SESSION_ID = "search_session_id";
    private static final String EXTRA_REFINED_SEARCH_SESSION_ID = "refined_search_session_id";
    private ButtonBarWidget buttonBar;
    /**
     * -1 until a duplicate session is created; it is saved so a recreated fragment reuses the same
     * duplicate.
     */
    private int refinedSearchSessionId = -1;
    private int origSearchSessionId;
    private RefineSearchFragmentHost refineSearchFragmentHost;
    private RefineCategoriesView refineCategoriesView;
    private RefineCountriesView refineCountriesView;
    private RefinePriceView refinePriceView;
    private RefineAttributesView refineAttributesView;
    private RefineLanguagesView refineLanguagesView;
    private RefineLocationView refineLocationView;
    private SearchController searchController;

    /**
     * Shows results for the refined duplicate; the click is ignored when the activity is not a
     * host.
     */
    private View.OnClickListener onShowResultsClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (refineSearchFragmentHost != null) {
                refineSearchFragmentHost.showRefinedResults(refinedSearchSessionId);
            }
        }
    };

    public static RefineSearchFragment withSearchSessionId(int searchSessionId) {
        Bundle args = new Bundle();
        args.putInt(EXTRA_SEARCH_SESSION_ID, searchSessionId);
        RefineSearchFragment fragment = new RefineSearchFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // containsKey is checked because every int value would be a valid id.
        if (getArguments() == null || !getArguments().containsKey(EXTRA_SEARCH_SESSION_ID)) {
            throw new IllegalArgumentException("Search session id not found in arguments");
        }
        origSearchSessionId = getArguments().getInt(EXTRA_SEARCH_SESSION_ID);

        searchController = MpApplication.getSearchController();

        if (savedInstanceState != null) {
            refinedSearchSessionId = savedInstanceState.getInt(EXTRA_REFINED_SEARCH_SESSION_ID, -1);
        }

        // A duplicate is created only when none was restored from saved state.
        if (refinedSearchSessionId == -1) {
            refinedSearchSessionId = MpApplication.getSearchController().createDuplicateSearch(origSearchSessionId);
        }

        // The refine views are created once per fragment and re-initialised on every updateUi.
        refineCategoriesView = new RefineCategoriesView();
        refineAttributesView = new RefineAttributesView();
        refinePriceView = new RefinePriceView();
        refineLanguagesView = new RefineLanguagesView();
        refineCountriesView = new RefineCountriesView();
        refineLocationView = new RefineLocationView();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.refine_search, container, false);

        buttonBar = (ButtonBarWidget) rootView.findViewById(R.id.refine_button_bar);
        // Only button 2 is used: it shows the result count, or a progress bar while loading.
        buttonBar.setButtonVisible(1, false);
        buttonBar.setButton(2, R.drawable.ic_action_forward, "", onShowResultsClickListener);

        ((Toolbar) rootView.findViewById(R.id.toolbar)).setTitle(R.string.refineResults);

        updateUi(rootView);
        // Registration pairs with the unregister in onDestroyView.
        MpApplication.getEventBus().register(this);

        return rootView;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (activity instanceof RefineSearchFragmentHost) {
            refineSearchFragmentHost = (RefineSearchFragmentHost) activity;
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(EXTRA_REFINED_SEARCH_SESSION_ID, refinedSearchSessionId);
    }

    public void onEvent(SearchController.InvalidatedEvent event) {
        // Only the refined session matters. On error: toast, stop the spinner and restore the
        // original results. Otherwise the spinner shows while loading, and the views are redrawn
        // when loading ends.
        if (event.searchSessionId == refinedSearchSessionId) {
            SearchSession session = searchController.getSearchSession(refinedSearchSessionId);
            if (session.getUserFriendlyErrorMessage() != -1) {
                showErrorMessage(session);
                changeUiStateToNotWaiting();
                updateUiWithOriginalValues(false);
            } else {
                if (event.isLoading) {
                    changeUiStateToWaiting();
                } else {
                    changeUiStateToNotWaiting();
                    updateUi(getView());
                }
            }
        }
    }

    public void onEvent(SearchParams.InvalidatedEvent event) {
        // Parameter changes on the refined session redraw the views right away.
        if (event.searchSessionId == refinedSearchSessionId) {
            updateUi(getView());
        }
    }

    /**
     * If no duplicate exists one is created; otherwise the original session's results are copied
     * into the refined session. Either way the views are redrawn.
     */
    public void updateUiWithOriginalValues(boolean checkAddToHomepageCheckbox) {
        MpApplication.getCrashlytics().log("IOOBE", getClass().getSimpleName() + ".updateUiWithOriginalValues");
        if (refinedSearchSessionId == -1) {
            refinedSearchSessionId = searchController.createDuplicateSearch(origSearchSessionId);
        } else {
            SearchSession refinedSearchSession = searchController.getSearchSession(refinedSearchSessionId);
            SearchSession origSearchSession = searchController.getSearchSession(origSearchSessionId);

            refinedSearchSession.copyResultsFrom(origSearchSession);
        }

        updateUi(getView());
    }

    private void updateUi(View rootView) {
        if (rootView != null) {
            SearchSession searchSession = searchController.getSearchSession(refinedSearchSessionId);
            // Nothing is redrawn while the session is loading; the finished event triggers the
            // redraw.
            if (searchSession.getState() != MultipageItemsController2.State.LOADING) {
                ViewGroup container = (ViewGroup) rootView.findViewById(R.id.refineContainer);
                // The container is emptied before every view is initialised into it again.
                container.removeAllViews();

                refineCategoriesView.init(getActivity(), container, searchSession, this);
                refinePriceView.init(getActivity(), container, searchSession, this, refinedSearchSessionId);
                refineCountriesView.init(getActivity(), container, refinedSearchSessionId, this);
                // This cast requires the host activity to be a ShBaseActivity.
                refineLocationView.init((ShBaseActivity) getActivity(), container, refinedSearchSessionId, this);
                // The language refinement appears only when the app config enables it.
                if (MpApplication.config().showRefineSearchByLanguage()) {
                    refineLanguagesView.init(getActivity(), container, refinedSearchSessionId, this);
                }
                setTextOnRefineResultsButton();
                drawAttributesView(rootView);
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The category picked in RefineSearchByArcActivity is applied to the refined session, not
        // to the original.
        if (requestCode == RefineSearchByArcActivity.REQUEST_CODE && resultCode == RefineSearchByArcActivity.RESULT_ARC_REFINED) {
            CategoryLevel newArcNode = (CategoryLevel) data.getExtras().getSerializable("selected_arc_node");
            searchController.categorySelected(newArcNode, refinedSearchSessionId);
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * The attributes view goes into the same container, after the others in updateUi.
     */
    public void drawAttributesView(View rootView) {
        if (rootView != null) {
            refineAttributesView.init(getActivity(), (ViewGroup) rootView.findViewById(R.id.refineContainer), searchController.getSearchSession(refinedSearchSessionId));
        }
    }

    @Override
    public void moreCategoriesSelected() {
        Intent intent = new Intent(getActivity(), RefineSearchByArcActivity.class);
        // The drill-down works from the refined session's id.
        intent.putExtra(EXTRA_SEARCH_SESSION_ID, refinedSearchSessionId);
        startActivityForResult(intent, RefineSearchByArcActivity.REQUEST_CODE);
    }

    @Override
    public void onAttributeValuesSelected(String attrKey, String type, List<String> attributeValues) {
        // not used
    }

    @Override
    public void priceRangeSelected(Integer priceRangeFrom, Integer priceRangeTo) {
        searchController.priceRangeSelected(priceRangeFrom, priceRangeTo, refinedSearchSessionId);
    }

    @Override
    public void languagesSelected(ArrayList<SearchRefineLanguage> selectedLanguages) {
        // The chosen languages are stored in settings as well as applied to the refined session.
        MpApplication.getSettings().putRefineSearchLanguages(selectedLanguages);
        searchController.languagesSelected(selectedLanguages, refinedSearchSessionId);
    }

    @Override
    public void countriesSelected(ArrayList<SearchRefineCountry> selectedCountries) {
        searchController.countriesSelected(selectedCountries, refinedSearchSessionId);
    }

    @Override
    public void onLocationRefinementChanged(int distance, boolean hasAreaSelected, String additionalLocationQuery, List<String> locations) {
        // not used
    }

    @SuppressLint("StringFormatMatches")
    private void setTextOnRefineResultsButton() {
        SearchSession refinedSearchSession = searchController.getSearchSession(refinedSearchSessionId);
        int numFound = refinedSearchSession.getCount();
        String formatButton = getString(R.string.showResultsWithNumber);
        // The count is formatted with the app locale; for example, 42 fills the number in
        // showResultsWithNumber.
        String text = String.format(MpApplication.getLocale(), formatButton, numFound);
        buttonBar.getButton(2).setText(text);
    }

    private void changeUiStateToWaiting() {
        // A progress bar replaces the content of button 2 until removeCustomView is called.
        buttonBar.setCustomView(2, R.layout.progress_bar);
    }

    private void changeUiStateToNotWaiting() {
        buttonBar.removeCustomView(2);
    }

    private void showErrorMessage(SearchSession refinedSearchSession) {
        String message;
        // The geo-coordinates error names the city from the search params, or "-" when no city is
        // set.
        if (refinedSearchSession.getUserFriendlyErrorMessage() == R.string.cannot_get_geo_coordinates) {
            message = getString(R.string.cannot_get_geo_coordinates, getFailedCityName(refinedSearchSession));
        } else {
            message = getString(refinedSearchSession.getUserFriendlyErrorMessage());
        }
        Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
    }

    private String getFailedCityName(SearchSession refinedSearchSession) {
        SearchParams.City city = refinedSearchSession.searchParams.getCity();
        return city == null ? "-" : city.getDescription();
    }

    @Override
    public void onDestroyView() {
        MpApplication.getEventBus().unregister(this);
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        // The host reference is cleared in onDestroy rather than when the fragment is detached.
        refineSearchFragmentHost = null;
        super.onDestroy();
    }

    public interface RefineSearchFragmentHost {
        void showRefinedResults(int searchSessionId);

        void closeRefineSearchMenu();
    }
}
