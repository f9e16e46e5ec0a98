/*
 * Fetches category suggestions for one level of the afdeling/rubriek hierarchy, optionally
 * filtered by a query. Each non-null parent node adds a path segment to the URL, and two flags in
 * the query string turn off extra result data. The response is parsed as a SearchResponse, and
 * convertToSuggestions picks the deepest filled level from the first entries. That list is sorted
 * by count when a query was given, and alphabetically otherwise. The outcome is posted as
 * ArcSuggestionsReceivedEvent or ArcSuggestionsRequestFailedEvent, each carrying the afdeling,
 * rubriek and query of the request.
 */
package be.syvirex.m.network.requests;

import android.net.Uri;
import android.text.TextUtils;

import be.syvirex.m.api.model.SearchResponse;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import nl.brisabex.android.MpApplication;
import nl.brisabex.android.capi.ArcNode;

public class SuggestArcRequest extends BaseRequest<List<ArcNode>> {

    public static final Object TAG = "suggest_arc";

    /**
     * True only for a non-empty query. Null and "" both give false, which selects alphabetical
     * order in parseNetworkResponseInner.
     */
    private final boolean hasQuery;

    public SuggestArcRequest(ArcNode afdeling, ArcNode rubriek, String query) {
        super(Request.Method.GET, suggestArcUrl(afdeling, rubriek, query), null, new OkListener(afdeling, rubriek, query), new ErrorListener(afdeling, rubriek, query));
        this.hasQuery = !TextUtils.isEmpty(query);
        setTag(TAG);
    }

    private static String suggestArcUrl(ArcNode afdeling, ArcNode rubriek, String query) {
        String baseUrl = BaseRequest.url("/arc");
        // Each non-null node adds its id as a path segment, and rubriek is added even when
        // afdeling is null. For example, ids "12" and "34" with query "bike" give
        // <url("/arc")>/12/34?query=bike&display_expand_arc=0&display_result=0.
        Uri.Builder builder = Uri.parse(baseUrl).buildUpon();

        if (afdeling != null) {
            builder.appendPath(afdeling.id);
        }
        if (rubriek != null) {
            builder.appendPath(rubriek.id);
        }
        if (!TextUtils.isEmpty(query)) {
            builder.appendQueryParameter("query", query);
        }
        builder.appendQueryParameter("display_expand_arc", "0");
        builder.appendQueryParameter("display_result", "0");

        return builder.build().toString();
    }

    @Override
    protected Response<List<ArcNode>> parseNetworkResponseInner(NetworkResponse response) throws IOException {
        SearchResponse searchAdsResponse = getMapper().readValue(response.data, SearchResponse.class);

        List<ArcNode> suggestions = convertToSuggestions(searchAdsResponse.getAfdelingen());

        if (hasQuery) {
            // Sorting an Arrays.asList view also reorders the array it wraps inside the parsed
            // response. The empty list has nothing to reorder.
            Collections.sort(suggestions, ArcNode.COUNT_COMPARATOR);
        } else {
            Collections.sort(suggestions, ArcNode.ALPHABETICAL_COMPARATOR);
        }

        return Response.success(suggestions, HttpHeaderParser.parseCacheHeaders(response));
    }

    @Override
    protected VolleyError parseNetworkErrorInner(VolleyError volleyError) {
        return volleyError;
    }

    /**
     * Only the first entry of each level is checked to find the depth. If rubrieken is null, the
     * afdelingen themselves are the suggestions, and an empty rubrieken array gives no
     * suggestions. If categorieen is null, the first afdeling's rubrieken are used; otherwise the
     * first rubriek's categorieen are used, and other entries are ignored.
     */
    private List<ArcNode> convertToSuggestions(SearchResponse.ResultsInAfdeling[] searchResult) {
        // Stays an immutable empty list when there is nothing to show, e.g. for a null or empty
        // afdelingen array.
        List<ArcNode> allSuggestions = Collections.emptyList();
        if (searchResult == null || searchResult.length == 0) {
            // do nothing
        } else {
            if (searchResult[0].rubrieken == null) {
                allSuggestions = Arrays.asList((ArcNode[]) searchResult); // 1st level ARC
            } else if (searchResult[0].rubrieken.length == 0) {
                // do nothing
            } else {
                if (searchResult[0].rubrieken[0].categorieen == null) {
                    allSuggestions = Arrays.asList((ArcNode[]) searchResult[0].rubrieken); // 2nd level ARC
                } else {
                    allSuggestions = Arrays.asList(searchResult[0].rubrieken[0].categorieen); // 3rd level ARC
                }
            }
        }
        return allSuggestions;
    }

    public static class ArcSuggestion extends ArcNode {

    }

    public static class ArcSuggestionsReceivedEvent {
        public final ArcNode afdeling;
        public final ArcNode rubriek;
        public final String query;
        /**
         * Either a fixed-size Arrays.asList view or an immutable empty list, so subscribers cannot
         * add or remove entries.
         */
        public final List<ArcNode> suggestions;

        public ArcSuggestionsReceivedEvent(ArcNode afdeling, ArcNode rubriek, String query, List<ArcNode> response) {
            this.afdeling = afdeling;
            this.rubriek = rubriek;
            this.query = query;
            this.suggestions = response;
        }
    }

    private static class OkListener implements Response.Listener<List<ArcNode>> {
        public final ArcNode afdeling;
        public final ArcNode rubriek;
        public final String query;

        public OkListener(ArcNode afdeling, ArcNode rubriek, String query) {
            this.afdeling = afdeling;
            this.rubriek = rubriek;
            this.query = query;
        }

        @Override
        public void onResponse(List<ArcNode> response) {
            MpApplication.getEventBus().post(new ArcSuggestionsReceivedEvent(afdeling, rubriek, query, response));
        }
    }

    public static class ArcSuggestionsRequestFailedEvent extends RequestFailedEvent {
        public final ArcNode afdeling;
        public final ArcNode rubriek;
        public final String query;

        public ArcSuggestionsRequestFailedEvent(ArcNode afdeling, ArcNode rubriek, String query, VolleyError volleyError) {
            super(volleyError);
            this.afdeling = afdeling;
            this.rubriek = rubriek;
            this.query = query;
        }
    }

    private static class ErrorListener implements Response.ErrorListener {
        public final ArcNode afdeling;
        public final ArcNode rubriek;
        private final String query;

        public ErrorListener(ArcNode afdeling, ArcNode rubriek, String query) {
            this.afdeling = afdeling;
            this.rubriek = rubriek;
            this.query = query;
        }

        @Override
        public void onErrorResponse(VolleyError volleyError) {
            // The failure event carries the same afdeling, rubriek and query as the success event,
            // so subscribers can tell which level failed.
            MpApplication.getEventBus().post(new ArcSuggestionsRequestFailedEvent(afdeling, rubriek, query, volleyError));
        }

    }
}
