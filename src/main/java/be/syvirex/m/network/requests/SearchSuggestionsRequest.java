/*
 * Fetches search-bar suggestions for a typed term with a GET to
 * "/search/search-bar.json?query=<term>". The JSON holds two lists, arc_suggestions and
 * autocompletions. On success a SearchSuggestionsReceivedEvent marks each item with its type and
 * merges both lists into one, with arc suggestions first. On failure a
 * SearchSuggestionsFailedEvent is posted, and both events carry the term the request was made for.
 * All requests share one tag, so a tag-based cancel on the queue matches every pending suggestions
 * request.
 */
package be.syvirex.m.network.requests;

import android.net.Uri;

import be.syvirex.m.model.SearchSuggestion;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import nl.brisabex.android.MpApplication;

import org.jetbrains.annotations.NotNull;

public class SearchSuggestionsRequest extends BaseRequest<SearchSuggestionsRequest.SearchSuggestionsResponse> {

    public static String TAG = "search_suggestions";

    public SearchSuggestionsRequest(String searchTerm){
        super(Request.Method.GET, appendSearchTerm(url("/search/search-bar.json"), searchTerm), null, new OkListener(searchTerm), new ErrorListener(searchTerm));
        setTag(TAG);
    }

    private static String appendSearchTerm(String url, String searchTerm) {
        // Uri.Builder encodes the term and appends it after any query the base URL already has;
        // e.g. "red bike" becomes query=red%20bike.
        Uri uri = Uri.parse(url);
        Uri.Builder builder = uri.buildUpon();
        builder.appendQueryParameter("query", searchTerm);
        return builder.toString();
    }

    @Override
    protected Response<SearchSuggestionsResponse> parseNetworkResponseInner(NetworkResponse response) throws IOException {
        SearchSuggestionsResponse searchResponse = getMapper().readValue(response.data, SearchSuggestionsResponse.class);
        return Response.success(searchResponse, HttpHeaderParser.parseCacheHeaders(response));
    }

    @Override
    protected VolleyError parseNetworkErrorInner(VolleyError volleyError) throws IOException {
        return volleyError;
    }

    private static class ErrorListener implements Response.ErrorListener {
        private final String searchTerm;

        public ErrorListener(String searchTerm){
            this.searchTerm = searchTerm;
        }

        @Override
        public void onErrorResponse(VolleyError volleyError) {
            MpApplication.getEventBus().post(new SearchSuggestionsFailedEvent(searchTerm, volleyError));
        }
    }

    private static class OkListener implements Response.Listener<SearchSuggestionsResponse> {
        private final String searchTerm;

        public OkListener(String searchTerm){

            this.searchTerm = searchTerm;
        }

        @Override
        public void onResponse(SearchSuggestionsResponse response) {
            MpApplication.getEventBus().post(new SearchSuggestionsReceivedEvent(searchTerm, response));
        }
    }

    public static class SearchSuggestionsResponse {

        /**
         * The field names match the JSON keys; a key missing from the response leaves its list
         * null.
         */
        public List<SearchSuggestion> arc_suggestions;
        public List<SearchSuggestion> autocompletions;
    }

    public static class SearchSuggestionsReceivedEvent {

        /**
         * Never null, because it is created empty and only added to. It stays empty when both
         * response lists are null.
         */
        @NotNull
        public final List<SearchSuggestion> suggestions;
        public final String searchTerm;

        public SearchSuggestionsReceivedEvent(String searchTerm, SearchSuggestionsResponse response){
            this.searchTerm = searchTerm;
            this.suggestions = new ArrayList<SearchSuggestion>();

            // Each item is tagged in place on the response's own objects before it is added. For
            // example, 2 arc suggestions and 3 autocompletions give a list of 5, whose first 2 are
            // ARC_SUGGESTION.
            if (response.arc_suggestions != null) {
                for (SearchSuggestion s : response.arc_suggestions) {
                    s.type = SearchSuggestion.Type.ARC_SUGGESTION;
                }
                suggestions.addAll(response.arc_suggestions);
            }

            if (response.autocompletions != null){
                for(SearchSuggestion s : response.autocompletions){
                    s.type = SearchSuggestion.Type.AUTOCOMPLETION;
                }
                suggestions.addAll(response.autocompletions);
            }
        }
    }

    public static class SearchSuggestionsFailedEvent extends RequestFailedEvent{

        public final String searchTerm;

        public SearchSuggestionsFailedEvent(String searchTerm, VolleyError volleyError){
            super(volleyError);
            this.searchTerm = searchTerm;
        }
    }
}
