/*
 * Holds one search suggestion: its query text, its kind (arc suggestion, autocompletion or
 * history) and an optional array of arc sections. Two suggestions are equal when all three match,
 * and hashCode is built from the same three fields. The no-argument constructor, the one-argument
 * constructor and fromHistory all leave the type as HISTORY. The nested ArcSection pairs a title
 * with an about text and compares on those two alone.
 */
package be.syvirex.m.model;

import java.util.Arrays;

public class SearchSuggestion {

    public enum Type {
        ARC_SUGGESTION, AUTOCOMPLETION, HISTORY;
    }

    /**
     * HISTORY is the default, so a suggestion built with the no-argument constructor counts as
     * history until the type is assigned.
     */
    public Type type = Type.HISTORY;
    public String search_query;
    public ArcSection[] arc;

    public SearchSuggestion() {
    }

    public SearchSuggestion(String search_query, Type type) {
        this.search_query = search_query;
        this.type = type;
    }

    public static SearchSuggestion fromHistory(String value) {
        return new SearchSuggestion(value, Type.HISTORY);
    }

    public SearchSuggestion(String value) {
        this(value, Type.HISTORY);
    }

    @Override
    public boolean equals(Object o) {
        boolean result = false;
        if (o instanceof SearchSuggestion) {

            SearchSuggestion other = (SearchSuggestion) o;
            boolean isSearchQueryTheSame;
            if (search_query == null) {
                if (other.search_query == null) {
                    isSearchQueryTheSame = true;
                } else {
                    isSearchQueryTheSame = false;
                }
            } else {
                isSearchQueryTheSame = search_query.equals(other.search_query);
            }

            // Arrays.equals compares the arc arrays element by element through ArcSection.equals,
            // and it treats two null arrays as equal.
            result = type == other.type
                    && isSearchQueryTheSame
                    && Arrays.equals(arc, other.arc);
        }
        return result;
    }

    @Override
    public int hashCode() {
        // Multiplies the query hash (skipped when the query is null), the array hash and the enum
        // hash; Arrays.hashCode gives 0 for a null arc, so the product is then 0.
        int result = 7;
        if (search_query != null) {
            result *= search_query.hashCode();
        }
        result = Arrays.hashCode(arc) * result * type.hashCode();
        return result;
    }

    @Override
    public String toString() {
        return "SearchSuggestion{" +
                "type=" + type +
                ", search_query='" + search_query + '\'' +
                ", arc=" + Arrays.toString(arc) +
                '}';
    }

    public static class ArcSection {
        public String title;
        public String about;
        /**
         * No constructor assigns static_id, and equals, hashCode and toString do not read it.
         */
        public String static_id;

        public ArcSection(String title, String about) {
            this.title = title;
            this.about = about;
        }

        public ArcSection() {
            this(null, null);
        }

        @Override
        public boolean equals(Object o) {
            boolean result = false;
            if (o instanceof ArcSection) {
                ArcSection other = (ArcSection) o;
                // Each field is compared null-safely: two null titles match, but a null title
                // never matches a non-null one.
                if ((title == null ? other.title == null : title.equals(other.title))
                        && (about == null ? other.about == null : about.equals(other.about))) {
                    result = true;
                }
            }
            return result;
        }

        @Override
        public int hashCode() {
            // The two field hashes are multiplied, so a null title or about gives a hash of 0.
            return (title == null ? 0 : title.hashCode()) * (about == null ? 0 : about.hashCode());
        }

        @Override
        public String toString() {
            return "ArcSection{" +
                    "title='" + title + '\'' +
                    ", about='" + about + '\'' +
                    '}';
        }
    }
}
