/*
 * Holds text keyed by language code. Only the API form is built, as a JSON object of the non-empty
 * texts, while user text is always empty and update values are neither read nor produced.
 */
package be.syvirex.m.model;

import be.syvirex.m.Logger;
import be.syvirex.m.api.model.JsonProperty;

import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class LocalizedTextProperty extends Property<Map<String, String>> {

	public LocalizedTextProperty(JsonProperty jsonProperty) { super(jsonProperty); }

	@Override
	public Object getValueForApi() {
		JSONObject obj = null;
		if (getValue() != null) {
			try {
				obj = new JSONObject();
				for (String lang : getValue().keySet()) {
					String text = getValue().get(lang);
					if (text != null && (!"".equals(text))) {
						obj.put(lang, text);
					}
				}
			} catch (JSONException e) {
				// Any JSON error drops the whole object, so the API gets null rather than a
				// partial map.
				Logger.e("TWH", "Cannot serialize localized value to JSON", e);
				obj = null;
			}
		}
		
		return obj;
	}

	@Override
	public String getValueForUser() {
		return "";
	}
	
	@Override
	public void setValueFromUpdateValues(List<String> updateValue) {
	}
	
	@Override
	public List<String> getValueForUpdateValues() {
		return null;
	}
}
