/*
 * Holds a yes/no form value: the API receives 1 or 0, the user text is String.valueOf of the
 * Boolean, and update values are read back from their first entry only.
 */
package be.syvirex.m.model;

import be.syvirex.m.api.model.JsonProperty;

import java.util.List;

public class BooleanProperty extends Property<Boolean> {

    public BooleanProperty(JsonProperty jsonProperty) { super(jsonProperty); }

    @Override
    public Object getValueForApi() {
        // A null value is sent as 0, the same as false.
        return getValue() == null ? 0 : getValue() ? 1 : 0;
    }

    @Override
    public String getValueForUser() {
        return String.valueOf(getValue());
    }

    @Override
    public void setValueFromUpdateValues(List<String> updateValue) {
        if (updateValue == null || updateValue.isEmpty()) {
            setValue(null);
        } else {
            setValue("1".equals(updateValue.get(0)));
        }
    }
}
