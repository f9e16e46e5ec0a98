/*
 * Serializable pairing of a title with an int value; copy builds a new pair from the same two
 * values.
 */
package nl.brisabex.android.datamodel;

import java.io.Serializable;

/**
 * Title/value pair - String + Int
 */
public class StringIntPair implements Serializable {

    public String title;
    public int value;

    public StringIntPair() {}

    public StringIntPair(int value, String title) {
        this.value = value;
        this.title = title;

    }

    public StringIntPair copy() {
        return new StringIntPair(value, title);
    }
}
