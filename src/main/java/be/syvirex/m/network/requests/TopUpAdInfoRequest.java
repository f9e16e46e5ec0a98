/*
 * Requests the top-up details for one ad with a GET to that ad's bump_up_code path. The body is
 * mapped into TopUpInfoResponse. Success posts a TopUpAdInfoReceivedEvent holding the ad id, and
 * failure posts a TopUpAdInfoFailedEvent holding the Volley error. Every instance is tagged with
 * TAG, so pending requests can be cancelled together through Volley's tag-based cancelAll.
 */
package be.syvirex.m.network.requests;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;

import java.io.IOException;

import nl.brisabex.android.MpApplication;

public class TopUpAdInfoRequest extends BaseRequest<TopUpAdInfoRequest.TopUpInfoResponse> {

    public static final String TAG = "top_up_ad_info_request";

    public TopUpAdInfoRequest(String adId) {
        super(Request.Method.GET,
                url("/my/advs/" + adId + "/bump_up_code"),
                null,
                new OkListener(adId),
                new EListener(adId));
        setTag(TAG);
    }

    @Override
    protected Response<TopUpInfoResponse> parseNetworkResponseInner(NetworkResponse response) throws IOException {
        TopUpInfoResponse info = getMapper().readValue(response.data, TopUpInfoResponse.class);
        return Response.success(info, HttpHeaderParser.parseCacheHeaders(response));
    }

    @Override
    protected VolleyError parseNetworkErrorInner(VolleyError error) {
        return error;
    }

    /**
     * getMapper() fills these public fields straight from the response body, so their names must
     * match the JSON keys.
     */
    public static class TopUpInfoResponse {
        public String ivr_phone_number;
        public int ivr_price_in_cents;
        public String sms_phone_number;
        public int sms_price_in_cents;
        public String code;
    }

    /**
     * The ad id comes from the listener, not the response, which has no ad id field, so
     * subscribers can tell which ad the info belongs to.
     */
    public static class TopUpAdInfoReceivedEvent {
        private final String adId;
        private final TopUpInfoResponse response;

        public TopUpAdInfoReceivedEvent(String adId, TopUpInfoResponse response) {
            this.adId = adId;
            this.response = response;
        }

        public String getAdId() {
            return adId;
        }

        public TopUpInfoResponse getResponse() {
            return response;
        }
    }

    public static class TopUpAdInfoFailedEvent extends RequestFailedEvent {
        public TopUpAdInfoFailedEvent(VolleyError error) {
            super(error);
        }
    }

    /**
     * Each request gets its own listener holding the ad id, because the static listener class has
     * no access to the request.
     */
    private static class OkListener implements Response.Listener<TopUpInfoResponse> {
        private final String adId;

        private OkListener(String adId) {
            this.adId = adId;
        }

        @Override
        public void onResponse(TopUpInfoResponse response) {
            MpApplication.getEventBus().post(new TopUpAdInfoReceivedEvent(adId, response));
        }
    }

    private static class EListener implements Response.ErrorListener {
        private final String adId;

        private EListener(String adId) {
            this.adId = adId;
        }

        @Override
        public void onErrorResponse(VolleyError error) {
            // The failed event carries only the error.
            MpApplication.getEventBus().post(new TopUpAdInfoFailedEvent(error));
        }
    }
}
