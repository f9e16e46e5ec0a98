/*
 * Adds the given ad to the user's favorites with a POST to /my/favorites/advs/{id}. A successful
 * body is read into an empty response class, and OkListener then posts AddedToFavoritesEvent. A
 * failure posts AddToFavoritesFailedEvent with the VolleyError. Each listener keeps the ad from
 * the constructor, so subscribers can match either outcome to that ad.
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

/**
 * Adds one ad to the user's favorites. The outcome arrives as events on the bus.
 */
public class AddToFavoritesRequest extends BaseRequest<AddToFavoritesRequest.AddToFavoritesResponse> {

    public AddToFavoritesRequest(Ad ad) {
        // POST carries no body; the ad id is in the path.
        super(Method.POST, url("/my/favorites/advs/"+ad.getAdId()), null, new OkListener(ad), new ErrorListener(ad));
    }

    @Override protected Response<AddToFavoritesResponse> parseNetworkResponseInner(NetworkResponse response) throws IOException {
        // Only a body that parses counts as success; the resulting instance carries no data.
        AddToFavoritesResponse addToFavoritesResponse = getMapper().readValue(response.data, AddToFavoritesResponse.class);
        return Response.success(addToFavoritesResponse, HttpHeaderParser.parseCacheHeaders(response));
    }

    @Override protected VolleyError parseNetworkErrorInner(VolleyError volleyError) {
        // The error passes through unchanged; AddToFavoritesFailedEvent chooses the message shown
        // to the user.
        return volleyError;
    }

    private static class OkListener implements Response.Listener<AddToFavoritesResponse> {
        private final Ad ad;
        public OkListener(Ad ad) {
            this.ad = ad;
        }
        @Override public void onResponse(AddToFavoritesResponse addToFavoritesResponse) {
            // The ad kept from construction, not anything in the response, identifies which
            // favorite was added.
            MpApplication.getEventBus().post(new AddedToFavoritesEvent(ad));
        }
    }

    private static class ErrorListener implements Response.ErrorListener {
        private final Ad ad;
        public ErrorListener(Ad ad) {
            this.ad = ad;
        }
        @Override public void onErrorResponse(VolleyError volleyError) {
            MpApplication.getEventBus().post(new AddToFavoritesFailedEvent(ad, volleyError));
        }
    }

    /**
     * Has no fields; a parsed response only signals that the ad was added.
     */
    public static class AddToFavoritesResponse {
    }

    public static class AddedToFavoritesEvent {
        public final Ad ad;
        public AddedToFavoritesEvent(Ad ad) {
            this.ad = ad;
        }
    }

    public static class AddToFavoritesFailedEvent extends RequestFailedEvent {
        public final Ad ad;
        public AddToFavoritesFailedEvent(Ad ad, VolleyError error) {
            super(error);
            this.ad = ad;
        }

        /**
         * Any specific message the base class finds is kept. For example, when the base returns
         * R.string.unknownError, the user sees error_message_cannot_add_to_favorites instead.
         */
        @Override public int getUserFriendlyMessage() {
            int message = super.getUserFriendlyMessage();
            if (message == R.string.unknownError)
                message = R.string.error_message_cannot_add_to_favorites;
            return message;
        }
    }
}
