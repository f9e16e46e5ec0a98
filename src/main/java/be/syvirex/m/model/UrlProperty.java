package be.syvirex.m.model;

import be.syvirex.m.api.model.JsonProperty;
import be.syvirex.m.util.UrlUtils;

public class UrlProperty extends TextProperty {

    public UrlProperty(JsonProperty jsonProperty) {
        super(jsonProperty);
    }

    @Override
    public boolean hasValidValue() {
        return super.hasValidValue() && UrlUtils.isValidUrl(getValueForApi());
    }

    @Override
    public String getValueForApi() {
        String result;
        if (getValue() == null) {
            result = null;
        } else {
            String trimmedValue = getValue().trim();
            if (trimmedValue.length() == 0) {
                result = null;
            } else {
                if (!trimmedValue.contains("://")) {
                    result = "http://" + trimmedValue;
                } else {
                    result = trimmedValue;
                }
            }
        }
        return result;
    }
}
