/*
 * Builds and wires the refinement controls of a car search screen inside a given root view. The
 * constructor looks up every view once. createWidgets then fills the body-type and fuel-type
 * checkboxes, the brand row, the price, year and mileage ranges and a generic list of other
 * attributes that ends with a language row. Selected values come from the result session, and
 * CarsWidgetsUpdater fills them into the brand, range and language widgets. Each user action is
 * forwarded to the WidgetsListener stored by createWidgets, so that call must come before any
 * event. A separate toggle shows or hides the other-attributes list, using delayed UI steps.
 */
package be.syvirex.m.activities.cars;

import android.app.AlertDialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import be.syvirex.m.R;
import be.syvirex.m.api.model.SearchRefinement;
import be.syvirex.m.model.IntegerProperty;
import be.syvirex.m.search.SearchSession;
import be.syvirex.m.widget.HorizontalScrollViewWithArrows;
import be.syvirex.m.widget.RefinementRangeWidget;

import com.ebay.ecg.mobile.common.android.util.Joiner;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import nl.brisabex.android.MpApplication;
import nl.brisabex.android.datamodel.SearchRefineCountry;
import nl.brisabex.android.datamodel.SearchRefineLanguage;
import nl.brisabex.android.datamodel.ValuePair;
import nl.brisabex.android.listener.RefineSelectionListener;
import nl.brisabex.android.uielements.RefineLanguagesView;
import nl.brisabex.android.uielements.refinerange.Presenter;
import nl.brisabex.android.uielements.refinerange.RefineRangeContract;

import org.jetbrains.annotations.NotNull;

class CarsWidgetsCreator {

    /**
     * Id of the synthetic refinement tagged on the language row, so a listener reading the tag can
     * tell that row apart from real attributes.
     */
    final static String LANGUAGE_REFINEMENT_ID = "language";

    private final View rootView;
    private final LayoutInflater inflater;
    private final RefinementRangeWidget refinePriceWidget;
    private final RefinementRangeWidget refineYearWidget;
    private final RefinementRangeWidget refineMileageWidget;
    private final View refineMerkView;
    private final ScrollView scrollView;
    private final ViewGroup otherAttributesContainer;
    private final ViewGroup fuelTypesContainer;
    private final ViewGroup bodyTypesContainer;
    private final TextView advancedSearchView;
    /**
     * Refinement ids left out of the generic attribute list. auto_carrosserie and auto_brandstof
     * are shown by the body-type and fuel-type widgets in this class instead. The set is filled
     * once in the constructor and never changed afterwards.
     */
    private final Set<String> otherAttributesToSkip;

    private final CarsWidgetsUpdater carsWidgetsUpdater;
    private final RangeRefinementHelper rangeRefinementHelper = new RangeRefinementHelper();
    /**
     * Null until createWidgets runs. Every click and change callback below dereferences it, so an
     * event before that call would throw a NullPointerException.
     */
    private WidgetsListener widgetsListener;

    CarsWidgetsCreator(View rootView, CarsWidgetsUpdater carsWidgetsUpdater) {
        this.rootView = rootView;
        this.carsWidgetsUpdater = carsWidgetsUpdater;
        this.inflater = LayoutInflater.from(rootView.getContext());
        this.refinePriceWidget = rootView.findViewById(R.id.price);
        this.refineYearWidget = rootView.findViewById(R.id.year);
        this.refineMileageWidget = rootView.findViewById(R.id.mileage);
        this.refineMerkView = rootView.findViewById(R.id.merk_block);
        this.otherAttributesContainer = rootView.findViewById(R.id.other_attributes_container);
        this.fuelTypesContainer = rootView.findViewById(R.id.fuel_type_container);
        // The view with this id must be a HorizontalScrollViewWithArrows, or this cast fails. The
        // body-type checkboxes go into its inner scrollable container, not into the scroll view
        // itself.
        this.bodyTypesContainer = ((HorizontalScrollViewWithArrows) rootView.findViewById(R.id.horizontal_scroll_view_with_arrows)).getScrollableContainer();
        this.scrollView = rootView.findViewById(R.id.scroll_view);
        this.advancedSearchView = rootView.findViewById(R.id.advanced_search);
        // advancedSearchClickListener is a field initializer, and those run before the constructor
        // body, so it is already assigned here.
        advancedSearchView.setOnClickListener(advancedSearchClickListener);

        this.otherAttributesToSkip = new HashSet<>();
        otherAttributesToSkip.add("conditie");
        otherAttributesToSkip.add("auto_carrosserie");
        otherAttributesToSkip.add("km_stand");
        otherAttributesToSkip.add("auto_brandstof");
        otherAttributesToSkip.add("auto_bj");
    }

