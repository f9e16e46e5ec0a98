/*
 * Holds a title with lists of display values, update values and raw values, plus a sort index, and
 * supplies COMPARATOR to order such pairs. Raw value and sort index are private fields bound to
 * the JSON names raw_value and sort_index through Jackson annotations, while the others are
 * public. The String constructors wrap each non-null argument into a one-element list and leave
 * null arguments as null lists.
 */
package nl.brisabex.android.datamodel;

import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.codehaus.jackson.annotate.JsonProperty;
import org.jetbrains.annotations.NotNull;

public class ValueArrayPair {
    public List<String> value;
    public List<String> update_value;
    @JsonProperty("raw_value")
    private List<String> rawValue;
    public String title;
    @JsonProperty("sort_index")
    private double sortIndex;

    public ValueArrayPair() {
    }

    public ValueArrayPair(List<String> value, List<String> update_value, List<String> rawValue, String title) {
        this.value = value;
        this.update_value = update_value;
        this.title = title;
        this.rawValue = rawValue;
    }

    public ValueArrayPair(List<String> value, List<String> update_value, List<String> rawValue, String title, double sortIndex) {
        this(value, update_value, rawValue, title);
        this.sortIndex = sortIndex;
    }

    /**
     * Arrays.asList and Collections.singletonList both give lists that cannot grow, so adding to
     * value, update_value or rawValue built here throws; use the List constructor if they must be
     * extended.
     */
    public ValueArrayPair(String value, String update_value, String rawValue, String title) {
        if (value != null) {
            this.value = Arrays.asList(value);
        }
        if (update_value != null) {
            this.update_value = Arrays.asList(update_value);
        }
        if (rawValue != null) {
            this.rawValue = Collections.singletonList(rawValue);
        }
        this.title = title;
    }

    public ValueArrayPair(String value, String update_value, String rawValue, String title, double sortIndex) {
        this(value, update_value, rawValue, title);
        this.sortIndex = sortIndex;
    }

    public double getSortIndex() {
        return sortIndex;
    }

    public List<String> getRawValue() {
        return rawValue;
    }

    public static final Comparator<ValueArrayPair> COMPARATOR = new Comparator<ValueArrayPair>() {

        @Override
        public int compare(ValueArrayPair one, ValueArrayPair other) {
            int ret = 0;
            if (one == null) {
                if (other == null)
                    ret = 0;
                else
                    ret = 1;
            } else {
                if (other == null)
                    ret = -1;
                else {
                    if (haveEqualIndices(one, other)) {
                        ret = compareTitles(one, other);
                    } else {
                        double diff = one.getSortIndex() - other.getSortIndex();
                        if (diff < 0) {
                            ret = -1;
                        } else {
                            ret = 1;
                        }
                    }
                }
            }
            return ret;
        }

        private boolean haveEqualIndices(@NotNull ValueArrayPair one, @NotNull ValueArrayPair other) {
            // Treats indices closer than 0.000001 as equal, so 0.1+0.2 and 0.3 count as a tie and
            // fall through to the title comparison.
            return Math.abs(one.getSortIndex() - other.getSortIndex()) < 0.000001;
        }

        private int compareTitles(@NotNull ValueArrayPair one, @NotNull ValueArrayPair other) {
            int comparison;
            if (one.title == null) {
                if (other.title == null) comparison = 0;
                else comparison = 1;
            } else {
                if (other.title == null) comparison = -1;
                else comparison =one.title.compareTo(other.title);
            }

            return comparison;
        }
    };
}
