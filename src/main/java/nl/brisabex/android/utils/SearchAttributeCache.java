package nl.brisabex.android.utils;

import android.text.TextUtils;

import be.syvirex.m.api.model.SearchRefinement;

import java.util.ArrayList;
import java.util.List;

import nl.brisabex.android.datamodel.ValuePair;

/**
 * Cache solely used to convert the value to a string
 */
public class SearchAttributeCache {

	/**
	 * Get the Display string for all the Values that were selected
	 * 
	 * @return Comma separated string with a title for every value that is selected
	 */
    public static String getAttributeValueDisplayString(final SearchRefinement filterDefinition, final ArrayList<String> selectedValues) {

    	// A null list gives "" without touching filterDefinition.
    	String displayString = "";
    	if(selectedValues == null) {
    		return displayString;
    	}
    	
    	// Values with no matching option are skipped, so separators only join found titles:
    	// ["a","x","b"] with x unknown gives "A, B".
    	for(String value : selectedValues) {
    		String valueDisplayString = SearchAttributeCache.getValueString(value, filterDefinition.options);
            if(valueDisplayString != null) {
                if(!TextUtils.isEmpty(displayString)) {
                    displayString += ", ";
                }

        		displayString += valueDisplayString;
        	}
    	}
        return displayString;
    }
    
	/**
	 * Get String with value id
	 * 
	 * @param valueId value to get the title for
	 *
	 * @return String with the value title or null if not found.
	 */
    public static String getValueString(final String valueId, final List<ValuePair> values) {
    	for(final ValuePair value : values) {
    		// The first option with an equal value wins. Returns null when none match.
    		if(value.value.equals(valueId)) {
    			return value.title;
    		}
    	}

        return null;
    }
}
