/*
 * Removes an ad from the user's favorites with a DELETE and reports the result on the application
 * event bus. Success posts a RemovedFromFavoritesEvent. The error listener also posts that event
 * for a 404, and posts a RemoveFromFavoritesFailedEvent for any other failure. The failure event
 * swaps the generic unknown-error message for one about favorites.
 */
package be.syvirex.m.network.requests;

import be.syvirex.m.R;

import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;

import java.io.IOException;

import nl.brisabex.android.MpApplication;
import nl.brisabex.android.datamodel.Ad;

public class RemoveFromFavoritesRequest extends BaseRequest<RemoveFromFavoritesRequest.RemoveFromFavoritesResponse> {

    public RemoveFromFavoritesRequest(Ad ad) {
        // A DELETE sends no body, so null is passed.
        super(Method.DELETE, url("/my/favorites/advs/"+ad.getAdId()), null, new OkListener(ad), new ErrorListener(ad));
    }

    @Override protected Response<RemoveFromFavoritesResponse> parseNetworkResponseInner(NetworkResponse response) throws IOException {
        // The response class has no fields; a successful parse only signals that the call
        // completed.
        RemoveFromFavoritesResponse removeFromFavoritesResponse = getMapper().readValue(response.data, RemoveFromFavoritesResponse.class);
        return Response.success(removeFromFavoritesResponse, HttpHeaderParser.parseCacheHeaders(response));
    }

    @Override protected VolleyError parseNetworkErrorInner(VolleyError volleyError) {
        return volleyError;
    }

    private static class OkListener implements Response.Listener<RemoveFromFavoritesResponse> {
        private final Ad ad;
        public OkListener(Ad ad) {
            this.ad = ad;
        }
        @Override public void onResponse(RemoveFromFavoritesResponse removeFromFavoritesResponse) {
            MpApplication.getEventBus().post(new RemovedFromFavoritesEvent(ad));
        }
    }

    private static class ErrorListener implements Response.ErrorListener {
        private final Ad ad;
        public ErrorListener(Ad ad) {
            this.ad = ad;
        }
        @Override public void onErrorResponse(VolleyError volleyError) {
            // A 404 means the ad is no longer a favorite, so it counts as removed
            if (volleyError.networkResponse != null && volleyError.networkResponse.statusCode == 404) {
                MpApplication.getEventBus().post(new RemovedFromFavoritesEvent(ad));
            } else {
                MpApplication.getEventBus().post(new RemoveFromFavoritesFailedEvent(ad, volleyError));
            }
        }
    }

    /**
     * Has no fields; the success event carries only the ad.
     */
    public static class RemoveFromFavoritesResponse {
    }

    public static class RemovedFromFavoritesEvent {
        public final Ad ad;
        public RemovedFromFavoritesEvent(Ad ad) {
            this.ad = ad;
        }
    }

    public static class RemoveFromFavoritesFailedEvent extends RequestFailedEvent {
        public final Ad ad;
        public RemoveFromFavoritesFailedEvent(Ad ad, VolleyError error) {
            super(error);
            this.ad = ad;
        }

        /**
         * Only the generic fallback is replaced. If the parent returns R.string.unknownError, the
         * result becomes R.string.error_message_cannot_remove_from_favorites; any other message is
         * returned as is.
         */
        @Override public int getUserFriendlyMessage() {
            int message = super.getUserFriendlyMessage();
            if (message == R.string.unknownError)
                message = R.string.error_message_cannot_remove_from_favorites;
            return message;
        }
    }
}
