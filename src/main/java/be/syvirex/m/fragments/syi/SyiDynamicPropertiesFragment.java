/*
 * Builds an editable form for the dynamic properties of the shared SyiAd model and keeps the form
 * and the model in step. When the view is created, each property not in the step's exclusion set
 * becomes a typed widget tagged with its property id. The fragment and its container widget then
 * register as observers, and the screen is put into an empty, waiting or content state. Widget
 * callbacks write each edit back into the model under the widget's tag, and a DYNAMIC_PROPERTIES
 * notification rebuilds the form. Every observer registration made in onCreateView is removed in
 * onDestroyView.
 */
package be.syvirex.m.fragments.syi;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;

import be.syvirex.m.R;
import be.syvirex.m.activities.SyiActivity;
import be.syvirex.m.model.IntegerProperty;
import be.syvirex.m.model.OptionsProperty;
import be.syvirex.m.model.Property;
import be.syvirex.m.model.SyiAd;
import be.syvirex.m.model.TextProperty;
import be.syvirex.m.util.syi.ArcStep;
import be.syvirex.m.util.syi.DynamicPropertiesStep;
import be.syvirex.m.widget.syi.SyiBooleanWidget;
import be.syvirex.m.widget.syi.SyiDynamicPropertiesWidget;
import be.syvirex.m.widget.syi.SyiIntegerWidget;
import be.syvirex.m.widget.syi.SyiOptionsWidget;
import be.syvirex.m.widget.syi.SyiTextWidget;
import be.syvirex.m.widget.syi.SyiUnknownWidget;
import be.syvirex.m.widget.syi.SyiWidget;
import be.syvirex.m.widget.syi.SyiWidgetValidator;
import be.syvirex.m.widget.syi.SyiYearMonthWidget;

import java.util.Calendar;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

import nl.brisabex.android.MpApplication;
import nl.brisabex.android.datamodel.MpDataModel;
import nl.brisabex.android.datamodel.ValuePair;

