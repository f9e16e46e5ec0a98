/*
 * Adds a countries refinement row to a parent view and lets the user pick countries in a
 * multi-choice dialog. init must run first: it stores the session id, listener, resources and
 * value label that the click handler uses later, then adds the row and shows the current
 * selection. Each click builds a fresh dialog over a copy of the session's countries. Checking or
 * unchecking changes only that copy, cancel discards it, and OK writes the label and passes the
 * copy to the RefineSelectionListener.
 */
package nl.brisabex.android.uielements;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import be.syvirex.m.R;
import be.syvirex.m.search.SearchParams;

import com.ebay.ecg.mobile.common.android.util.Function;
import com.ebay.ecg.mobile.common.android.util.Joiner;
import com.ebay.ecg.mobile.common.android.util.Lists;

import java.util.ArrayList;
import java.util.List;

import nl.brisabex.android.MpApplication;
import nl.brisabex.android.datamodel.SearchRefineCountry;
import nl.brisabex.android.listener.RefineSelectionListener;

public class RefineCountriesView {
    private int searchSessionId;
    private RefineSelectionListener refineSelectionListener;
    private TextView refineCountriesItemLabelTextView;
    private Resources resources;

    /**
     * The session is looked up by id at click time, so the dialog starts from the search
     * parameters as they are then.
     */
    private final View.OnClickListener countriesSelectionListener = new View.OnClickListener() {
        @Override
        public void onClick(final View view) {
            final Context context = view.getContext();
            final AlertDialog.Builder dialog = new AlertDialog.Builder(context);
            dialog.setTitle(R.string.search_refine_countries);
            dialog.setCancelable(true);
            final SearchParams searchParams = MpApplication.getSearchController().getSearchSession(searchSessionId).searchParams;

            // The copy keeps dialog toggles away from the session's own list until the listener is
            // told on OK.
            final ArrayList<SearchRefineCountry> countries = new ArrayList<SearchRefineCountry>(
                    searchParams.getCountries());

            // Both arrays are filled in enum declaration order, so dialog index i always
            // corresponds to SearchRefineCountry.values()[i].
            final String[] items = new String[SearchRefineCountry.values().length];
            final boolean[] checkedItems = new boolean[SearchRefineCountry.values().length];
            int i = 0;
            for (final SearchRefineCountry refineCountry : SearchRefineCountry.values()) {
                items[i] = context.getString(refineCountry.getDisplayStringId());
                checkedItems[i] = countries.contains(refineCountry);
                i++;
            }

            dialog.setMultiChoiceItems(items, checkedItems, new DialogInterface.OnMultiChoiceClickListener() {
                @Override
                public void onClick(final DialogInterface dialog, final int realCountryIndex, final boolean isChecked) {

                    // The dialog index maps straight back to the enum constant because of that
                    // shared ordering.
                    final SearchRefineCountry country = SearchRefineCountry.values()[realCountryIndex];

                    if (isChecked) {
                        countries.add(country);
                    } else {
                        countries.remove(country);
                    }
                }
            });

            // set a negative / no button
            dialog.setNegativeButton(R.string.cancel, null);

            // set a positive / yes button
            dialog.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(final DialogInterface dialog, final int which) {
                    // The label is updated before the listener is notified, both from the same
                    // edited copy.
                    setItemLabelTextInContainer(countries);
                    refineSelectionListener.countriesSelected(countries);
                }
            });

            // show it
            dialog.create().show();
        }
    };

    private void setItemLabelTextInContainer(List<SearchRefineCountry> selectedCountries) {
        refineCountriesItemLabelTextView.setText(findTextLabelFrom(selectedCountries));
    }

    private String findTextLabelFrom(List<SearchRefineCountry> selectedCountries) {
        String labelText;
        // An empty list or a list of exactly three gets the all-countries text; any other size
        // lists display names, e.g. two countries become "A, B".
        if (selectedCountries.size() == 0 || selectedCountries.size() == 3) {
            labelText = resources.getString(R.string.search_refine_all_countries);
        }
        else {
            final Function<SearchRefineCountry, String> toDisplayString = new Function<SearchRefineCountry, String>() {
                @Override
                public String execute(SearchRefineCountry searchRefineCountry) {
                    return resources.getString(searchRefineCountry.getDisplayStringId());
                }
            };
            labelText = Joiner.on(", ").join(Lists.map(selectedCountries, toDisplayString));
        }
        return labelText;
    }

    public void init(final Activity activity, final ViewGroup parent, final int searchId, final RefineSelectionListener refineSelectionListener) {
        this.searchSessionId = searchId;
        this.refineSelectionListener = refineSelectionListener;

        this.resources = activity.getResources();

        // add refine countries item
        final View refineSearchAttributeItem = activity.getLayoutInflater().inflate(R.layout.refine_search_attribute_item, parent, false);
        // A fixed id lets this row be found in the parent later.
        refineSearchAttributeItem.setId(R.id.refine_country_view);
        final TextView refineCountriesItemTextView = (TextView) refineSearchAttributeItem.findViewById(R.id.itemName);
        refineCountriesItemTextView.setText(R.string.search_refine_countries);
        refineSearchAttributeItem.setOnClickListener(countriesSelectionListener);
        refineCountriesItemLabelTextView = (TextView) refineSearchAttributeItem.findViewById(R.id.itemValue);

        parent.addView(refineSearchAttributeItem);

        // show the currently selected countries
        final SearchParams currentSearch = MpApplication.getSearchController().getSearchSession(searchId).searchParams;
        // The initial label uses the same formatting as after OK, taken from the session's current
        // countries.
        setItemLabelTextInContainer(currentSearch.getCountries());
    }
}
