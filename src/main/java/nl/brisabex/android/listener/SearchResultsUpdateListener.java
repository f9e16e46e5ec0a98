/*
 * Callback contract through which an implementer is asked to show more search results.
 */
package nl.brisabex.android.listener;

public interface SearchResultsUpdateListener {
    void showMoreResults();
}
