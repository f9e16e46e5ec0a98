/*
 * Serializable description of an attribute: its type, a destination attribute name and a map of
 * string values.
 */
package nl.brisabex.android.datamodel;

import java.io.Serializable;
import java.util.HashMap;

public class AttributeMetadata implements Serializable {

    public String attributeType;

    public String destinationAttribute;

    public HashMap<String, String> values;
}
