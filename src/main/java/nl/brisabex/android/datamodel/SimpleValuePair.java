/*
 * Serializable holder for a title, a display value and a raw value, all public and mutable.
 */
package nl.brisabex.android.datamodel;

import java.io.Serializable;

/**
 * Title/value pair
 */
public class SimpleValuePair implements Serializable {

    public String title;
    public String value;
    public String raw_value;

    /**
     * Leaves all three fields null.
     */
    public SimpleValuePair() {
        this(null, null, null);
    }

    public SimpleValuePair(String title, String value, String raw_value) {
        this.title = title;
        this.value = value;
        this.raw_value = raw_value;
    }
}
