/*
 * Drives a car search screen from two search sessions kept in the app-wide search controller. The
 * first is started from SearchParams.bmw() and feeds the filter widgets with its refinements. The
 * second is started from default autos params and receives the user's filter changes; its result
 * count appears on the results button. onCreate restores both ids and starts the refinement search
 * if needed, then updateUi switches between loading, error and content views, and entering content
 * starts the result search and builds the widgets. Event bus invalidation events refresh the
 * views, the button or the widgets. Both sessions are removed when the activity finishes.
 */
package be.syvirex.m.activities.cars;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.TextView;

import be.syvirex.m.R;
import be.syvirex.m.activities.RefineSearchByArcActivity;
import be.syvirex.m.activities.ShBaseDrawerActivity;
import be.syvirex.m.api.model.SearchRefinement;
import be.syvirex.m.controllers.MultipageItemsController2;
import be.syvirex.m.fragments.dialogs.AttributeSelectionDialogFragment;
import be.syvirex.m.search.SearchController;
import be.syvirex.m.search.SearchParams;
import be.syvirex.m.search.SearchResultsActivity;
import be.syvirex.m.search.SearchSession;
import be.syvirex.m.widget.ButtonBarWidget;
import be.syvirex.m.widget.RefinementRangeWidget;
import be.syvirex.m.widget.RefinementRangeWidget.Value;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import nl.brisabex.android.MpApplication;
import nl.brisabex.android.capi.CategoryLevel;
import nl.brisabex.android.datamodel.SearchRefineLanguage;

import org.jetbrains.annotations.NotNull;

public class CarsHomepage extends ShBaseDrawerActivity implements CarsWidgetsCreator.WidgetsListener, View.OnClickListener{
	/**
	 * Uses the default locale's grouping separator, so 12345 cars prints as "12,345" in an English
	 * locale.
	 */
	private final static DecimalFormat NUMBER_OF_CARS_FORMAT = new DecimalFormat("###,###");
	private static final String EXTRA_SEARCH_SESSION_WITH_RESULT_ID = "search_session_with_result_id";
	private static final String EXTRA_SEARCH_SESSION_WITH_REFINEMENTS_ID = "search_session_with_refinements_id";
	private static final String EXTRA_OTHER_ATTRIBUTES_EXPANDED = "other_attrs_expanded";
	public static final String GA_SCREEN_NAME = "CarsHomepage";
	
	private CarsWidgetsCreator widgetsCreator;
	private View contentView;
	private TextView errorView;
	private View waitingView;
	private ButtonBarWidget buttonBar;
	/**
	 * -1 means no session has been started yet; the same applies to the refinements id below.
	 */
	private int searchSessionWithResultId = -1;
	private CarsWidgetsUpdater widgetsUpdater;
	private int searchSessionWithRefinementsId = -1;
	private RangeRefinementHelper rangeHelper = new RangeRefinementHelper();
	private boolean otherAttributesExpanded = false;
	/**
	 * Built per instance in the constructor: an autos search pre-refined with "auto_bj" set to
	 * "2010". It is read only when the result session is first started.
	 */
	private final SearchParams DEFAULT_SEARCH_PARAMS;
	
	public CarsHomepage() {
		DEFAULT_SEARCH_PARAMS = SearchParams.autos();
		DEFAULT_SEARCH_PARAMS.addRefinement("auto_bj", Arrays.asList("2010"));
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_cars_homepage);
		// Restored ids point back at sessions the controller still holds, so recreating the
		// activity does not start new searches.
		if(null != savedInstanceState) {
			searchSessionWithRefinementsId = savedInstanceState.getInt(EXTRA_SEARCH_SESSION_WITH_REFINEMENTS_ID, -1);
			searchSessionWithResultId = savedInstanceState.getInt(EXTRA_SEARCH_SESSION_WITH_RESULT_ID, -1);
			otherAttributesExpanded = savedInstanceState.getBoolean(EXTRA_OTHER_ATTRIBUTES_EXPANDED, false);
		}
		
		View rootView = findViewById(R.id.root);
		widgetsUpdater = new CarsWidgetsUpdater(rootView);
		widgetsCreator = new CarsWidgetsCreator(rootView, widgetsUpdater);
		contentView = findViewById(R.id.content);
		waitingView = findViewById(R.id.progress);
		errorView = (TextView) findViewById(R.id.error);
		
