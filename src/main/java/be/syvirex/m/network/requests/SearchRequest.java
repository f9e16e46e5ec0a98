/*
 * Runs the search of a search session. The GET URL is built once from the session's SearchParams
 * when the request is constructed. The response is parsed into a SearchResponse, and refinements
 * of unknown types are removed. The outcome is posted on the event bus as SearchCompletedEvent or
 * SearchFailedEvent, keyed by the session id; HTTP 410 becomes a WrongLocaleError and is flagged
 * on the failed event. Every request is tagged "search-<id>", so cancelRequests can cancel all
 * pending searches of one session.
 */
package be.syvirex.m.network.requests;

import be.syvirex.m.api.model.SearchRefinement;
import be.syvirex.m.api.model.SearchResponse;
import be.syvirex.m.search.SearchSession;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;

import java.io.IOException;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import nl.brisabex.android.MpApplication;
import nl.brisabex.android.capi.SearchRequestBuilder;

public class SearchRequest extends BaseRequest<SearchResponse> {

    private static final boolean IGNORE_GPS = true;

    private static SearchRequestBuilder requestBuilder = new SearchRequestBuilder();

    /**
     * Whitelist of refinement types. Any refinement whose type is not in this set is dropped from
     * each response in parseNetworkResponseInner.
     */
    private static final Set<String> knownRefinementTypes = new HashSet<String>();

    static {
        knownRefinementTypes.add("option");
        knownRefinementTypes.add("boolean");
        knownRefinementTypes.add("year");
        knownRefinementTypes.add("range");
    }

    public SearchRequest(int searchSessionId) {
        // Defaults isAccurateSearch to true; the value is passed unchanged to
        // SearchCompletedEvent.
        this(searchSessionId, true);
    }

    public SearchRequest(int searchSessionId, boolean isAccurateSearch) {
        // The URL is read from the session only here, so later changes to the session's params do
        // not affect this request. The tag is what cancelRequests matches on.
        super(Request.Method.GET, searchUrl(searchSessionId), null, new OkListener(searchSessionId, isAccurateSearch), new ErrorListener(searchSessionId));
        setTag(tag(searchSessionId));
    }

    @Override
    protected Response<SearchResponse> parseNetworkResponseInner(NetworkResponse response) throws IOException {
        SearchResponse searchResponse = getMapper().readValue(response.data, SearchResponse.class);
        // Entries are removed in place through the list's iterator, so the list returned by
        // getRefinements must support removal.
        removeUnknownTypes(searchResponse.getRefinements());
        return Response.success(searchResponse, HttpHeaderParser.parseCacheHeaders(response));
    }

    @Override
    protected VolleyError parseNetworkErrorInner(VolleyError volleyError) {
        // networkResponse is null for failures without an HTTP answer, such as timeouts, so it is
        // checked before statusCode is read. Only status 410 is turned into WrongLocaleError.
        if(volleyError.networkResponse != null && volleyError.networkResponse.statusCode == 410){
            return new WrongLocaleError();
        }

        return volleyError;
    }

    private static String searchUrl(int searchSessionId) {
        // getSearchSession must return a session for this id, because the result is dereferenced
        // without a check.
        SearchSession searchSession = MpApplication.getSearchController().getSearchSession(searchSessionId);
        String searchUrl = requestBuilder.buildUrl(searchSession.searchParams);
        return BaseRequest.url(searchUrl);
    }

    private static void removeUnknownTypes(List<SearchRefinement> refinements) {
        if (refinements != null) {
            Iterator<SearchRefinement> iterator = refinements.iterator();
            while (iterator.hasNext()) {
                SearchRefinement refinement = iterator.next();
                // A refinement with a null type is removed too, since the set contains no null.
                if (!knownRefinementTypes.contains(refinement.getType())) {
                    iterator.remove();
                }
            }
        }
    }

    private static String tag(int searchSessionId) {
        // For example, session 7 gives the tag "search-7".
        return "search-" + searchSessionId;
    }

    private static class OkListener implements Response.Listener<SearchResponse> {
        private final int searchSessionId;
        private final boolean isAccurateSearch;

        private OkListener(int searchSessionId, boolean isAccurateSearch) {
            this.searchSessionId = searchSessionId;
            this.isAccurateSearch = isAccurateSearch;
        }

        @Override
        public void onResponse(SearchResponse searchResponse) {
            SearchCompletedEvent searchCompletedEvent = new SearchCompletedEvent(searchSessionId, isAccurateSearch, searchResponse);
            MpApplication.getEventBus().post(searchCompletedEvent);
        }
    }

    public static class SearchCompletedEvent {
        public final int searchSessionId;
        public final boolean isAccurateSearch;
        public final SearchResponse result;
        public final String url;

        public SearchCompletedEvent(int searchSessionId, boolean isAccurateSearch, SearchResponse result) {
            this.searchSessionId = searchSessionId;
            this.isAccurateSearch = isAccurateSearch;

            this.result = result;
            // result must not be null, because its URL is read here.
            this.url = result.getUrl();
        }
    }

    private static class ErrorListener implements Response.ErrorListener {
        private final int searchSessionId;

        private ErrorListener(int searchSessionId) {
            this.searchSessionId = searchSessionId;
        }

        @Override
        public void onErrorResponse(VolleyError volleyError) {
            SearchFailedEvent searchFailedEvent = new SearchFailedEvent(searchSessionId, volleyError, volleyError instanceof WrongLocaleError);
            MpApplication.getEventBus().post(searchFailedEvent);
        }
    }

    private static class WrongLocaleError extends VolleyError {

    }

    public static class SearchFailedEvent extends RequestFailedEvent {
        public final int searchSessionId;
        public final boolean isWrongLocaleError;


        private SearchFailedEvent(int searchSessionId, VolleyError cause, boolean isWrongLocaleError){
            super(cause);
            this.searchSessionId = searchSessionId;
            this.isWrongLocaleError = isWrongLocaleError;
        }

        /**
         * Used for failures that do not come from the network: it passes an empty VolleyError
         * together with an explicit message resource.
         */
        public SearchFailedEvent(int searchSessionId, int errorMessage, boolean isWrongLocaleError) {
            super(new VolleyError(),  errorMessage);
            this.searchSessionId = searchSessionId;
            this.isWrongLocaleError = isWrongLocaleError;
        }
    }

    public static void cancelRequests(final int searchSessionId) {
        final String requestTag = tag(searchSessionId);
        MpApplication.getRequestQueue().cancelAll(new RequestQueue.RequestFilter() {
            @Override
            public boolean apply(Request<?> request) {
                // The tag must match exactly: session 7 cancels "search-7" but not "search-70".
                // Requests with a null tag, or a tag that is not an equal string, never match.
                return requestTag.equals(request.getTag());
            }
        });
    }

}
