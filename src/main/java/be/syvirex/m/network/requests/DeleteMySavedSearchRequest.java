/*
 * Deletes a saved search by id with an HTTP DELETE. Success posts an empty deleted event that does
 * not say which search was removed. Failure posts an event that carries the search and a message
 * falling back to a saved-search-specific string.
 */
package be.syvirex.m.network.requests;

import be.syvirex.m.R;
import be.syvirex.m.api.model.BaseResponse;
import be.syvirex.m.model.MySavedSearch;

import com.android.volley.Cache;
import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;

import java.io.IOException;

import nl.brisabex.android.MpApplication;

public class DeleteMySavedSearchRequest extends BaseRequest<BaseResponse> {

    public DeleteMySavedSearchRequest(MySavedSearch mySavedSearch) {
        // Only the failure path needs the search, so only ErrorListener keeps it.
        super(Method.DELETE, url("/my/savedsearch/" + mySavedSearch.id), null, new OkListener(), new ErrorListener(mySavedSearch));
    }

    @Override
    protected Response parseNetworkResponseInner(NetworkResponse response) throws IOException {
        // The success body must parse as BaseResponse, or the caller gets a generic parse error
        // instead of the deleted event.
        BaseResponse result = getMapper().readValue(response.data, BaseResponse.class);

        Cache.Entry cacheEntry = HttpHeaderParser.parseCacheHeaders(response);
        return Response.success(result, cacheEntry);
    }

    @Override
    protected VolleyError parseNetworkErrorInner(VolleyError volleyError) throws IOException {
        return volleyError;
    }

    private static class OkListener implements Response.Listener<BaseResponse> {
        @Override
        public void onResponse(BaseResponse baseResponse) {
            // Carries nothing, so subscribers that need to know which search went away must track
            // it themselves.
            MySavedSearchDeletedEvent mySavedSearchDeletedEvent = new MySavedSearchDeletedEvent();
            MpApplication.getEventBus().post(mySavedSearchDeletedEvent);
        }
    }

    private static class ErrorListener implements Response.ErrorListener {
        private final MySavedSearch mySavedSearch;

        public ErrorListener(MySavedSearch mySavedSearch) {
            this.mySavedSearch = mySavedSearch;
        }
        @Override
        public void onErrorResponse(VolleyError volleyError) {
            DeleteMySavedSearchRequestFailedEvent deleteMySavedSearchRequestFailedEvent = new DeleteMySavedSearchRequestFailedEvent(volleyError, mySavedSearch);
            MpApplication.getEventBus().post(deleteMySavedSearchRequestFailedEvent);
        }
    }

    public static class DeleteMySavedSearchRequestFailedEvent extends RequestFailedEvent {

        public final MySavedSearch mySavedSearch;

        public DeleteMySavedSearchRequestFailedEvent(VolleyError error, MySavedSearch mySavedSearch) {
            // super(error) runs the message mapping, which calls the override below before
            // mySavedSearch is assigned; the override works because it returns a constant.
            super(error);
            this.mySavedSearch = mySavedSearch;
        }

        @Override
        protected int getDefaultUserFriendlyErrorMessage() {
            return R.string.error_message_cannot_delete_my_saved_search;
        }
    }

    /**
     * Marker event with no fields; only its type carries meaning.
     */
    public static class MySavedSearchDeletedEvent {}
}