public class SyiDynamicPropertiesFragment extends Fragment
        implements SyiTextWidget.OnValueChangedListener, Observer, SyiOptionsWidget.OnOptionsSelectedListener,
        SyiYearMonthWidget.OnDateSelectedListener, SyiBooleanWidget.OnValueChangedListener,
        SyiIntegerWidget.OnValueChangedListener {
    /**
     * Container that holds the generated property widgets; other code finds a widget in it by its
     * tag, which is the property id.
     */
    private SyiDynamicPropertiesWidget dynamicOptionsWidget;
    private View progressBarView;
    private View selectArcFirstView;
    private View contentView;
    /**
     * Inflater built from the activity in onCreate and used by the widget factory methods.
     * onCreate runs before onCreateView, so it is already set when addDynamicOptionsToUi inflates
     * the widgets.
     */
    private LayoutInflater inflater;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        inflater = LayoutInflater.from(getActivity());
        // Without this call the framework never invokes onCreateOptionsMenu for this fragment.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_syi_dynamic_properties, container, false);
        // The layout must supply a SyiDynamicPropertiesWidget under this id, otherwise the cast
        // throws ClassCastException.
        dynamicOptionsWidget = (SyiDynamicPropertiesWidget) rootView.findViewById(R.id.dynamic_options_widget);
        progressBarView = rootView.findViewById(R.id.progress_bar);
        selectArcFirstView = rootView.findViewById(R.id.select_arc_first);
        contentView = rootView.findViewById(R.id.dynamic_properties_container);

        // In the empty state (the ad has no category) this view is a shortcut that sends the
        // activity to the ArcStep step.
        selectArcFirstView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((SyiActivity)getActivity()).gotoStep(new ArcStep());
            }
        });

        // The widgets are built before the observers are registered and before updateUiState runs,
        // so the first state shown already matches the widgets that exist.
        addDynamicOptionsToUi();

        // The fragment observes the ad, and the container observes both the ad and the step list.
        // onDestroyView removes all three registrations, so the long-lived model does not keep
        // references to a destroyed view.
        MpDataModel.getSyiAd().addObserver(this);
        MpDataModel.getSyiAd().addObserver(dynamicOptionsWidget);
        MpDataModel.getSyiSteps().addObserver(dynamicOptionsWidget);
        updateUiState();

        return rootView;
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        // This runs after the superclass restores the saved view state, so the model's current
        // values overwrite whatever the widgets restored on their own.
        updateValuesInUi();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.syi_properties, menu);
    }

    /**
     * Copies each model property value into the widget tagged with the property's id. Properties
     * with no widget, either excluded or of an unknown type, are skipped. The alternative-locale
     * title and description are then copied, but only when the text is non-empty, so an empty
     * model value leaves the widget's text unchanged.
     */
    private void updateValuesInUi() {
        if (MpDataModel.getSyiAd().getProperties() != null) {
            for (Property p : MpDataModel.getSyiAd().getProperties()) {
                SyiWidget w = dynamicOptionsWidget.getWidgetWithTag(p.getId());
                if (w != null) {
                    w.setValue(p.getValue());
                }
            }
            String altTitleText = MpDataModel.getSyiAd().getTitle(MpApplication.getAlternativeLocale());
            // The cast requires that a widget tagged alt_title, if one exists, is a SyiTextWidget.
            SyiTextWidget altTitleWidget = (SyiTextWidget) dynamicOptionsWidget.getWidgetWithTag("alt_title");
            if (!TextUtils.isEmpty(altTitleText) && altTitleWidget != null) {
                altTitleWidget.setValue(altTitleText);
            }
            String altDescriptionText = MpDataModel.getSyiAd().getDescription(MpApplication.getAlternativeLocale());
            SyiTextWidget altDescriptionWidget = (SyiTextWidget) dynamicOptionsWidget.getWidgetWithTag("alt_description");
            if (!TextUtils.isEmpty(altDescriptionText) && altDescriptionWidget != null) {
                altDescriptionWidget.setValue(altDescriptionText.toString());
            }
        }
    }

    /**
     * The alternative title and description are shown only when the alt_switcher property holds
     * Boolean true. A null or non-Boolean value counts as off and hides them. If either widget is
     * missing, nothing changes.
     */
    private void updateAltLanguageWidgetsVisibility() {
        SyiTextWidget altTitleWidget = (SyiTextWidget) dynamicOptionsWidget.getWidgetWithTag("alt_title");
        SyiTextWidget altDescriptionWidget = (SyiTextWidget) dynamicOptionsWidget.getWidgetWithTag("alt_description");
        if (altTitleWidget == null || altDescriptionWidget == null)
            return;

        boolean altSwitcherOn = false;
        Object altSwitcherValue = MpDataModel.getSyiAd().getPropertyValue("alt_switcher");
        if (altSwitcherValue instanceof Boolean) {
            altSwitcherOn = (Boolean) altSwitcherValue;
        }
        if (altSwitcherOn) {
            altTitleWidget.setVisibility(View.VISIBLE);
            altDescriptionWidget.setVisibility(View.VISIBLE);
            // This hook lets a subclass turn off the scroll to the newly shown fields.
            if (shouldScrollDownWhenAltLanguageSwitched()) {
                dynamicOptionsWidget.scrollToBottom();
            }
        } else {
            altTitleWidget.setVisibility(View.GONE);
            altDescriptionWidget.setVisibility(View.GONE);
        }
    }

    /**
     * Order matters here: the missing-category check comes first, so an ad without a category
     * shows the empty state even when its properties are not loaded either.
     */
    private void updateUiState() {
        if (MpDataModel.getSyiAd().getCategory() == null) {
            putUiToEmptyState();
        } else if (MpDataModel.getSyiAd().hasNoPropertiesLoaded()) {
            putUiToWaitingState();
        } else {
            putUiToContentState();
        }
    }

    private void putUiToContentState() {
        contentView.setVisibility(View.VISIBLE);
        progressBarView.setVisibility(View.GONE);
        selectArcFirstView.setVisibility(View.GONE);
    }

    private void putUiToWaitingState() {
        contentView.setVisibility(View.GONE);
        progressBarView.setVisibility(View.VISIBLE);
        selectArcFirstView.setVisibility(View.GONE);
    }

    private void putUiToEmptyState() {
        contentView.setVisibility(View.GONE);
        progressBarView.setVisibility(View.GONE);
        selectArcFirstView.setVisibility(View.VISIBLE);
    }

    @Override
    public void onDestroyView() {
        // Deregistration undoes the three addObserver calls made in onCreateView, in reverse
        // order.
        MpDataModel.getSyiSteps().deleteObserver(dynamicOptionsWidget);
        MpDataModel.getSyiAd().deleteObserver(dynamicOptionsWidget);
        MpDataModel.getSyiAd().deleteObserver(this);
        super.onDestroyView();
    }

    /**
     * Clears the container and rebuilds it from the model. It runs once at view creation and again
     * on each DYNAMIC_PROPERTIES notification. The tag set on each widget is the key used later by
     * every change callback and by updateValuesInUi. The alternative-language visibility is
     * refreshed only when the property list is non-null.
     */
    private void addDynamicOptionsToUi() {
        dynamicOptionsWidget.removeAllWidgets();
        List<Property> properties = MpDataModel.getSyiAd().getProperties();
        if (properties != null) {
            for (Property p : properties) {
                if (!DynamicPropertiesStep.PROPERTIES_TO_EXCLUDE_FROM_STEP.contains(p.getId())) {
                    SyiWidget widget = getWidgetForProperty(p);
                    // Unknown property types produce a SyiUnknownWidget, which is discarded here
                    // instead of being added to the form.
                    if (widget != null && !(widget instanceof SyiUnknownWidget)) {
                        widget.setTag(p.getId());
                        widget.setAdPart(SyiAd.Part.DYNAMIC_PROPERTY_VALUE);
                        widget.setValidator(SyiWidgetValidator.forWidget(widget));
                        dynamicOptionsWidget.addWidget(widget);
                    }
                }
            }
            updateAltLanguageWidgetsVisibility();
        }
    }

    /**
     * Maps a property type to a widget. TEXT and URL share the text widget, YEAR and YEAR_MONTH
     * share the year-month widget, and any other type falls through to the unknown widget.
     */
    private SyiWidget getWidgetForProperty(Property p) {
        if (p.getType() == Property.Type.BOOLEAN) {
            return newBooleanWidget(p);
        } else if (p.getType() == Property.Type.TEXT || p.getType() == Property.Type.URL) {
            return newTextWidget(p);
        } else if (p.getType() == Property.Type.INTEGER) {
            return newIntegerWidget(p);
        } else if (p.getType() == Property.Type.OPTION) {
            return newOptionsWidget(p);
        } else if (p.getType() == Property.Type.YEAR_MONTH || p.getType() == Property.Type.YEAR) {
            return newYearMonthWidget(p);
        } else {
            return newUnknownWidget(p);
        }
    }

    /**
     * Inflating with the container as parent but attachToRoot false gives the widget the
     * container's layout params without attaching it; addWidget attaches it later. The value is
     * applied only if it is a Boolean, so a null value keeps the widget's default.
     */
    private SyiBooleanWidget newBooleanWidget(Property p) {
        SyiBooleanWidget widget = (SyiBooleanWidget) inflater.inflate(R.layout.widget_boolean,
                dynamicOptionsWidget, false);
        widget.setTitle(p.getTitle());
        widget.setRequired(p.isRequired());
        if (p.getValue() instanceof Boolean) {
            widget.setValue((Boolean) p.getValue());
        }
        widget.setOnValueChangedListener(this);
        return widget;
    }

    private SyiYearMonthWidget newYearMonthWidget(Property p) {
        SyiYearMonthWidget widget = (SyiYearMonthWidget) inflater.inflate(R.layout.widget_year_month,
                dynamicOptionsWidget, false);
        widget.setTitle(p.getTitle());
        widget.setRequired(p.isRequired());
        // A YEAR property hides the month part; a YEAR_MONTH property keeps it.
        widget.setYearOnly(p.getType() == Property.Type.YEAR);
        // The lowest selectable year is set only when the property has a range-start constraint.
        if (p.getConstraints().hasRangeStartConstraint()) {
            widget.setMinYear(p.getConstraints().getRangeStart());
        }
        if (p.getValue() instanceof Calendar) {
            widget.setValue((Calendar) p.getValue());
        }
        widget.setYearHint(getString(R.string.select_year));
        widget.setMonthHint(getString(R.string.select_month));
        widget.setOnDateSelectedListener(this);
        return widget;
    }

    private SyiOptionsWidget newOptionsWidget(Property p) {
        // An OPTION property must be an OptionsProperty instance, otherwise this throws
        // IllegalArgumentException before anything is inflated.
        if (!(p instanceof OptionsProperty)) {
            throw new IllegalArgumentException("Cannot setup OptionsWidget with " + p.getClass().getSimpleName());
        }
        SyiOptionsWidget widget = (SyiOptionsWidget) inflater.inflate(R.layout.widget_options,
                dynamicOptionsWidget, false);
        widget.setupWith((OptionsProperty) p);
        widget.setListener(this);
        return widget;
    }

    private SyiIntegerWidget newIntegerWidget(Property p) {
        SyiIntegerWidget widget = (SyiIntegerWidget) inflater.inflate(R.layout.widget_integer,
                dynamicOptionsWidget, false);
        widget.setTitle(p.getTitle());
        widget.setRequired(p.isRequired());
        // This relies on every INTEGER property being an IntegerProperty; any other instance makes
        // the cast throw ClassCastException.
        widget.setValue(((IntegerProperty)p).getValue());
        widget.setOnValueChangeListener(this);
        return widget;
    }

    private SyiTextWidget newTextWidget(Property p) {
        if (!(p instanceof TextProperty)) {
            throw new IllegalArgumentException("Cannot setup TextWidget with " + p.getClass().getSimpleName());
        }
        SyiTextWidget widget = (SyiTextWidget) inflater.inflate(R.layout.widget_text,
                dynamicOptionsWidget, false);
        widget.setTitle(p.getTitle());
        widget.setRequired(p.isRequired());
        // The text length is capped only when the property carries a max-length constraint.
        if (p.getConstraints().hasMaxTextLengthConstraint()) {
            widget.setMaxLength(p.getConstraints().getMaxTextLength());
        }
        widget.setValue(((TextProperty)p).getValue());
        widget.setOnValueChangedListener(this);
        return widget;
    }

    /**
     * The property is not used, because the caller discards unknown widgets anyway.
     */
    private SyiUnknownWidget newUnknownWidget(Property p) {
        return (SyiUnknownWidget) inflater.inflate(R.layout.widget_unknown,
                dynamicOptionsWidget, false);
    }

    @Override
    public void onValueChanged(SyiTextWidget widget, CharSequence newValue) {
        if ("alt_title".equals(widget.getTag())) {
            MpDataModel.getSyiAd().setTitle(MpApplication.getAlternativeLocale(), newValue.toString());
        }
        if ("alt_description".equals(widget.getTag())) {
            MpDataModel.getSyiAd().setDescription(MpApplication.getAlternativeLocale(), newValue.toString());
        }
        MpDataModel.getSyiAd().setPropertyValue(widget.getTag().toString(), newValue);
    }

    @Override
    public void onValueChanged(SyiIntegerWidget widget, Integer newValue) {
        MpDataModel.getSyiAd().setPropertyValue(widget.getTag().toString(), newValue);
    }

    @Override
    public void onOptionsSelected(SyiOptionsWidget widget, List<ValuePair> options) {
        // The selected ValuePair list is stored as given, under the widget's property-id tag.
        MpDataModel.getSyiAd().setPropertyValue(widget.getTag().toString(), options);
    }

    @Override
    public void onBeforeListOfOptionsShown(SyiOptionsWidget syiOptionsWidget) {
        // Closes the soft keyboard through the activity's window just before the options list
        // appears.
        MpApplication.hideKeyboard(getActivity().getWindow());
    }

    @Override
    public void onDateSelectedListener(SyiYearMonthWidget widget, Calendar date) {
        MpDataModel.getSyiAd().setPropertyValue(widget.getTag().toString(), date);
    }

    @Override
    public void onValueChanged(SyiBooleanWidget widget, boolean newValue) {
        // The model is written before the visibility refresh because
        // updateAltLanguageWidgetsVisibility reads alt_switcher back from the model, not from the
        // widget.
        MpDataModel.getSyiAd().setPropertyValue(widget.getTag().toString(), newValue);
        if ("alt_switcher".equals(widget.getTag())) {
            updateAltLanguageWidgetsVisibility();
        }
    }

    @Override
    public void update(Observable observable, Object data) {
        if (data == SyiAd.Part.DYNAMIC_PROPERTIES) {
            addDynamicOptionsToUi();
            updateUiState();
        }
    }

    /**
     * Returns true here; a subclass can override it to return false and stop the scroll when the
     * alternative language is switched on.
     */
    protected boolean shouldScrollDownWhenAltLanguageSwitched() {
        return true;
    }
}
