/*
 * Supplies search suggestions for a term and posts them on the event bus as
 * SearchSuggestionsReceived. An empty term is answered from stored search-term history, a term
 * seen before from an in-memory cache, and any other term by a network request. While that request
 * is pending, calls for the same term are ignored until the received or failed event clears it.
 */
package be.syvirex.m.controllers;

import android.app.SearchManager;
import android.database.Cursor;
import android.text.TextUtils;

import be.syvirex.m.model.SearchSuggestion;
import be.syvirex.m.network.requests.SearchSuggestionsRequest;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import nl.brisabex.android.MpApplication;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class SearchSuggestionsController {

    @NotNull
    private Map<String, List<SearchSuggestion>> cache = new HashMap<>();

    /**
     * Term of the pending network request, or null when none is pending.
     */
    private String requested = null;

    public static class SearchSuggestionsReceived {
        public final String searchTerm;
        @NotNull
        public final List<SearchSuggestion> suggestions;

        public SearchSuggestionsReceived(String searchTerm,
                                         @Nullable List<SearchSuggestion> suggestions) {
            this.searchTerm = searchTerm;
            // A null list becomes an empty one, so suggestions is never null.
            this.suggestions = suggestions == null ? Collections.<SearchSuggestion>emptyList() : suggestions;
        }
    }

    public void requestSuggestions(String searchTerm) {
        // Only the pending term is ignored; a different term replaces it below.
        if (requested != null && requested.equals(searchTerm)) {
            return;
        }

        if (TextUtils.isEmpty(searchTerm)) {
            List<SearchSuggestion> history = readAllTermHistory();
            notifyReceived(searchTerm, history);
            return;
        }

        if (cache.containsKey(searchTerm)) {
            List<SearchSuggestion> suggestions = cache.get(searchTerm);
            notifyReceived(searchTerm, suggestions);
            return;
        }

        requested = searchTerm;

        // Cancelling by tag drops any earlier suggestions request, so only the latest term is
        // fetched.
        MpApplication.getRequestQueue().cancelAll(SearchSuggestionsRequest.TAG);
        MpApplication.getRequestQueue().add(new SearchSuggestionsRequest(searchTerm));
    }

    public void onEvent(SearchSuggestionsRequest.SearchSuggestionsReceivedEvent e) {
        // Trimmed in place before caching, so later cache hits get the same trimmed list.
        leaveOnlyThreeArcSuggestions(e.suggestions);
        cache.put(e.searchTerm, e.suggestions);
        notifyReceived(e.searchTerm, e.suggestions);
        requested = null;
    }

    /**
     * Keeps the first three ARC_SUGGESTION entries in list order and removes later ones, leaving
     * other types alone. Example: ARC, ARC, other, ARC, ARC keeps the first four and drops the
     * last. Removal goes through the iterator so the loop can keep going.
     */
    private void leaveOnlyThreeArcSuggestions(List<SearchSuggestion> list) {
        int count = 0;
        Iterator<SearchSuggestion> it = list.iterator();
        while (it.hasNext()) {
            SearchSuggestion suggestion = it.next();
            if (suggestion.type == SearchSuggestion.Type.ARC_SUGGESTION) {
                count += 1;
            }

            if (count > 3 && suggestion.type == SearchSuggestion.Type.ARC_SUGGESTION) {
                it.remove();
            }
        }
    }

    public void onEvent(SearchSuggestionsRequest.SearchSuggestionsFailedEvent e) {
        // Nothing is cached or posted on failure; clearing requested lets the same term be
        // requested again.
        requested = null;
    }

    /**
     * Reads SUGGEST_COLUMN_TEXT_1 from each history row; a null cursor gives an empty list.
     */
    private List<SearchSuggestion> readAllTermHistory() {
        Cursor c = MpApplication.getStorage().searchTerms().all();
        List<SearchSuggestion> items = new ArrayList<>();
        if (c != null) {
            while (c.moveToNext()) {
                String searchTerm = c.getString(c.getColumnIndex(SearchManager.SUGGEST_COLUMN_TEXT_1));
                items.add(SearchSuggestion.fromHistory(searchTerm));
            }
            c.close();
        }
        return items;
    }

    private void notifyReceived(String searchTerm, @Nullable List<SearchSuggestion> suggestions) {
        MpApplication.getEventBus().post(new SearchSuggestionsReceived(searchTerm, suggestions));
    }
}
