/*
 * Places a bid on an ad by POSTing the amount and the ad id, and reports the result through
 * toasts, the event bus and analytics. A single listener class, built on ShowToastsListener,
 * handles both success and failure. On success it stores the server's bid id on its bid and posts
 * a BidPlacedEvent. On failure it posts a PlaceBidFailedEvent.
 */
package be.syvirex.m.network.requests;

import android.content.Context;

import be.syvirex.m.Logger;
import be.syvirex.m.api.model.Bid;
import be.syvirex.m.network.listeners.ShowToastsListener;

import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;

import java.io.IOException;

import nl.brisabex.android.MpApplication;

import org.json.JSONException;
import org.json.JSONObject;

public class PlaceBidRequest extends BaseRequest<PlaceBidRequest.PlaceBidResponse> {

    /**
     * Used as the Volley request tag, so pending bids can be found or cancelled by it.
     */
    public static final String TAG = "place_bid";

    public PlaceBidRequest(String adId, Bid bid) {
        // Two listener instances are made, each with its own bid.copy(), so setting the id on
        // success does not touch the caller's Bid object.
        super(Method.POST, url("/bids"), requestBody(adId, bid), new PlaceBidListener(adId, bid.copy()), new PlaceBidListener(adId, bid.copy()));
        setTag(TAG);
    }

    @Override protected Response<PlaceBidResponse> parseNetworkResponseInner(NetworkResponse response) throws IOException {
        PlaceBidResponse placeBidResponse = getMapper().readValue(response.data, PlaceBidResponse.class);
        return Response.success(placeBidResponse, HttpHeaderParser.parseCacheHeaders(response));
    }

    @Override protected VolleyError parseNetworkErrorInner(VolleyError error) {
        return error;
    }

    /**
     * If a put fails, the error is only logged and the body holds just the keys written so far; a
     * failure on amount gives "{}".
     */
    private static String requestBody(String adId, Bid bid) {
        JSONObject requestBody = new JSONObject();
        try {
            requestBody.put("amount", bid.amount);
            requestBody.put("adv_id", adId);
        } catch (JSONException e) {
            Logger.e("TWH", "Cannot encode values to JSON", e);
        }
        return requestBody.toString();
    }

    private static class PlaceBidListener extends ShowToastsListener<PlaceBidResponse> {

        public final String adId;
        private final Bid bid;

        private PlaceBidListener(String adId, Bid bid) {
            this.adId = adId;
            this.bid = bid;
        }

        @Override public void onResponse(PlaceBidResponse placeBidResponse) {
            // The parent's toast handling runs before the event is posted.
            super.onResponse(placeBidResponse);
            // The server id goes onto this listener's copy, which is the bid carried in the event.
            bid.id = placeBidResponse.id;
            BidPlacedEvent bidPlacedEvent = new BidPlacedEvent(adId, bid);
            MpApplication.getEventBus().post(bidPlacedEvent);
            // The ad id is sent as the analytics event label.
            MpApplication.getGaTracker().sendEvent("Bidding", "R2SBidSuccess", adId, null);
        }

        @Override public void onErrorResponse(VolleyError error) {
            super.onErrorResponse(error);
            PlaceBidFailedEvent placeBidFailedEvent = new PlaceBidFailedEvent(error, adId, bid);
            MpApplication.getEventBus().post(placeBidFailedEvent);
        }

        /**
         * The application context is used because this static listener has no activity.
         */
        @Override protected Context getContext() {
            return MpApplication.appContext;
        }
    }




    public static class PlaceBidResponse {
        public int id;
    }

    public static class BidPlacedEvent {
        public final  String adId;
        public final Bid bid;
        public BidPlacedEvent(String adId, Bid bid) {
            this.adId = adId;
            this.bid = bid;
        }
    }

    public static class PlaceBidFailedEvent extends RequestFailedEvent {
        public final String adId;
        public final Bid bid;
        public PlaceBidFailedEvent(VolleyError error, String adId, Bid bid) {
            super(error);
            this.adId = adId;
            this.bid = bid;
        }
    }


}
