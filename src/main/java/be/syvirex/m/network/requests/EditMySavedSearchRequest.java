/*
 * Sends a PUT that changes the title and frequency of one saved search and reports the outcome on
 * the application event bus. The constructor builds the JSON body from the Update. It gives
 * BaseRequest an OkListener that keeps the Update and an ErrorListener that keeps the search as it
 * was before the edit. A successful reply is parsed into a SaveSearchResponse, and OkListener
 * posts MySavedSearchEditedEvent with a flag telling whether the server changed the title. A
 * failure makes ErrorListener post EditMySavedSearchRequestFailed carrying the pre-edit search.
 */
package be.syvirex.m.network.requests;

import be.syvirex.m.R;
import be.syvirex.m.model.MySavedSearch;

import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;

import java.io.IOException;

import nl.brisabex.android.MpApplication;

import org.json.JSONException;
import org.json.JSONObject;

public class EditMySavedSearchRequest extends BaseRequest<SaveSearchRequest.SaveSearchResponse> {


    /**
     * The original search supplies only the id in the path and rides along into the failure event;
     * the Update supplies the body and is kept so the title sent can later be compared with the
     * title returned.
     */
    public EditMySavedSearchRequest(MySavedSearch originalMySavedSearch, MySavedSearch.Update updatedMySavedSearch) {
        super(Method.PUT,
                url("/my/savedsearch/" + originalMySavedSearch.id),
                updateMySavedSearchBody(updatedMySavedSearch),
                new OkListener(updatedMySavedSearch), new ErrorListener(originalMySavedSearch));
    }

    /**
     * Builds an object with exactly two keys, title and frequency; if either put throws
     * JSONException the exception is logged to Crashlytics and null is returned as the body.
     */
    private static String updateMySavedSearchBody(MySavedSearch.Update update) {
        JSONObject jsonSearch = new JSONObject();
        String jsonSearchString = null;

        try {

            jsonSearch.put("title", update.title);
            jsonSearch.put("frequency", update.frequencyId);

            // Serialising inside the try means jsonSearchString is still null whenever a put has
            // failed.
            jsonSearchString = jsonSearch.toString();

        } catch (JSONException e) {
            MpApplication.getCrashlytics().logException(e);
        }

        return jsonSearchString;
    }


    /**
     * Failure event; its originalMySavedSearch is the pre-edit search given to the request
     * constructor, so subscribers still have the old values.
     */
    public static class EditMySavedSearchRequestFailed extends RequestFailedEvent {
        public final MySavedSearch originalMySavedSearch;

        private EditMySavedSearchRequestFailed(VolleyError error, MySavedSearch originalMySavedSearch) {
            super(error);
            this.originalMySavedSearch = originalMySavedSearch;
        }

        @Override
        protected int getDefaultUserFriendlyErrorMessage() {
            return R.string.error_message_cannot_edit_my_saved_search;
        }
    }

    public static class MySavedSearchEditedEvent {
        public MySavedSearch mySavedSearch;
        /**
         * True when the title in the server's reply differs from the title that was sent.
         */
        public final boolean updatedByServer;

        public MySavedSearchEditedEvent(MySavedSearch mySavedSearch, boolean updatedByServer) {
            this.mySavedSearch = mySavedSearch;
            this.updatedByServer = updatedByServer;
        }
    }

    /**
     * Despite the field name, the constructor of the request passes the original, pre-edit search
     * here.
     */
    private static class ErrorListener implements Response.ErrorListener {
        private final MySavedSearch updatedMySavedSearch;

        public ErrorListener(MySavedSearch updatedMySavedSearch) {
            this.updatedMySavedSearch = updatedMySavedSearch;
        }

        @Override
        public void onErrorResponse(VolleyError error) {
            EditMySavedSearchRequestFailed errorEvent = new EditMySavedSearchRequestFailed(error, updatedMySavedSearch);
            MpApplication.getEventBus().post(errorEvent);
        }
    }

    private static class OkListener implements Response.Listener<SaveSearchRequest.SaveSearchResponse> {
        private final MySavedSearch.Update update;

        public OkListener(MySavedSearch.Update update) {
            this.update = update;
        }

        @Override
        public void onResponse(SaveSearchRequest.SaveSearchResponse response) {
            MySavedSearch updatedMySavedSearch = response.result;
            // the server may return a different title than the one that was sent
            boolean titleUpdatedByServer = !updatedMySavedSearch.title.equals(update.title);
            MySavedSearchEditedEvent event = new MySavedSearchEditedEvent(updatedMySavedSearch, titleUpdatedByServer);
            MpApplication.getEventBus().post(event);
        }
    }

    @Override
    protected Response<SaveSearchRequest.SaveSearchResponse> parseNetworkResponseInner(NetworkResponse response) throws IOException {
        // Every successful body is read as a SaveSearchResponse with BaseRequest's mapper, and
        // caching follows the response headers.
        SaveSearchRequest.SaveSearchResponse entity = getMapper().readValue(response.data, SaveSearchRequest.SaveSearchResponse.class);
        return Response.success(entity, HttpHeaderParser.parseCacheHeaders(response));
    }

    @Override
    protected VolleyError parseNetworkErrorInner(VolleyError volleyError) throws IOException {
        return volleyError;
    }
}
