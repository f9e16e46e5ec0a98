/*
 * Value object pairing a custom dimension index with its string value, with factory methods that
 * derive the value from search state. The index constants come from GaCustomDimensions, and
 * equality covers both fields, so instances can be compared or used as keys.
 */
package be.syvirex.m.tracking;

import android.support.annotation.NonNull;

import be.syvirex.m.search.SearchParams;

import nl.brisabex.android.capi.SearchRequestBuilder;

import org.jetbrains.annotations.NotNull;

public class CustomDimensionInfo {
    public static CustomDimensionInfo savedSearchCategory(SearchParams params) {
        // Uses the category's level path, or "/" when no category level is set.
        String level = params.getCategoryLevel() != null ? params.getCategoryLevel().getLevelPath() : "/";
        return new CustomDimensionInfo(GaCustomDimensions.INDEX_SAVED_SEARCH_CATEGORY, level);
    }

    public static CustomDimensionInfo sortOrder(SearchParams.SortOrder sortOrder) {
        return new CustomDimensionInfo(GaCustomDimensions.INDEX_SORT_ORDER, sortOrder.toString());
    }

    public static CustomDimensionInfo searchTotalResults(int totalResults) {
        return new CustomDimensionInfo(GaCustomDimensions.INDEX_SEARCH_TOTAL_RESULTS, String.valueOf(totalResults));
    }

    public static CustomDimensionInfo pageNumber(SearchParams params) {
        // Converts the result offset to a 1-based page: an offset below SEARCH_RESULTS_PER_REQUEST
        // gives 1, and an offset of exactly twice that constant gives 3.
        return new CustomDimensionInfo(GaCustomDimensions.INDEX_PAGE_NUMBER, String.valueOf((params.getOffset() / SearchRequestBuilder.SEARCH_RESULTS_PER_REQUEST) + 1));
    }

    public final int index;
    @NotNull public final String value;

    public CustomDimensionInfo(int index, @NonNull String value) {
        this.index = index;
        this.value = value;
    }

    @Override public boolean equals(Object o) {
        if (o instanceof CustomDimensionInfo) {
            CustomDimensionInfo other = (CustomDimensionInfo) o;
            return index == other.index && value.equals(other.value);
        }
        return false;
    }

    @Override public int hashCode() {
        // Consistent with equals because both use index and value; the sum may overflow, which
        // only wraps.
        return index + value.hashCode();
    }

    @Override public String toString() {
        return "CustomDimensionInfo{" +
                "index=" + index +
                ", value='" + value + '\'' +
                '}';
    }
}
