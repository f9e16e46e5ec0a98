/*
 * Saves a search for the user by POSTing {"url": <search url>} to "/my/savedsearch", where the URL
 * is built from SearchParams by SearchRequestBuilder. The response is parsed into
 * SaveSearchResponse. On success the saved search is posted on the application event bus as a
 * SearchSavedEvent, together with the original params and the startedFrom value. On failure a
 * SaveSearchRequestFailedEvent is posted, whose default message is the cannot-save-search string.
 */
package be.syvirex.m.network.requests;

import be.syvirex.m.R;
import be.syvirex.m.model.MySavedSearch;
import be.syvirex.m.search.SearchParams;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;

import java.io.IOException;
import java.util.List;

import nl.brisabex.android.MpApplication;
import nl.brisabex.android.capi.SearchRequestBuilder;

import org.json.JSONException;
import org.json.JSONObject;

public class SaveSearchRequest extends BaseRequest<SaveSearchRequest.SaveSearchResponse> {

    public SaveSearchRequest(SearchParams searchParams, String startedFrom) {
        super(Request.Method.POST, url("/my/savedsearch"), saveSearchBody(searchParams), new OkListener(searchParams, startedFrom), new ErrorListener());
    }

    /**
     * Builds the search URL from the params, passes it through the same url() helper used for
     * request URLs, and wraps it as the "url" key of a JSON object.
     */
    private static String saveSearchBody(SearchParams searchParams) {
        SearchRequestBuilder requestBuilder = new SearchRequestBuilder();
        String searchUrl = requestBuilder.buildUrl(searchParams);

        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("url", url(searchUrl));

            return jsonObject.toString();
        } catch (JSONException e) {
            // On JSONException the error is logged to Crashlytics and "{}" is returned, so the
            // request is still sent, with an empty object as its body.
            MpApplication.getCrashlytics().logException(e);
            return "{}";
        }
    }

    @Override
    protected Response<SaveSearchResponse> parseNetworkResponseInner(NetworkResponse response) throws IOException {
        SaveSearchResponse saveSearchResponse = getMapper().readValue(response.data, SaveSearchResponse.class);

        return Response.success(saveSearchResponse, HttpHeaderParser.parseCacheHeaders(response));
    }

    @Override
    protected VolleyError parseNetworkErrorInner(VolleyError volleyError) throws IOException {
        return volleyError;
    }

    private static class OkListener implements Response.Listener<SaveSearchResponse> {

        /**
         * The event carries these values along with the saved search, so subscribers can tie the
         * result to the search it came from.
         */
        private final SearchParams searchParams;
        private final String startedFrom;

        OkListener(SearchParams searchParams, String startedFrom) {
            this.searchParams = searchParams;
            this.startedFrom = startedFrom;
        }

        @Override
        public void onResponse(SaveSearchResponse saveSearchResponse) {
            SearchSavedEvent searchSavedEvent = new SearchSavedEvent(saveSearchResponse.result, searchParams, startedFrom);
            MpApplication.getEventBus().post(searchSavedEvent);
        }
    }

    public static class SearchSavedEvent {
        public final MySavedSearch mySavedSearch;
        public final SearchParams origSearchParams;
        public final String startedFrom;

        SearchSavedEvent(MySavedSearch mySavedSearch, SearchParams origSearchParams, String startedFrom) {
            this.mySavedSearch = mySavedSearch;
            this.origSearchParams = origSearchParams;
            this.startedFrom = startedFrom;
        }
    }

    private static class ErrorListener implements Response.ErrorListener {
        @Override
        public void onErrorResponse(VolleyError volleyError) {
            SaveSearchRequestFailedEvent requestFailedEvent = new SaveSearchRequestFailedEvent(volleyError);
            MpApplication.getEventBus().post(requestFailedEvent);
        }
    }

    public static class SaveSearchRequestFailedEvent extends RequestFailedEvent {

        public SaveSearchRequestFailedEvent(VolleyError cause) {
            super(cause);
        }

        @Override
        protected int getDefaultUserFriendlyErrorMessage() {
            return R.string.error_message_cannot_save_search;
        }
    }

    /**
     * Both setters call fillFrequencies, so when the mapper fills the object through them the
     * frequencies reach the saved search whichever key comes first. For example, with
     * "frequencies" first, result is still null and nothing is copied; setResult then copies the
     * list over.
     */
    public static class SaveSearchResponse {
        public MySavedSearch result;
        private List<MySavedSearch.Frequency> frequencies;

        public void setResult(MySavedSearch result) {
            this.result = result;
            fillFrequencies(result);
        }

        public void setFrequencies(List<MySavedSearch.Frequency> frequencies) {
            this.frequencies = frequencies;
            fillFrequencies(result);
        }

        private void fillFrequencies(MySavedSearch result) {
            // Does nothing while either side is missing. A response without "frequencies" leaves
            // the saved search's frequencies as they were parsed.
            if (result != null && this.frequencies != null) {
                result.frequencies = this.frequencies;
            }
        }
    }
}
