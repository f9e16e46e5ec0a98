/*
 * Plain public-field holder for one property: its id, type, title, whether it is required, form
 * hint HTML and nested constraints.
 */
package nl.brisabex.android.capi;

import java.util.List;

import nl.brisabex.android.datamodel.ValuePair;

public class SyiProperties {
    public String id;
    public String type;
    public String title;
    public Constraints constraints;
    public int required;
    public String formHintHtml;

    public static class Constraints {
        public String textFormatRegex;
        public Integer maxTextLength;
        public Integer minimumPrice;
        public Integer maximumPrice;
        public Integer rangeStart;
        public Integer maxPossibleValues;
        /**
         * Alternative constraint sets nest here; boxed Integers stay null when unset, so they
         * differ from 0.
         */
        public List<Constraints> or;
        public List<ValuePair> possibleValues;
    }
}
