/*
 * Copies the refinements stored in a search session's parameters into the car search screen's
 * widgets, so the screen shows the current filter. The constructor looks up every widget once in
 * the given root view, and each update method reads only `searchSessionWithResult.searchParams`,
 * plus the session's refinement definitions for the generic attribute rows. `updateWidgets` runs
 * all updates in turn. The attribute-row pass skips the language row and ends by filling it
 * through `updateLanguageWidget`, so the language row is refreshed on every full update.
 */
package be.syvirex.m.activities.cars;

import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import be.syvirex.m.R;
import be.syvirex.m.api.model.SearchRefinement;
import be.syvirex.m.search.SearchParams;
import be.syvirex.m.search.SearchSession;
import be.syvirex.m.util.UiUtils;
import be.syvirex.m.widget.RefinementRangeWidget;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import nl.brisabex.android.capi.CategoryLevel;
import nl.brisabex.android.datamodel.SearchRefineLanguage;
import nl.brisabex.android.utils.SearchAttributeCache;

public class CarsWidgetsUpdater {
    private final ViewGroup otherAttributesContainer;

    private final RefinementRangeWidget refinePriceWidget;
    private final RefinementRangeWidget refineYearWidget;
    private final RefinementRangeWidget refineMileageWidget;
    private final TextView merkView;
    private final View rootView;

    /**
     * The root view must hold the price, year and mileage range widgets, the attributes container
     * and the `merk` text view; the casts fail if any of them has another type.
     */
    CarsWidgetsUpdater(View rootView) {
        this.rootView = rootView;
        this.refinePriceWidget = (RefinementRangeWidget) rootView.findViewById(R.id.price);
        this.refineYearWidget = (RefinementRangeWidget) rootView.findViewById(R.id.year);
        this.refineMileageWidget = (RefinementRangeWidget) rootView.findViewById(R.id.mileage);
        this.otherAttributesContainer = (ViewGroup) rootView.findViewById(R.id.other_attributes_container);
        this.merkView = (TextView) rootView.findViewById(R.id.merk);
    }

    void updateWidgets(SearchSession searchSessionWithResult) {
        updatePriceWidget(searchSessionWithResult);
        updateYearWidget(searchSessionWithResult);
        updateMileageWidget(searchSessionWithResult);
        updateMerkWidget(searchSessionWithResult);
        updateOtherAttributes(searchSessionWithResult);
    }

    /**
     * Reads the lower and upper mileage bounds from the `km_stand` and `km_stand__tot`
     * refinements. An empty or null string becomes `VALUE_NOT_SET`, and a non-numeric string makes
     * `Integer.valueOf` throw `NumberFormatException`.
     */
    void updateMileageWidget(SearchSession searchSessionWithResult) {
        SearchParams searchParams = searchSessionWithResult.searchParams;
        String mileageFrom = searchParams.getFirstRefinementValue("km_stand");
        String mileageTo = searchParams.getFirstRefinementValue("km_stand__tot");

        RefinementRangeWidget.Value mileageFromValue;
        if (!TextUtils.isEmpty(mileageFrom))
            mileageFromValue = new RefinementRangeWidget.Value(Integer.valueOf(mileageFrom));
        else
            mileageFromValue = new RefinementRangeWidget.Value(SearchParams.VALUE_NOT_SET);

        RefinementRangeWidget.Value mileageToValue;
        if (!TextUtils.isEmpty(mileageTo))
            mileageToValue = new RefinementRangeWidget.Value(Integer.valueOf(mileageTo));
        else
            mileageToValue = new RefinementRangeWidget.Value(SearchParams.VALUE_NOT_SET);

        refineMileageWidget.setSelectedRange(mileageFromValue, mileageToValue);
    }

    /**
     * The missing-value rule differs by end here: a missing lower year becomes `VALUE_NOT_SET`,
     * but a missing upper year becomes the current calendar year. For example, `auto_bj` = "2005"
     * with no `auto_bj__tot` selects 2005 up to this year.
     */
    void updateYearWidget(SearchSession searchSessionWithResult) {
        SearchParams searchParams = searchSessionWithResult.searchParams;
        String yearFrom = searchParams.getFirstRefinementValue("auto_bj");
        String yearTo = searchParams.getFirstRefinementValue("auto_bj__tot");

        Calendar calendar = Calendar.getInstance();
        RefinementRangeWidget.Value yearFromValue;
        if (!TextUtils.isEmpty(yearFrom))
            yearFromValue = new RefinementRangeWidget.Value(Integer.valueOf(yearFrom));
        else
            yearFromValue = new RefinementRangeWidget.Value(SearchParams.VALUE_NOT_SET);

        RefinementRangeWidget.Value yearToValue;
        if (!TextUtils.isEmpty(yearTo))
            yearToValue = new RefinementRangeWidget.Value(Integer.valueOf(yearTo));
        else
            yearToValue = new RefinementRangeWidget.Value(calendar.get(Calendar.YEAR));

        refineYearWidget.setSelectedRange(yearFromValue, yearToValue);
    }

