/*
 * Serializable attribute with a name, a unit and a value wrapped in a nested object that holds
 * only a name.
 */
package nl.brisabex.android.datamodel;

import java.io.Serializable;

public class CapiMpAttribute implements Serializable{

    public String name;
    public Value value;
    public String unit;

    public static class Value implements Serializable{
        public String name;
    }

}
