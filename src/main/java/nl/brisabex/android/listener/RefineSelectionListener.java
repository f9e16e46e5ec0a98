/*
 * Callback contract for reporting chosen search refinements: attribute values, a price range,
 * location settings, countries, languages, and a request for more categories.
 */
package nl.brisabex.android.listener;

import java.util.ArrayList;
import java.util.List;

import nl.brisabex.android.datamodel.SearchRefineCountry;
import nl.brisabex.android.datamodel.SearchRefineLanguage;

/**
 * Callback interface to notify about selected search refinements.
 */
public interface RefineSelectionListener {
    void onAttributeValuesSelected(String key, String name, List<String> values);

    /**
     * Both bounds are boxed Integers, so a caller can pass null for either one.
     */
    void priceRangeSelected(Integer min, Integer max);

    void onLocationRefinementChanged(int distance, boolean nationwide, String pcid, List<String> lbls);

    void countriesSelected(ArrayList<SearchRefineCountry> selectedCountries);

    void languagesSelected(ArrayList<SearchRefineLanguage> selectedLanguages);

    void moreCategoriesSelected();
}
