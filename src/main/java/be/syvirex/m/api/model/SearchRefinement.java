/*
 * Represents a search filter with an id, title, type and options, which Android can pass between
 * components as a Parcelable. setType with "boolean" in any letter case replaces the options with
 * a localized yes/no pair keyed "1" and "0". Neither constructor does this replacement, even when
 * given a boolean type. Equality and hash use only id, and two null ids are equal.
 */
package be.syvirex.m.api.model;

import android.os.Parcel;
import android.os.Parcelable;

import be.syvirex.m.R;

import com.ebay.ecg.mobile.common.android.util.Lists;

import java.util.ArrayList;
import java.util.List;

import nl.brisabex.android.MpApplication;
import nl.brisabex.android.datamodel.ValuePair;

/**
 * SearchRefinement model.
 */
public class SearchRefinement implements Parcelable {

    public static final String TYPE_RANGE = "range";
    public static final String TYPE_OPTION = "option";
    public static final String TYPE_BOOLEAN = "boolean";
    public static final String TYPE_YEAR = "year";
    /**
     * Rebuilds instances through the private parcel constructor and sizes arrays for Android's
     * Parcelable machinery.
     */
    public static final Parcelable.Creator<SearchRefinement> CREATOR = new Parcelable.Creator<SearchRefinement>() {
        @Override
        public SearchRefinement createFromParcel(Parcel source) {
            return new SearchRefinement(source);
        }

        @Override
        public SearchRefinement[] newArray(int size) {
            return new SearchRefinement[size];
        }
    };
    public String id;
    public String title;

    public List<ValuePair> options;
    private String type;

    public SearchRefinement() {
    }

    public SearchRefinement(String id, List<ValuePair> options, String title, String type) {
        this.id = id;
        this.options = options;
        this.title = title;
        this.type = type;
    }

    /**
     * The read order must match writeToParcel exactly: id, title, type, then options. Changing one
     * side alone would misread every field after the change.
     */
    private SearchRefinement(Parcel parcel) {
        id = parcel.readString();
        title = parcel.readString();
        type = parcel.readString();
        // The list is created first because readTypedList fills the list it is given.
        options = new ArrayList<ValuePair>();
        parcel.readTypedList(this.options, ValuePair.CREATOR);
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;

        // Any options set earlier are overwritten for boolean types; other types keep their
        // current options.
        if (TYPE_BOOLEAN.equalsIgnoreCase(type)) {
            options = newYesNoOptions();
        }
    }

    private List<ValuePair> newYesNoOptions() {
        // Labels are resolved from the application context each time this runs, so they follow the
        // current locale.
        return Lists.newArrayList(
                new ValuePair[]{
                        new ValuePair("1", MpApplication.appContext.getString(R.string.yes)),
                        new ValuePair("0", MpApplication.appContext.getString(R.string.no))
                }
        );
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeString(id);
        parcel.writeString(title);
        parcel.writeString(type);
        parcel.writeTypedList(options);
    }

    @Override
    public boolean equals(Object o) {
        if (o instanceof SearchRefinement) {
            SearchRefinement searchRefinement = (SearchRefinement) o;
            // Handles a null id on either side without throwing.
            return id == null ? searchRefinement.id == null : id.equals(searchRefinement.id);
        }

        return false;
    }

    @Override
    public int hashCode() {
        // A null id hashes to the constant 3, which stays consistent with equals treating null ids
        // as equal.
        return id == null ? 3 : id.hashCode();
    }
}
