/*
 * Maps the three country choices for search refinement to a display string resource and a code
 * parameter. A choice can be looked up by code or wrapped into a Parcelable. asParcelableCountry
 * copies the code and resource id into a ParcelableCountry, which writes and reads them in a fixed
 * order so it can pass between Android components.
 */
package nl.brisabex.android.datamodel;

import android.os.Parcel;
import android.os.Parcelable;

import be.syvirex.m.R;

import org.jetbrains.annotations.Nullable;

public enum SearchRefineCountry {
    BELGIUM(R.string.search_refine_belgium, "be"),
    NETHERLANDS(R.string.search_refine_the_netherlands, "nl"),
    FRANCE(R.string.search_refine_france, "fr");

    private int displayStringId;
    private String paramValue;

    @Nullable
    public static SearchRefineCountry byCode(String code) {
        if ("be".equals(code)) {
            return BELGIUM;
        } else if ("nl".equals(code)) {
            return NETHERLANDS;
        } else if ("fr".equals(code)) {
            return FRANCE;
        }
        return null;
    }

    SearchRefineCountry(int displayStringId, String paramValue) {
        this.displayStringId = displayStringId;
        this.paramValue = paramValue;
    }

    public int getDisplayStringId() {
        return displayStringId;
    }

    public String getParamValue() {
        return paramValue;
    }

    public ParcelableCountry asParcelableCountry() {
        return new ParcelableCountry(paramValue, displayStringId);
    }

    public static class ParcelableCountry implements Parcelable {

        private String code;
        /**
         * Holds the display string resource id taken from displayStringId, not a text.
         */
        private int name;

        public ParcelableCountry(String code, int name) {
            this.code = code;
            this.name = name;
        }

        /**
         * Reads code then name, matching the order writeToParcel writes them; swapping either side
         * would misread the parcel.
         */
        private ParcelableCountry(Parcel source) {
            this.code = source.readString();
            this.name = source.readInt();
        }

        public String getCode() {
            return code;
        }

        public int getName() {
            return name;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(code);
            dest.writeInt(name);
        }

        public static final Creator<ParcelableCountry> CREATOR = new Creator<ParcelableCountry>() {
            public ParcelableCountry createFromParcel(Parcel source) {
                return new ParcelableCountry(source);
            }

            public ParcelableCountry[] newArray(int size) {
                return new ParcelableCountry[size];
            }
        };
    }
}
