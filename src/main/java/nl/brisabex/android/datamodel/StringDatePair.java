/*
 * Serializable pairing of a title with a Date value; the no-argument constructor leaves both null.
 */
package nl.brisabex.android.datamodel;

import java.io.Serializable;
import java.util.Date;

/**
 * Title/value pair - Date + String
 */
public class StringDatePair implements Serializable {

    public String title;
    public Date value;

    public StringDatePair() {}

    public StringDatePair(Date value, String title) {
        this.value = value;
        this.title = title;
    }

}
