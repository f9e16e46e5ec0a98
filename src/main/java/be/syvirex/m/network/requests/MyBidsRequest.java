/*
 * Fetches the ads the user has bid on from /my/bids. The parsed wrapper is turned into a
 * MyBidsReceivedEvent holding only its result list, and failures become MyBidsFailedEvent, both
 * posted on the event bus. Unlike the other list requests here, no next-page URL is passed on, so
 * subscribers see a single page. The listeners hold no state and are shared by all instances.
 */
package be.syvirex.m.network.requests;

import be.syvirex.m.api.model.BaseResponse;

import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;

import java.io.IOException;
import java.util.List;

import nl.brisabex.android.MpApplication;
import nl.brisabex.android.datamodel.Ad;

public class MyBidsRequest extends BaseRequest<MyBidsRequest.MyBidsResponseWrapper> {

    public static final String TAG = "my_bids";

    /**
     * Only the result list is forwarded; any other field of the wrapper is dropped here.
     */
    private static final Response.Listener<MyBidsResponseWrapper> listener = new Response.Listener<MyBidsResponseWrapper>() {
        @Override
        public void onResponse(MyBidsResponseWrapper response) {
            MpApplication.getEventBus().post(new MyBidsReceivedEvent(response.result));
        }
    };

    private static final Response.ErrorListener errorListener = new Response.ErrorListener() {
        @Override
        public void onErrorResponse(VolleyError volleyError) {
            MpApplication.getEventBus().post(new MyBidsFailedEvent(volleyError));
        }
    };

    public MyBidsRequest() {
        super(Method.GET, url("/my/bids"), null, listener, errorListener);
        setTag(TAG);
    }

    @Override
    protected Response<MyBidsResponseWrapper> parseNetworkResponseInner(NetworkResponse networkResponse) throws IOException {
        MyBidsResponseWrapper myBidsResponseWrapper = getMapper().readValue(networkResponse.data, MyBidsResponseWrapper.class);
        // Cache headers from the response decide whether and how long Volley may reuse it.
        return Response.success(myBidsResponseWrapper, HttpHeaderParser.parseCacheHeaders(networkResponse));
    }

    @Override
    protected VolleyError parseNetworkErrorInner(VolleyError volleyError) {
        return volleyError;
    }

    //region Responses
    public static class MyBidsResponseWrapper extends BaseResponse {
        public List<Ad> result;

    }
    //endregion

    //region Events
    public static class MyBidsReceivedEvent {
        /**
         * The list as parsed; it is null if the response had no result key.
         */
        private final List<Ad> ads;

        public MyBidsReceivedEvent(List<Ad> ads) {
            this.ads = ads;
        }

        public List<Ad> getAds() {
            return ads;
        }
    }

    public static class MyBidsFailedEvent extends RequestFailedEvent {
        public MyBidsFailedEvent(VolleyError volleyError) {
            super(volleyError);
        }
    }
    //endregion
}
