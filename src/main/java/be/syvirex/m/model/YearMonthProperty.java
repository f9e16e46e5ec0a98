/*
 * Property holding a Calendar for a year and month. The API form is a "yyyy-MM" string built by
 * hand from the calendar's fields. Update values are parsed with the format returned by
 * getDateFormatForUpdateValues, so a subclass can change the pattern. The user form comes from
 * DateFormatter without the day of the month.
 */
package be.syvirex.m.model;

import be.syvirex.m.Logger;
import be.syvirex.m.api.model.JsonProperty;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import nl.brisabex.android.utils.DateFormatter;

public class YearMonthProperty extends Property<Calendar> {

    public YearMonthProperty(JsonProperty jsonProperty) {
        super(jsonProperty);
    }

    @Override
    public void setValue(Calendar value) {
        super.setValue(value);
    }

    @Override
    public Object getValueForApi() {
        String result;
        if (getValue() == null) {
            result = null;
        } else {
            int year = getValue().get(Calendar.YEAR);
            // Calendar.MONTH counts from 0, so March reads as 2 and becomes 3, which the branch
            // below zero-pads to year + "-03".
            int month = getValue().get(Calendar.MONTH) + 1;
            if (month < 10) {
                result = year + "-0" + month;
            } else {
                result = year + "-" + month;
            }
        }
        return result;
    }

    @Override
    public String getValueForUser() {
        return getValue() == null ? "" : DateFormatter.getFormattedDateWithoutDayOfMonth(getValue().getTime());
    }

    @Override
    public void setValueFromUpdateValues(List<String> updateValue) {
        if (updateValue != null && !updateValue.isEmpty()) {
            // The format is fetched on each call from the overridable method, so YearProperty
            // parses with "yyyy" here.
            DateFormat apiDateFormat = getDateFormatForUpdateValues();
            try {
                // Only the first element is parsed. A parse failure is logged and clears the value
                // to null rather than keeping the previous one.
                Date parsedDate = apiDateFormat.parse(updateValue.get(0));
                // The parsed instant replaces the time of a new default-zone Calendar.
                Calendar value = Calendar.getInstance();
                value.setTime(parsedDate);
                setValue(value);
            } catch (ParseException e) {
                Logger.e("TWH", "Cannot parse date " + updateValue.get(0), e);
                setValue(null);
            }
        } else {
            setValue(null);
        }
    }

    /**
     * Returns format that should be used for parsing and formatting string in updateValues
     *
     * @return format for updateValues
     */
    protected DateFormat getDateFormatForUpdateValues() {
        // Matches the year-month string that getValueForApi writes, so an API value parses back to
        // the same month.
        return new SimpleDateFormat("yyyy-MM");
    }

    @Override
    public String toString() {
        // Prints id and type with either "null" or the full Date text of the calendar.
        return getValue() == null ? (getId() + ":" + getType() + ":null")
                : (getId() + ":" + getType() + ":" + getValue().getTime().toString());
    }

}
