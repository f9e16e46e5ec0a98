/*
 * Sends the new image order of an ad that has already been placed, as a PUT to that ad's images
 * path. The URL uses the id of the original ad, and the body is a JSON object whose images array
 * holds the non-null image ids in order. Both listeners post an event that carries the SyiAd and
 * the caller's requestCode, so subscribers can match the result to the request they made. The
 * failure event carries no error details.
 */
package be.syvirex.m.network.requests;

import be.syvirex.m.api.model.BaseResponse;
import be.syvirex.m.model.SyiAd;

import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;

import java.io.IOException;
import java.util.List;

import nl.brisabex.android.MpApplication;
import nl.brisabex.android.utils.Utils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RearrangeImagesRequest extends BaseRequest<BaseResponse> {
    public RearrangeImagesRequest(SyiAd ad, int requestCode) {
        // The id comes from getOriginalAd(), not from the SyiAd itself.
        super(Method.PUT, url("/my/advs/"+ad.getOriginalAd().getAdId()+"/images"), requestBody(ad), new OkListener(ad, requestCode), new ErrorListener(ad, requestCode));
    }
    private static String requestBody(SyiAd ad) {
        List<String> imageIds = ad.getImageIds();
        // Null ids are dropped before building the array. For example, ids [a, null, b] give
        // {"images":["a","b"]}.
        Utils.removeNulls(imageIds);
        JSONArray images = new JSONArray();
        for (String id : imageIds)
            images.put(id);
        JSONObject requestBody = new JSONObject();
        try {
            // If this put failed, the catch would leave the body as "{}".
            requestBody.put("images", images);
        } catch (JSONException e) {
        }
        return requestBody.toString();
    }

    @Override protected Response<BaseResponse> parseNetworkResponseInner(NetworkResponse response) throws IOException {
        // The body is parsed as a BaseResponse, but the success listener ignores its contents.
        BaseResponse baseResponseResponse = getMapper().readValue(response.data, BaseResponse.class);
        return Response.success(baseResponseResponse, HttpHeaderParser.parseCacheHeaders(response));
    }

    @Override protected VolleyError parseNetworkErrorInner(VolleyError error) {
        return error;
    }

    private static class OkListener implements Response.Listener<BaseResponse> {
        private final SyiAd ad;
        private final int requestCode;
        private OkListener(SyiAd ad, int requestCode) {
            this.ad = ad;
            this.requestCode = requestCode;
        }
        @Override public void onResponse(BaseResponse baseResponse) {
            // requestCode is passed back unchanged so the caller can recognise its own request.
            MpApplication.getEventBus().post(new ImagesRearrangedEvent(ad, requestCode));
        }
    }

    private static class ErrorListener implements Response.ErrorListener {
        private final SyiAd ad;
        private final int requestCode;
        private ErrorListener(SyiAd ad, int requestCode) {
            this.ad = ad;
            this.requestCode = requestCode;
        }
        @Override public void onErrorResponse(VolleyError volleyError) {
            // The VolleyError is dropped; this event does not extend RequestFailedEvent, so
            // subscribers learn only that the request failed.
            MpApplication.getEventBus().post(new ImagesRearrangeFailedEvent(ad, requestCode));
        }
    }

    public static class ImagesRearrangedEvent {
        public final SyiAd ad;
        public final int requestCode;
        public ImagesRearrangedEvent(SyiAd ad, int requestCode) {
            this.ad = ad;
            this.requestCode = requestCode;
        }
    }

    public static class ImagesRearrangeFailedEvent {
        public final SyiAd ad;
        public final int requestCode;
        public ImagesRearrangeFailedEvent(SyiAd ad, int requestCode) {
            this.ad = ad;
            this.requestCode = requestCode;
        }
    }
}
