/*
 * Holds a list of chosen options as value/title pairs. The API and the update lists carry only the
 * values, users see the titles joined by commas, and updates rebuild the pairs by looking up each
 * value among the constraint's possible values.
 */
package be.syvirex.m.model;

import be.syvirex.m.api.model.JsonProperty;

import java.util.ArrayList;
import java.util.List;

import nl.brisabex.android.datamodel.ValuePair;

import org.json.JSONArray;

public class OptionsProperty extends Property<List<ValuePair>> {

	public OptionsProperty(JsonProperty jsonProperty) {
		super(jsonProperty);
	}

	@Override
	public Object getValueForApi() {
		JSONArray arr = null;
		// An empty list is sent as null, the same as no value.
		if (getValue() != null && (!getValue().isEmpty())) {
			arr = new JSONArray();
			for (ValuePair v : getValue()) { 
				arr.put(v.value);
			}
		}
		
		return arr;
	} 

	@Override
	public String getValueForUser() {
		if (getValue() == null || (getValue().isEmpty())) {
			return "";
		}
		
		StringBuffer valueStringBuffer = new StringBuffer();
		// Titles are joined with ", " between them and the last one gets no separator, so titles
		// A, B and C become "A, B, C".
		for (int i = 0; i < getValue().size() - 1; ++i) {
			valueStringBuffer.append(getValue().get(i).title).append(", ");
		}
		valueStringBuffer.append(getValue().get(getValue().size() - 1).title);
	
		return valueStringBuffer.toString();
	}

	@Override
	public List<String> getValueForUpdateValues() {
		if ((getValueForApi() == null)) {
			return null;
		}
	
		List<String> valuesStringList = new ArrayList<String>();
		for (ValuePair v : getValue()) {
			valuesStringList.add(v.value);
		}
		
		return valuesStringList;
	}
	
	@Override
	public boolean hasValidValue() {
		// A required property needs at least one selected option, and an optional one is always
		// valid.
		if (isRequired()) {
			return getValue() != null && !getValue().isEmpty();
		}
		return true;
	}
	
	@Override
	public void setValueFromUpdateValues(List<String> updateValue) {
		if (updateValue == null) {
			setValue(null);
		} else {
			ArrayList<ValuePair> updatedValues = new ArrayList<ValuePair>();
			for (String key : updateValue) {
				ValuePair pair = new ValuePair(key, titleByKey(key), null);
				updatedValues.add(pair);
			}
			setValue(updatedValues);
		}
	}
	
	/**
	 * Returns the title of the first possible value matching the key, or an empty title when there
	 * are no constraints or no match.
	 */
	private String titleByKey(String key) {
		if (getConstraints() != null) {
			if (getConstraints().getPossibleValues() != null) {
				for (ValuePair pair : getConstraints().getPossibleValues()) {
					if (key.equals(pair.value)) {
						return pair.title;
					}
				}
			}
		}
		return "";
	}
}
