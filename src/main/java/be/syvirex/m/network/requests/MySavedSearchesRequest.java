/*
 * Fetches the user's saved searches with a GET and hands the result to the rest of the app as
 * events. The mapper turns the response body into a MySavedSearchesResponse, and the success
 * listener posts it on the application event bus; any failure is posted as a
 * MySavedSearchesRequestFailedEvent instead. The response object shares one frequencies list with
 * every saved search, whichever of its two setters runs last.
 */
package be.syvirex.m.network.requests;

import be.syvirex.m.api.model.BaseResponse;
import be.syvirex.m.model.MySavedSearch;

import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;

import java.io.IOException;
import java.util.List;

import nl.brisabex.android.MpApplication;

public class MySavedSearchesRequest extends BaseRequest<MySavedSearchesRequest.MySavedSearchesResponse> {

    /**
     * Set as the Volley request tag, so callers can find or cancel every saved-search fetch by
     * this one value.
     */
    public static final String TAG = "my_saved_searches";

    public MySavedSearchesRequest() {
        // A GET sends no body, so null is passed.
        super(Method.GET, url("/my/savedsearch"), null, new OkListener(), new ErrorListener());
        setTag(TAG);
    }

    @Override protected Response parseNetworkResponseInner(NetworkResponse response) throws IOException {
        MySavedSearchesResponse mySavedSearchesResponse = getMapper().readValue(response.data, MySavedSearchesResponse.class);
        return Response.success(mySavedSearchesResponse, HttpHeaderParser.parseCacheHeaders(response));
    }

    @Override protected VolleyError parseNetworkErrorInner(VolleyError error) throws IOException {
        // Errors are passed on unchanged; the error listener wraps them in the failure event.
        return error;
    }

    private static class OkListener implements Response.Listener<MySavedSearchesResponse> {
        @Override public void onResponse(MySavedSearchesResponse mySavedSearchesResponse) {
            MySavedSearchesReceivedEvent event = new MySavedSearchesReceivedEvent(mySavedSearchesResponse);
            MpApplication.getEventBus().post(event);
        }
    }

    private static class ErrorListener implements Response.ErrorListener {
        @Override public void onErrorResponse(VolleyError volleyError) {
            MySavedSearchesRequestFailedEvent event = new MySavedSearchesRequestFailedEvent(volleyError);
            MpApplication.getEventBus().post(event);
        }
    }



    public static class MySavedSearchesReceivedEvent {
        public final MySavedSearchesResponse savedSearches;
        public MySavedSearchesReceivedEvent(MySavedSearchesResponse savedSearches) {
            this.savedSearches = savedSearches;
        }
    }

    public static class MySavedSearchesRequestFailedEvent extends RequestFailedEvent {
        /**
         * The constructor is private, so only the listener in this class creates the failure
         * event.
         */
        private MySavedSearchesRequestFailedEvent(VolleyError error) {
            super(error);
        }
    }



    public static class MySavedSearchesResponse extends BaseResponse {
        /**
         * There is no getter, so callers reach these frequencies only through each saved search
         * after fillFrequencies has run.
         */
        private List<MySavedSearch.Frequency> frequencies;
        public List<MySavedSearch> result;
        public int count;


        /**
         * Both setters call fillFrequencies, so the link is made no matter which of the two lists
         * is set first.
         */
        public void setFrequencies(List<MySavedSearch.Frequency> frequencies) {
            this.frequencies = frequencies;
            fillFrequencies();
        }

        public void setResult(List<MySavedSearch> result) {
            this.result = result;
            fillFrequencies();
        }

        /**
         * Does nothing until both lists are non-null. Then every saved search gets a reference to
         * the same list, not a copy. For example, if result is set first with 3 searches, nothing
         * happens; the later setFrequencies call gives all 3 the list. An empty result list leaves
         * nothing to fill.
         */
        private void fillFrequencies() {
            if (result!=null && frequencies!=null)
                for (MySavedSearch mySavedSearch : result) {
                    mySavedSearch.frequencies = frequencies;
                }
        }
    }
}
