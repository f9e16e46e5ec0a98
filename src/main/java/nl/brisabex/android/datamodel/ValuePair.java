/*
 * Holds a title and value, plus an untyped update_value, and can be passed through an Android
 * Parcel or copied. Equality and hash code depend on value alone, so two pairs with the same value
 * and different titles are equal.
 */
package nl.brisabex.android.datamodel;

import android.os.Parcel;
import android.os.Parcelable;

public class ValuePair implements Parcelable {

    public String title;
    public String value;
    public Object update_value;

    public ValuePair() {
        this(null, null, null);
    }

    public ValuePair(String value, String title) {
        this(value, title, null);
    }

    public ValuePair(String value, String title, Object update_value) {
        this.value = value;
        this.title = title;
        this.update_value = update_value;
    }

    protected ValuePair(Parcel in) {
        this.value = in.readString();
        this.title = in.readString();
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof ValuePair)) {
            return false;
        }
        ValuePair other = (ValuePair) o;
        return value.equals(other.value);
    }

    @Override
    public int hashCode() {
        return value.hashCode();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        // Writes value then title, the order the Parcel constructor reads them; update_value is
        // not written, so a pair rebuilt from a parcel has it null.
        parcel.writeString(value);
        parcel.writeString(title);
    }

    public static final Creator<ValuePair> CREATOR = new Creator<ValuePair>() {
        @Override  public ValuePair createFromParcel(Parcel in) {
            return new ValuePair(in);
        }

        @Override  public ValuePair[] newArray(int size) {
            return new ValuePair[size];
        }
    };

    public ValuePair copy() {
        return new ValuePair(value, title, update_value);
    }
}