		buttonBar = (ButtonBarWidget) findViewById(R.id.button_bar);
		// Slot 2 acts as the show-results button, with clicks going to onClick; slot 1 is hidden.
		buttonBar.setButton(2, 0, "", this);
		buttonBar.setButtonVisible(1, false);
		
		if(searchSessionWithRefinementsId == -1) {
			searchSessionWithRefinementsId = 
					requestCarsSearchRefinements();
		}
		updateUi();
		// Registers after the first updateUi; invalidation events received from here on drive
		// later updates.
		MpApplication.getEventBus().register(this);
	}
	
	private void updateUi() {
		// The loading state wins over the error state; an error is any message id other than -1.
		if(null != contentView) {
			SearchSession searchSession = MpApplication.getSearchController().getSearchSession(searchSessionWithRefinementsId);
			if(searchSession.getState() == MultipageItemsController2.State.LOADING) {
				putUiToWainingState();
			} else if (searchSession.getUserFriendlyErrorMessage() != -1) {
				putUiToErrorState(searchSession.getUserFriendlyErrorMessage());
			} else {
				putUIToContentState();
			}
		}
	}
	
	private void putUIToContentState() {
		contentView.setVisibility(View.VISIBLE);
		waitingView.setVisibility(View.GONE);
		errorView.setVisibility(View.GONE);
		// The result session is started lazily the first time content is shown, and its
		// invalidation event later fills the button. If the session already exists, the button is
		// refreshed at once.
		if(searchSessionWithResultId == -1) {
			searchSessionWithResultId = MpApplication.
					getSearchController().
					startNewSearch(DEFAULT_SEARCH_PARAMS);
		} else {
			updateResultButton();
		}
		SearchSession searchSessionWithRefinements = MpApplication.getSearchController().getSearchSession(searchSessionWithRefinementsId);
		SearchSession searchSessionWithResult = MpApplication.getSearchController().getSearchSession(searchSessionWithResultId);
		// Widgets are rebuilt each time the content state is entered, using both sessions and the
		// saved expansion flag.
		widgetsCreator.createWidgets(searchSessionWithRefinements, 
				searchSessionWithResult, 
				this,
				otherAttributesExpanded);
	}
	
	private void putUiToErrorState(int userFriendlyErrorMessage) {
		contentView.setVisibility(View.GONE);
		waitingView.setVisibility(View.GONE);
		errorView.setText(userFriendlyErrorMessage);
		errorView.setVisibility(View.VISIBLE);
	}
	
	private void putUiToWainingState() {
		contentView.setVisibility(View.GONE);
		waitingView.setVisibility(View.VISIBLE);
		errorView.setVisibility(View.GONE);
	}
	
	/**
	 * A change to the refinements session re-runs the whole view-state switch, while a change to
	 * the result session refreshes only the button.
	 */
	public void onEvent(SearchController.InvalidatedEvent e) {
		if(e.searchSessionId == searchSessionWithRefinementsId) {
			updateUi();
		}
		
		if(e.searchSessionId == searchSessionWithResultId) {
			updateResultButton();
		}
		
	}
	
	/**
	 * A parameter change on the result session updates the existing widgets in place without
	 * rebuilding them.
	 */
	public void onEvent(SearchParams.InvalidatedEvent e) {
		if(e.searchSessionId == searchSessionWithResultId) {
			widgetsUpdater.updateWidgets(MpApplication.getSearchController().getSearchSession(searchSessionWithResultId));
		}
	}
	
	private void updateResultButton() {
		SearchSession searchSession = MpApplication.getSearchController().getSearchSession(searchSessionWithResultId);
		// The error is checked before loading here, the reverse of updateUi, so a session
		// reporting both shows the error text on the button.
		if(searchSession.getUserFriendlyErrorMessage() != -1) {
			putResultsButtonToErrorState(searchSession.getUserFriendlyErrorMessage());
		} else if (searchSession.getState() == MultipageItemsController2.State.LOADING) {
			putResultsButtonToWaitingState();
		} else {
			putResultsButtonToContentState(searchSession);
		}
	}
	
	private void putResultsButtonToContentState(SearchSession searchSession) {
		// Removes the spinner placed by the waiting state before showing the text again.
		buttonBar.removeCustomView(2);
		
		int numberOfCars = searchSession.getCount();
		// For example, 1234 cars gives the formatted count "1,234" in the localized string, which
		// is then upper-cased.
		String buttonText = getString(R.string.show_n_autos, NUMBER_OF_CARS_FORMAT.format(numberOfCars));
		Button showResultsButton = buttonBar.getButton(2);
		showResultsButton.setText(buttonText.toUpperCase());
	}
	
	private void putResultsButtonToErrorState(int userFriendlyErrorMessage) {
		buttonBar.removeCustomView(2);
		buttonBar.getButton(2).setText(userFriendlyErrorMessage);
	}
	
	private void putResultsButtonToWaitingState() {
		buttonBar.setCustomView(2, R.layout.progress_bar);
	}
	
	private int requestCarsSearchRefinements() {
		// This session only supplies the refinement definitions for the widgets.
		SearchParams bmw = SearchParams.bmw();
		return 
		MpApplication.getSearchController().
			startNewSearch(bmw);
	}

	@Override
	public void onClick(View v) {
		MpApplication.getGaTracker().sendEvent(getGaScreenName(), "show_results_clicked", null, null);
		// Opens the results screen on a duplicate session, passing only the duplicate's id. The
		// duplicate's languages are stored in settings before launching.
		int duplicateSearchSession = MpApplication
							.getSearchController()
							.createDuplicateSearch(searchSessionWithResultId);
		// retrieve the languages from the newly created session
		SearchSession duplSession = MpApplication.getSearchController().getSearchSession(duplicateSearchSession);
		List<SearchRefineLanguage> languages = duplSession.searchParams.getLanguages();
		MpApplication.getSettings().putRefineSearchLanguages(languages);
		Intent searchResultsActivity = new Intent(this, SearchResultsActivity.class);
		searchResultsActivity.putExtra("search_session_id", duplicateSearchSession);
		startActivity(searchResultsActivity);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		// Only a refined-category result is handled. A null, ROOT or AFDELING level is replaced by
		// the default autos category before the result session is updated.
		if(requestCode == RefineSearchByArcActivity.REQUEST_CODE) {
			if(resultCode == RefineSearchByArcActivity.RESULT_ARC_REFINED) {
				CategoryLevel category = (CategoryLevel) data.getSerializableExtra("selected_arc_node");
				if (category == null ||
						category.getLevel() == CategoryLevel.Level.ROOT ||
						category.getLevel() == CategoryLevel.Level.AFDELING) {
					category = SearchParams.autos().getCategoryLevel();
				}
				
				MpApplication.getSearchController().categorySelected(category, searchSessionWithResultId, false);
			}
		}
	}
	
	@Override
	protected String getActivityTitle() {
		return getString(R.string.quick_link_1);
	}
	
	@NotNull
	@Override
	protected String getGaScreenName() {
		return GA_SCREEN_NAME;
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt(EXTRA_SEARCH_SESSION_WITH_RESULT_ID, searchSessionWithResultId);
		outState.putInt(EXTRA_SEARCH_SESSION_WITH_REFINEMENTS_ID, searchSessionWithRefinementsId);
		// Saves the expansion flag as currently shown by the widgets rather than the field read at
		// creation.
		outState.putBoolean(EXTRA_OTHER_ATTRIBUTES_EXPANDED, widgetsCreator.isOtherAttributesShown());
	}
	
	@Override
	protected void onDestroy() {
		// Sessions are removed only when the activity is really finishing, so a recreation can
		// reuse the saved ids; unregistering happens in every case.
		if(isFinishing()) {
			MpApplication.getSearchController().removeSearchSession(searchSessionWithResultId);
			MpApplication.getSearchController().removeSearchSession(searchSessionWithRefinementsId);
		}
		MpApplication.getEventBus().unregister(this);
		super.onDestroy();
	}

	@Override
	public void onBodyTypeChanged(CompoundButton buttonView, boolean isChecked) {
		// The button's tag carries the refinement value to toggle under "auto_carrosserie".
		String value = buttonView.getTag().toString();
		onAttributeValueChanged("auto_carrosserie", value, isChecked);
	}

	@Override
	public void onMerkClicked() {
		// The picker works on the result session; its answer comes back through onActivityResult.
		Intent refineArcActivity = new Intent(this, RefineSearchByArcActivity.class);
		refineArcActivity.putExtra("search_session_id", searchSessionWithResultId);
		refineArcActivity.putExtra("cars_search", true);
		startActivityForResult(refineArcActivity, RefineSearchByArcActivity.REQUEST_CODE);
	}

	@Override
	public void onPriceChanged(RefinementRangeWidget widget, Value min, Value max) {
		// Index 0 holds the lower bound and index 1 the upper, either possibly VALUE_NOT_SET.
		int[] minMaxValues = getMinMaxValues(widget, min, max);
		MpApplication.getSearchController().priceRangeSelected(minMaxValues[0], minMaxValues[1], searchSessionWithResultId);
	}

	@Override
	public void onYearChanged(RefinementRangeWidget widget, Value min, Value max) {
		String autoYearRefinementId = "auto_bj";
		int[] minMaxValues = getMinMaxValues(widget, min, max);
		MpApplication.getSearchController().fromToAttributeSelected(autoYearRefinementId, minMaxValues[0], minMaxValues[1], searchSessionWithResultId);
	}

	@Override
	public void onMileageChanged(RefinementRangeWidget widget, Value min, Value max) {
		String mileageRefinementId = "km_stand";
		int[] minMaxValues = getMinMaxValues(widget, min, max);
		MpApplication.getSearchController().fromToAttributeSelected(mileageRefinementId, minMaxValues[0], minMaxValues[1], searchSessionWithResultId);
	}

	@Override
	public void onFuelTypeChanged(CompoundButton buttonView, boolean isChecked) {
		onAttributeValueChanged("auto_brandstof", buttonView.getTag().toString(), isChecked);
	}

	@Override
	public void onOtherAttributeClicked(View attributeView) {
		SearchSession searchSessionWithResult = MpApplication.getSearchController().getSearchSession(searchSessionWithResultId);
		SearchSession searchSessionWithRefinements = MpApplication.getSearchController().getSearchSession(searchSessionWithRefinementsId);
		// Copies the refinements session's refinements into the result session before an attribute
		// is opened.
		searchSessionWithResult.setRefinements(searchSessionWithRefinements.getRefinements());
		
		SearchRefinement attribute = (SearchRefinement) attributeView.getTag();
		// Range attributes delegate to the view's own click handling, option and boolean
		// attributes open a selection dialog, and other types do nothing.
		if("range".equals(attribute.getType())) {
			if(attributeView instanceof CarsWidgetsCreator.RangeRefinementView) {
				((CarsWidgetsCreator.RangeRefinementView) attributeView).onClick();
			}
		}
		
		
		if("option".equals(attribute.getType()) || "boolean".equals(attribute.getType())) {
			FragmentManager manager = getSupportFragmentManager();
			DialogFragment dialog = AttributeSelectionDialogFragment.newInstance(searchSessionWithResult, attribute.id);
			dialog.show(manager, "attribute_selection_fragment");
		}
	}


	/**
	 * Despite the parameter name, this serves any attribute id. Checking adds the value only if
	 * absent, and unchecking removes it: [a] plus checked b gives [a, b], then unchecking a gives
	 * [b]. The resulting list is sent to the controller for the result session.
	 */
	private void onAttributeValueChanged(String bodyTypeRefinementId, String value, boolean isChecked) {
		SearchParams searchParams = MpApplication.getSearchController().getSearchSession(searchSessionWithResultId).searchParams;
		
		ArrayList<String> values = null;

		Map<String, ArrayList<String>> refinements = searchParams.getRefinements();
		if(null != refinements) {
			values = refinements.get(bodyTypeRefinementId);
		}

		if(null == values) {
			values = new ArrayList<String>();
		}
		if(isChecked) {
			if(!values.contains( value )) {
				values.add( value );
			}
		}

		if(!isChecked) {
			values.remove(value);
		}
		MpApplication.getSearchController().attributesSelected(bodyTypeRefinementId, values, searchSessionWithResultId);
	}
	
	/**
	 * Each bound becomes VALUE_NOT_SET when the helper reports it at that end of the widget's
	 * range; otherwise it takes the selected value's number.
	 */
	private int[] getMinMaxValues(RefinementRangeWidget widget, Value min, Value max) {
		int minValue;
		if(rangeHelper.isMinValueSelected(widget.getRangeValues(), min)) {
			minValue = SearchParams.VALUE_NOT_SET;
		} else {
			minValue = min.getValue();
		}
		
		int maxValue;
		if(rangeHelper.isMaxValueSelected(widget.getRangeValues(), max)) {
			maxValue = SearchParams.VALUE_NOT_SET;
		} else {
			maxValue = max.getValue();
		}
		
		int[] minMax = new int[2];
		minMax[0] = minValue;
		minMax[1] = maxValue;
		return minMax;
	}

}
