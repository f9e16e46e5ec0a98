/*
 * Asks the server, with a GET, for the buy-it-now payment URL of one ad and reports the result on
 * the event bus. The ad id is captured by both listeners, so the success event carries the ad id
 * with the parsed URL and the failure event carries the ad id with the error.
 */
package be.syvirex.m.network.requests;

import be.syvirex.m.R;

import com.android.volley.Cache;
import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;

import java.io.IOException;

import nl.brisabex.android.MpApplication;

public class BuyItNowRequest extends BaseRequest<BuyItNowRequest.BuyItNowResponse> {

    public BuyItNowRequest(String adId) {
        // The path is "/advs/{adId}/buy_it_now"; the same adId goes to both listeners so each
        // event can be matched to its ad.
        super(Method.GET, url("/advs/" + adId + "/buy_it_now"), null, new OkListener(adId), new ErrorListener(adId));
    }

    @Override
    protected Response<BuyItNowResponse> parseNetworkResponseInner(NetworkResponse response) throws IOException {
        // The body must map onto BuyItNowResponse; if the URL field is absent, url stays null and
        // that null reaches the success event.
        BuyItNowResponse result = getMapper().readValue(response.data, BuyItNowResponse.class);

        // The cache entry comes from the response headers, so any Volley caching follows what the
        // server allows.
        Cache.Entry cacheEntry = HttpHeaderParser.parseCacheHeaders(response);
        return Response.success(result, cacheEntry);
    }

    @Override
    protected VolleyError parseNetworkErrorInner(VolleyError volleyError) throws IOException {
        // Errors pass through unchanged, so subscribers get Volley's original error type.
        return volleyError;
    }

    public static class BuyItNowResponse {
        public String url;
    }

    private static class ErrorListener implements Response.ErrorListener {
        private final String adId;

        public ErrorListener(String adId) {
            this.adId = adId;
        }

        @Override
        public void onErrorResponse(VolleyError volleyError) {
            BuyItNowRequestFailedEvent buyItNowRequestFailedEvent = new BuyItNowRequestFailedEvent(volleyError, adId);
            MpApplication.getEventBus().post(buyItNowRequestFailedEvent);
        }
    }

    public static class BuyItNowRequestFailedEvent extends RequestFailedEvent {
        public final String adId;

        private BuyItNowRequestFailedEvent(VolleyError error, String adId) {
            // The explicit-id constructor skips the timeout, connection and login mapping, so this
            // event always shows the generic buy-it-now message.
            super(error, R.string.buy_it_now_generic_error);
            this.adId = adId;
        }
    }

    private static class OkListener implements Response.Listener<BuyItNowResponse> {
        private final String adId;

        public OkListener(String adId) {
            this.adId = adId;
        }

        @Override
        public void onResponse(BuyItNowResponse buyItNowResponse) {
            BuyItNowRequestSucceededEvent buyItNowRequestSucceededEvent = new BuyItNowRequestSucceededEvent(adId, buyItNowResponse.url);
            MpApplication.getEventBus().post(buyItNowRequestSucceededEvent);
        }
    }

    public static class BuyItNowRequestSucceededEvent {
        public final String adId;
        public final String buyItNowPaymentUrl;

        private BuyItNowRequestSucceededEvent(String adId, String buyItNowPaymentUrl) {
            this.adId = adId;
            this.buyItNowPaymentUrl = buyItNowPaymentUrl;
        }
    }
}