    /**
     * The refinements session supplies which refinements and options exist. The result session
     * supplies the values currently selected. Each builder clears its own container first, so
     * calling this again rebuilds rather than appends. otherAttributesExpanded restores the
     * expanded list without the scroll, tracking event or delay of the toggle.
     */
    void createWidgets(SearchSession searchSessionWithRefinements, SearchSession searchSessionWithResult, WidgetsListener listener, boolean otherAttributesExpanded) {
        this.widgetsListener = listener;
        createBodyTypesWidget(searchSessionWithResult);
        setupMerkWidget(searchSessionWithResult);
        setupRangeWidgets(searchSessionWithResult);
        createFuelTypeWidget(searchSessionWithRefinements, searchSessionWithResult);
        createOtherAttributes(searchSessionWithRefinements, searchSessionWithResult);
        if (otherAttributesExpanded) {
            showOtherAttributesImmediately();
        }
    }

    private void createOtherAttributes(SearchSession searchSessionWithRefinements, SearchSession searchSessionWithResult) {
        // Clearing also removes the language row from the previous build, which is appended again
        // at the end.
        otherAttributesContainer.removeAllViews();
        List<SearchRefinement> attributes = searchSessionWithRefinements.getRefinements();
        // Values are looked up by refinement id. An id with no selection yields null, which the
        // item view shows as the no-refinement text.
        Map<String, ArrayList<String>> attributeValues = searchSessionWithResult.searchParams.getRefinements();
        for (SearchRefinement attribute : attributes) {
            if (!otherAttributesToSkip.contains(attribute.id)) {
                View attributeView = createOtherAttributeItemView(searchSessionWithResult, attribute, attributeValues.get(attribute.id));
                // The refinement itself is the tag, so onOtherAttributeClicked can tell which
                // attribute was tapped from v.getTag().
                attributeView.setTag(attribute);
                attributeView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        widgetsListener.onOtherAttributeClicked(v);
                    }
                });
                otherAttributesContainer.addView(attributeView);
            }
        }
        // The language row is always added last, even when no attribute passes the skip filter.
        addRefineLanguageView(searchSessionWithResult);
    }

    @NotNull
    private View createOtherAttributeItemView(SearchSession searchSession, SearchRefinement attribute, List<String> value) {
        View attributeView;
        // Attributes of type "range" get a presenter-backed row, and the selected value list is
        // not used for them. Every other type shows its selected values as plain text.
        if ("range".equals(attribute.getType())) {
            RangeRefinementView view = new RangeRefinementView(inflater.getContext());
            attributeView = view;
            // The presenter has to be set before setFormatter and setRefinement, because both
            // delegate to it and would dereference null otherwise.
            view.setPresenter(new Presenter(view, inflater.getContext()));
            view.setFormatter(IntegerProperty.INTEGER_FORMAT);
            view.setRefinement(searchSession.getId(), attribute);
        } else {
            attributeView = inflater.inflate(R.layout.cars_homepage_attribute_item, otherAttributesContainer, false);
            TextView titleView = attributeView.findViewById(R.id.itemName);
            titleView.setText(attribute.title);
            TextView valueView = attributeView.findViewById(R.id.itemValue);
            if (value != null) {
                // A selection of ["a", "b"] is shown as "a, b".
                valueView.setText(Joiner.on(", ").join(value));
            } else {
                valueView.setText(R.string.no_refinement);
            }
        }
        return attributeView;
    }

    private void createFuelTypeWidget(SearchSession searchSessionWithRefinements, SearchSession searchSessionWithResult) {
        fuelTypesContainer.removeAllViews();
        SearchRefinement fuelTypes = searchSessionWithRefinements.getRefinementByKey("auto_brandstof");
        // If the refinements session has no auto_brandstof refinement, the fuel container is left
        // empty.
        if (fuelTypes != null) {
            List<String> selectedValues = searchSessionWithResult.searchParams.getRefinementValue("auto_brandstof");
            // A missing selection becomes an empty list, so contains() can be called safely below
            // and every box starts unchecked.
            if (selectedValues == null) {
                selectedValues = Collections.emptyList();
            }
            for (ValuePair fuelType : fuelTypes.options) {
                CheckBox fuelTypeView = (CheckBox) inflater.inflate(R.layout.car_fuel_type_item, fuelTypesContainer, false);
                fuelTypeView.setText(fuelType.title);
                // The tag carries the option's API value, which is what onFuelTypeChanged can read
                // back from buttonView.
                fuelTypeView.setTag(fuelType.value);
                // All boxes are inflated from one layout and share its view id. With saving on,
                // Android's saved-state restore could push one saved checked state onto all of
                // them and override the value set here.
                fuelTypeView.setSaveEnabled(false);
                // The checked state is set before the listener is attached, so preselected options
                // do not report a change while being built.
                fuelTypeView.setChecked(selectedValues.contains(fuelType.value));
                fuelTypeView.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        widgetsListener.onFuelTypeChanged(buttonView, isChecked);
                    }
                });
                fuelTypesContainer.addView(fuelTypeView);
            }
        }
    }

    private void createBodyTypesWidget(SearchSession searchSessionWithResult) {
        bodyTypesContainer.removeAllViews();
        List<String> selectedValues = searchSessionWithResult.searchParams.getRefinementValue("auto_carrosserie");
        if (selectedValues == null) {
            selectedValues = Collections.emptyList();
        }
        // Unlike fuel types, the body types come from the fixed enum rather than from the
        // refinements session. All nine are shown in enum order, whatever options the server
        // offers.
        for (BodyType bodyType : BodyType.values()) {
            CheckBox bodyTypeView = (CheckBox) inflater.inflate(R.layout.car_body_type_item, bodyTypesContainer, false);
            // The icon is drawn above the text. The zeros leave the other three sides without a
            // drawable.
            bodyTypeView.setCompoundDrawablesWithIntrinsicBounds(0, bodyType.icon, 0, 0);
            bodyTypeView.setText(bodyType.title);
            bodyTypeView.setTag(bodyType.apiKey);
            bodyTypeView.setSaveEnabled(false);
            bodyTypeView.setChecked(selectedValues.contains(bodyType.apiKey));
            bodyTypeView.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    widgetsListener.onBodyTypeChanged(buttonView, isChecked);
                }
            });
            bodyTypesContainer.addView(bodyTypeView);
        }
    }

    /**
     * Each range widget gets its title, then its value scale, then its current selection from the
     * updater, and only then the shared listener. Any callback raised while the updater applies
     * values therefore does not reach widgetsListener.
     */
    private void setupRangeWidgets(SearchSession searchSessionWithResult) {
        refinePriceWidget.setTitle(getString(R.string.price));
        refinePriceWidget.setValues(rangeRefinementHelper.buildPriceValues());
        carsWidgetsUpdater.updatePriceWidget(searchSessionWithResult);
        refinePriceWidget.setOnRangeChangedListener(rangeChangedListener);

        refineYearWidget.setTitle(getString(R.string.construction_year));
        refineYearWidget.setValues(rangeRefinementHelper.buildYearValues());
        carsWidgetsUpdater.updateYearWidget(searchSessionWithResult);
        refineYearWidget.setOnRangeChangedListener(rangeChangedListener);

        refineMileageWidget.setTitle(getString(R.string.mileage));
        refineMileageWidget.setSummaryFormatter(new RefinementRangeWidget.SummaryFormatter() {
            @Override
            public String format(RefinementRangeWidget widget, RefinementRangeWidget.Value min, RefinementRangeWidget.Value max) {
                // range[0] and range[1] are the lowest and highest values of the widget. The whole
                // span means no refinement. Both ends at the top show the fixed "300,000 km"
                // from-text. Only max at the top shows "from min", and anything else shows "min to
                // max". The both-at-top case has to be tested before the max-at-top case, or it
                // would format the top value instead of the fixed text.
                RefinementRangeWidget.Value[] range = widget.getRangeValues();
                return (min.equals(range[0]) && max.equals(range[1])) ? getString(R.string.no_refinement) :
                        (min.equals(range[1]) && max.equals(range[1])) ? rootView.getContext().getString(R.string.from_format, "300,000 km") :
                                (max.equals(range[1])) ? rootView.getContext().getString(R.string.from_format, min) :
                                        rootView.getContext().getString(R.string.from_to_format, min, max);
            }
        });
        refineMileageWidget.setValues(rangeRefinementHelper.buildMileageValues());
        carsWidgetsUpdater.updateMileageWidget(searchSessionWithResult);
        refineMileageWidget.setOnRangeChangedListener(rangeChangedListener);
    }

    private String getString(int string) {
        return rootView.getContext().getString(string);
    }

    private void setupMerkWidget(SearchSession searchSessionWithResult) {
        // The updater shows the current brand selection. A tap only notifies the listener, which
        // owns whatever brand picker follows.
        carsWidgetsUpdater.updateMerkWidget(searchSessionWithResult);
        refineMerkView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                widgetsListener.onMerkClicked();
            }
        });
    }

    /**
     * The row reuses the attribute item layout. It gets a fixed view id and a synthetic refinement
     * tag so it can be found and identified later. The dialog is built again on each tap.
     */
    private void addRefineLanguageView(final SearchSession searchSessionWithResult) {
        View refineLanguageItemView = inflater.inflate(R.layout.cars_homepage_attribute_item, otherAttributesContainer, false);
        refineLanguageItemView.setTag(languageRefinement());
        TextView itemNameView = refineLanguageItemView.findViewById(R.id.itemName);
        refineLanguageItemView.setId(R.id.refine_language_view);
        itemNameView.setText(R.string.search_refine_languages);
        refineLanguageItemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The session is captured as final so the click and dialog callbacks can pass its
                // id later.
                AlertDialog.Builder refineLanguageDialog = RefineLanguagesView.createDialog(otherAttributesContainer.getContext(), searchSessionWithResult.getId(), new RefineSelectionListener() {
                    @Override
                    public void moreCategoriesSelected() {
                        //Not applicable!
                    }

                    @Override
                    public void priceRangeSelected(Integer fromInt, Integer toInt) {
                        //Not applicable!
                    }

                    @Override
                    public void languagesSelected(ArrayList<SearchRefineLanguage> languages) {
                        // Of these callbacks, only this one has an effect: it hands the chosen
                        // languages to the search controller for this session.
                        MpApplication.getSearchController().languagesSelected(languages, searchSessionWithResult.getId());
                    }

                    @Override
                    public void countriesSelected(ArrayList<SearchRefineCountry> countries) {
                        //Not applicable!
                    }

                    @Override
                    public void onAttributeValuesSelected(String attributeName, String attributeId, List<String> values) {
                        //Not applicable!
                    }

                    @Override
                    public void onLocationRefinementChanged(int radius, boolean isRadiusAroundCity, String locationName, List<String> stringList) {
                        //Not applicable!
                    }
                });
                refineLanguageDialog.show();
            }
        });
        otherAttributesContainer.addView(refineLanguageItemView);
        // The updater runs after addView, so the row is already in the container when it does.
        carsWidgetsUpdater.updateLanguageWidget(searchSessionWithResult);
    }


    /**
     * isShown is true only when the container and all its ancestors are visible and attached. The
     * toggle below relies on this to decide whether to expand or collapse.
     */
    boolean isOtherAttributesShown() {
        return otherAttributesContainer.isShown();
    }

    /**
     * Sets the same label, icon and visibility as showOtherAttributes, but at once, with no
     * scroll, tracking event or delay, and without recording a scroll position.
     */
    private void showOtherAttributesImmediately() {
        advancedSearchView.setText(getString(R.string.less_options));
        advancedSearchView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_navigation_collapse_small_branded, 0);
        otherAttributesContainer.setVisibility(View.VISIBLE);
    }

    /**
     * A new instance on each call, with the language id, no options and empty strings for the two
     * remaining fields.
     */
    private static SearchRefinement languageRefinement() {
        return new SearchRefinement(LANGUAGE_REFINEMENT_ID, Collections.<ValuePair>emptyList(), "", "");
    }


    /**
     * One listener shared by all three range widgets, which dispatches on the widget's view id. A
     * widget with any other id is ignored.
     */
    private RefinementRangeWidget.OnRangeChangedListener rangeChangedListener = new RefinementRangeWidget.OnRangeChangedListener() {

        @Override
        public void onRangeChanged(RefinementRangeWidget widget, RefinementRangeWidget.Value min, RefinementRangeWidget.Value max) {
            if (widget.getId() == R.id.price) {
                widgetsListener.onPriceChanged(widget, min, max);
            }
            if (widget.getId() == R.id.year) {
                widgetsListener.onYearChanged(widget, min, max);
            }
            if (widget.getId() == R.id.mileage) {
                widgetsListener.onMileageChanged(widget, min, max);
            }
        }
    };

    private View.OnClickListener advancedSearchClickListener = new View.OnClickListener() {

        // Lives in this listener instance. It stays 0 until showOtherAttributes runs, so
        // collapsing a list that was expanded through showOtherAttributesImmediately scrolls back
        // to the top.
        private int scrollPositionBeforeOtherAttributesWereShown;

        @Override
        public void onClick(View v) {
            if (isOtherAttributesShown()) {
                hideOtherAttributes();
            } else {
                showOtherAttributes();
            }
        }

        protected void showOtherAttributes() {
            MpApplication.getGaTracker().sendEvent("CarsHomepage", "other_attributes_expanded", null, null);
            // The position is recorded before the container becomes visible, so collapsing returns
            // to where the user was before the list grew.
            scrollPositionBeforeOtherAttributesWereShown = scrollView.getScrollY();
            otherAttributesContainer.setVisibility(View.VISIBLE);
            // The scroll to the toggle and the label change are posted with a delay of 100 instead
            // of running at once, after the container has been set visible.
            MpApplication.runInUiThread(new Runnable() {
                @Override
                public void run() {
                    scrollView.smoothScrollTo(0, advancedSearchView.getTop());
                    advancedSearchView.setText(getString(R.string.less_options));
                    advancedSearchView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_navigation_collapse_small_branded, 0);
                }
            }, 100);
        }

        protected void hideOtherAttributes() {
            MpApplication.getGaTracker().sendEvent("CarsHomepage", "other_attributes_collapsed", null, null);
            // The scroll back and the label change happen at once. Hiding the container is posted
            // with a delay of 250, so it stays in the layout while the scroll starts.
            scrollView.smoothScrollTo(0, scrollPositionBeforeOtherAttributesWereShown);
            advancedSearchView.setText(getString(R.string.more_options));
            advancedSearchView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_navigation_expand_small_branded, 0);
            MpApplication.runInUiThread(new Runnable() {
                @Override
                public void run() {
                    otherAttributesContainer.setVisibility(View.GONE);
                }
            }, 250);
        }

    };

    /**
     * Callbacks for every user action on the widgets. Checkbox callbacks carry the button, whose
     * tag holds the API value of the option.
     */
    public interface WidgetsListener {

        void onFuelTypeChanged(CompoundButton buttonView, boolean isChecked);

        void onBodyTypeChanged(CompoundButton buttonView, boolean isChecked);

        void onOtherAttributeClicked(View view);

        void onMerkClicked();

        void onYearChanged(RefinementRangeWidget widget, RefinementRangeWidget.Value min, RefinementRangeWidget.Value max);

        void onPriceChanged(RefinementRangeWidget widget, RefinementRangeWidget.Value min, RefinementRangeWidget.Value max);

        void onMileageChanged(RefinementRangeWidget widget, RefinementRangeWidget.Value min, RefinementRangeWidget.Value max);
    }

    /**
     * Fixed body-type choices. title and icon are resource ids, and apiKey is both the checkbox
     * tag and the value matched against the auto_carrosserie selection. Declaration order is the
     * display order.
     */
    private enum BodyType {
        BERLINER_2_4(R.string.car_body_berliner_2_4, R.drawable.car_body_berliner_2_4, "sedan"),
        BERLINER_3_5(R.string.car_body_berliner_3_5, R.drawable.car_body_berliner_3_5, "hatchback"),
        BREAK(R.string.car_body_break, R.drawable.car_body_break, "stationwagon"),
        CABRIOLET(R.string.car_body_cabriolet, R.drawable.car_body_cabriolet, "cabriolet"),
        COUPE(R.string.car_body_coupe, R.drawable.car_body_coupe, "coupe"),
        MPV(R.string.car_body_monovolume, R.drawable.car_body_mpv, "mpv"),
        SUV(R.string.car_body_suv, R.drawable.car_body_suv, "suv"),
        SCHADE(R.string.car_body_schade, R.drawable.car_body_schade, "schade"),
        OTHER(R.string.car_body_other, R.drawable.car_body_other, "overig");

        public final int title;
        public final int icon;
        public final String apiKey;

        BodyType(int title, int icon, String apiKey) {
            this.title = title;
            this.icon = icon;
            this.apiKey = apiKey;
        }
    }

    /**
     * A non-static inner class that uses the enclosing inflater to show one attribute row as the
     * view of a RefineRangeContract presenter. Apart from the title and value setters, its methods
     * delegate to the presenter, so setPresenter must be called before setFormatter, setRefinement
     * or onClick.
     */
    class RangeRefinementView extends FrameLayout implements RefineRangeContract.View {

        private final TextView titleView;
        private final TextView valueView;
        private RefineRangeContract.Presenter presenter;

        private RangeRefinementView(Context context) {
            super(context);
            inflater.inflate(R.layout.cars_homepage_attribute_item, this, true);
            titleView = findViewById(R.id.itemName);
            valueView = findViewById(R.id.itemValue);
        }

        @Override
        public void setTitle(String text) {
            titleView.setText(text);
        }

        @Override
        public void setValueText(String text) {
            valueView.setText(text);
        }

        @Override
        public void setFormatter(NumberFormat formatter) {
            presenter.setFormatter(formatter);
        }

        @Override
        public void setRefinement(int searchSessionId, SearchRefinement refinement) {
            presenter.setRefinement(searchSessionId, refinement);
        }

        @Override
        public void setPresenter(RefineRangeContract.Presenter presenter) {
            this.presenter = presenter;
        }

        /**
         * Passes this view's context to the presenter, which handles the click.
         */
        public void onClick() {
            presenter.onClick(getContext());
        }
    }
}
