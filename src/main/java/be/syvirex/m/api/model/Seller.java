/*
 * Holds a seller profile from the API, with several fields wrapped in pair types. Getters unwrap
 * the value and return null when the wrapper is missing, or -1 for a missing rating. Contact flags
 * are ints where only 1 means enabled, and missing contact preferences mean disabled.
 */
package be.syvirex.m.api.model;

import java.util.Date;

import nl.brisabex.android.datamodel.LocationInfo;
import nl.brisabex.android.datamodel.StringDatePair;
import nl.brisabex.android.datamodel.StringIntPair;
import nl.brisabex.android.datamodel.ValuePair;
import nl.brisabex.android.utils.DateFormatter;

public class Seller {
    public int uid;

    public ContactPreferences contact_preferences;
    public ValuePair phonenumber;
    public ValuePair name;
    public StringIntPair rating;
    public LocationInfo location;
    public StringDatePair registration_date;

    public String photo_url;

    public int getUid() {
        return uid;
    }

    public String getPhoneNumber() {
        return phonenumber == null ? null : phonenumber.value;
    }

    public String getName() {
        return name == null ? null : name.value;
    }

    public int getRating() {
        // The -1 sentinel separates a missing rating from a real rating of 0.
        return rating == null ? -1 : rating.value;
    }

    public String getFormattedRegistrationDate() {
        // Formatting relative to today is left to DateFormatter; a missing registration date gives
        // null without calling it.
        return registration_date == null ? null : DateFormatter.getDateRelativeToToday(registration_date.value);
    }

    public Date getRegistrationDate() {
        return registration_date == null ? null : registration_date.value;
    }

    public boolean isChatEnabled() {
        // A value of 0, 2 or any value other than 1 also gives false.
        return contact_preferences != null ? contact_preferences.chat_enabled == 1 : false;
    }

    public boolean isEmailEnabled() {
        return contact_preferences != null ? contact_preferences.email_enabled == 1 : false;
    }

    /**
     * Flags are plain ints, so a field missing from the JSON defaults to 0 and reads as disabled.
     */
    public static class ContactPreferences {
        public int chat_enabled;
        public int chat_email_notifications;
        public int email_enabled;
    }
}
