/*
 * Sends a POST to the features endpoint to order paid options for an ad, and turns the outcome
 * into event-bus events. The constructor builds the body once with AdFeaturesOrderBodyBuilder and
 * gives adId and options to the listeners. That lets the success event carry them back alongside
 * the order id and payment URL from the server, and lets the failure event name the ad. Responses
 * are parsed with the shared mapper into CreateAdFeaturesOrderResponse.
 */
package be.syvirex.m.network.requests.adfeature;

import be.syvirex.m.features.Feature;
import be.syvirex.m.network.requests.BaseRequest;

import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;

import java.io.IOException;
import java.util.Collection;

import nl.brisabex.android.MpApplication;

public class CreateAdFeaturesOrderRequest extends BaseRequest<CreateAdFeaturesOrderRequest.CreateAdFeaturesOrderResponse> {

    public CreateAdFeaturesOrderRequest(String adId, Collection<Feature.BuyableOption> options) {
        super(Method.POST, url("/my/features"), new AdFeaturesOrderBodyBuilder(adId, options).buildBody(), new OkListener(adId, options), new ErrorListener(adId));
    }

    @Override
    protected Response<CreateAdFeaturesOrderResponse> parseNetworkResponseInner(NetworkResponse response) throws IOException {
        // Reads the body into CreateAdFeaturesOrderResponse through the shared mapper; a body that
        // cannot be parsed surfaces as the declared IOException.
        CreateAdFeaturesOrderResponse createAdFeaturesOrderResponse = getMapper().readValue(response.data, CreateAdFeaturesOrderResponse.class);
        return Response.success(createAdFeaturesOrderResponse, HttpHeaderParser.parseCacheHeaders(response));
    }

    @Override
    protected VolleyError parseNetworkErrorInner(VolleyError volleyError) throws IOException {
        // Errors pass through unchanged to ErrorListener.
        return volleyError;
    }

    private static class OkListener implements Response.Listener<CreateAdFeaturesOrderResponse> {

        private final String adId;
        private final Collection<Feature.BuyableOption> options;

        public OkListener(String adId, Collection<Feature.BuyableOption> options) {
            super();
            this.adId = adId;
            this.options = options;
        }

        @Override
        public void onResponse(CreateAdFeaturesOrderResponse response) {
            // The options posted here are the same collection instance the request was built with,
            // so the subscriber sees exactly what was ordered.
            AdFeaturesOrderCreatedEvent event = new AdFeaturesOrderCreatedEvent(this.adId, this.options, response.order_id, response.payment_url);
            MpApplication.getEventBus().post(event);
        }
    }

    private static class ErrorListener implements Response.ErrorListener {

        private final String adId;

        public ErrorListener(String adId) {
            super();
            this.adId= adId;
        }

        @Override
        public void onErrorResponse(VolleyError volleyError) {
            CreateAdFeaturesOrderRequestFailedEvent event = new CreateAdFeaturesOrderRequestFailedEvent(volleyError, this.adId);
            MpApplication.getEventBus().post(event);
        }
    }

    /**
     * Posted on any Volley failure, with adId so subscribers can tell which ad's order failed.
     */
    public static class CreateAdFeaturesOrderRequestFailedEvent extends BaseRequest.RequestFailedEvent {

        public final String adId;

        CreateAdFeaturesOrderRequestFailedEvent(VolleyError error, String adId) {
            super(error);
            this.adId = adId;
        }
    }

    public static class AdFeaturesOrderCreatedEvent {

        public final String adId;
        public final Collection<Feature.BuyableOption> options;
        public final String orderId;
        public final String paymentUrl;

        AdFeaturesOrderCreatedEvent(String adId, Collection<Feature.BuyableOption> options, String orderId, String paymentUrl) {
            this.adId = adId;
            this.options = options;
            this.orderId = orderId;
            this.paymentUrl = paymentUrl;
        }
    }

    /**
     * Deserialisation target whose two fields are filled from the server reply and copied into
     * AdFeaturesOrderCreatedEvent.
     */
    public static class CreateAdFeaturesOrderResponse {

        public String order_id;
        public String payment_url;
    }

}
