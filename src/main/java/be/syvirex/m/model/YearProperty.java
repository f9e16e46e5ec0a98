/*
 * YearMonthProperty narrowed to a year: the API form and the user form are both the year as a
 * decimal string. It reuses the parent's update-value parsing with a "yyyy" pattern.
 * SimpleDateFormat leaves the unparsed month and day at January 1 of that year.
 */
package be.syvirex.m.model;

import be.syvirex.m.api.model.JsonProperty;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;

public class YearProperty extends YearMonthProperty {

    public YearProperty(JsonProperty jsonProperty) {
        super(jsonProperty);
    }

    @Override
    public Object getValueForApi() {
        String result;
        if (getValue() == null) {
            result = null;
        } else {
            int year = getValue().get(Calendar.YEAR);
            result = String.valueOf(year);
        }
        return result;
    }

    @Override
    protected DateFormat getDateFormatForUpdateValues() {
        // Called by the inherited setValueFromUpdateValues, so update values are read as a bare
        // year.
        return new SimpleDateFormat("yyyy");
    }

    @Override
    public String getValueForUser() {
        // Unlike the parent, this skips DateFormatter and shows only the year number, or an empty
        // string when there is no value.
        String result;
        if (getValue() == null) {
            result = "";
        } else {
            int year = getValue().get(Calendar.YEAR);
            result = String.valueOf(year);
        }
        return result;
    }
}