    /**
     * Unlike mileage and year, an unset price end is not passed on as `VALUE_NOT_SET`. An unset
     * minimum becomes `Integer.MIN_VALUE` and an unset maximum becomes `Integer.MAX_VALUE`, so the
     * widget gets an open-ended range.
     */
    void updatePriceWidget(SearchSession searchSessionWithResult) {
        SearchParams searchParams = searchSessionWithResult.searchParams;
        int minPrice = searchParams.getFromPrice();
        int maxPrice = searchParams.getToPrice();

        RefinementRangeWidget.Value minPriceValue;
        if (minPrice == SearchParams.VALUE_NOT_SET)
            minPriceValue = new RefinementRangeWidget.Value(Integer.MIN_VALUE);
        else
            minPriceValue = new RefinementRangeWidget.Value(minPrice);

        RefinementRangeWidget.Value maxPriceValue;
        if (maxPrice == SearchParams.VALUE_NOT_SET)
            maxPriceValue = new RefinementRangeWidget.Value(Integer.MAX_VALUE);
        else
            maxPriceValue = new RefinementRangeWidget.Value(maxPrice);

        refinePriceWidget.setSelectedRange(minPriceValue, maxPriceValue);
    }

    /**
     * Each child of the container must carry its `SearchRefinement` as the view tag, because the
     * cast relies on it.
     */
    private void updateOtherAttributes(SearchSession searchSessionWithResult) {
        int childCount = otherAttributesContainer.getChildCount();
        for (int i = 0; i < childCount; i++) {
            View itemView = otherAttributesContainer.getChildAt(i);
            SearchRefinement refinementAttr = (SearchRefinement) itemView.getTag();

            // The language row is skipped here because its value comes from `getLanguages()` and
            // is set by `updateLanguageWidget` after the loop.
            if ("language".equals(refinementAttr.id))
                continue;

            ArrayList<String> refinementValue = searchSessionWithResult.searchParams.getRefinementValue(refinementAttr.id);
            TextView itemValueView = (TextView) itemView.findViewById(R.id.itemValue);
            // A row shows the "no refinement" text when nothing is selected for its id, or, below,
            // when the session has no refinement definition for that id.
            if (refinementValue == null || refinementValue.isEmpty()) {
                itemValueView.setText(R.string.no_refinement);
                continue;
            }

            SearchRefinement searchRefinement = searchSessionWithResult.getRefinementByKey(refinementAttr.id);
            if (searchRefinement == null) {
                itemValueView.setText(R.string.no_refinement);
                continue;
            }

            // Only "option" and "boolean" refinements get a new display string built from their
            // selected values. Range refinements, and any other type, keep whatever text the row
            // already shows.
            if ("range".equals(searchRefinement.getType())) {
                // range refinements keep their current text
            } else if ("option".equals(searchRefinement.getType()) ||
                    "boolean".equals(searchRefinement.getType())) {
                String selectedAttributes = SearchAttributeCache.getAttributeValueDisplayString(
                        searchRefinement, refinementValue);
                itemValueView.setText(selectedAttributes);
            }
        }

        updateLanguageWidget(searchSessionWithResult);
    }

    /**
     * At the `AFDELING` level no brand is chosen, so the "no refinement" text is shown. At the
     * `CATEGORIE` level the parent's name is put in front: a parent named "X" with a category "Y"
     * shows "X Y". Any other level shows its own display name alone.
     */
    void updateMerkWidget(SearchSession searchSessionWithResult) {
        CategoryLevel category = searchSessionWithResult.searchParams.getCategoryLevel();
        if (category.getLevel() == CategoryLevel.Level.AFDELING) {
            merkView.setText(rootView.getContext().getString(R.string.no_refinement));
        } else {
            String merkText = category.getDisplayName();
            if (category.getLevel() == CategoryLevel.Level.CATEGORIE) {
                merkText = category.getParentLevel().getDisplayName() + " " + merkText;
            }
            merkView.setText(merkText);
        }
    }

    /**
     * The language row may be missing from the layout, in which case nothing happens. With exactly
     * one language selected its own string is shown; with zero or several, the lower-cased "all
     * languages" string is shown.
     */
    void updateLanguageWidget(SearchSession searchSessionWithResult) {
        View languagesContainerView = rootView.findViewById(R.id.refine_language_view);
        if (languagesContainerView != null) {
            List<SearchRefineLanguage> selectedCountries = searchSessionWithResult.searchParams.getLanguages();
            String valueText;
            if (selectedCountries.size() == 1)
                valueText = rootView.getContext().getString(selectedCountries.get(0).getDisplayStringId());
            else
                valueText = rootView.getContext().getString(R.string.search_refine_all_languages).toLowerCase();
            UiUtils.setText(languagesContainerView.findViewById(R.id.itemValue), valueText);
        }
    }
}
