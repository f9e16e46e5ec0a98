/*
 * Property holding a single String. It is valid when not required, or when required and non-empty.
 * It is sent to the API as null when null or empty, and it is loaded from the first element of an
 * update-value list.
 */
package be.syvirex.m.model;

import android.text.TextUtils;

import be.syvirex.m.api.model.JsonProperty;

import java.util.List;

public class TextProperty extends Property<String> {

    public TextProperty(JsonProperty jsonProperty) {
        super(jsonProperty);
    }

    @Override
    public boolean hasValidValue() {
        boolean result;
        if (isRequired()) {
            // TextUtils.isEmpty treats both null and "" as empty, so a whitespace-only value still
            // counts as valid.
            result = !TextUtils.isEmpty(getValue());
        } else {
            result = true;
        }
        return result;
    }

    @Override
    public Object getValueForApi() {
        return getValue() == null || "".equals(getValue()) ? null : getValue();
    }

    @Override
    public String getValueForUser() {
        return getValue();
    }

    @Override
    public void setValueFromUpdateValues(List<String> updateValue) {
        if (updateValue != null && !updateValue.isEmpty()) {
            // Only the first element is used, and any further values are ignored.
            setValue(updateValue.get(0));
        } else {
            setValue(null);
        }
    }
}
