/*
 * Loads the user's own ads one page at a time and posts them as MyAdsReceivedEvent, or posts
 * MyAdsFailedEvent. withAwaitingPaymentAd builds the first-page request and adds a
 * check_awaiting_payment query parameter for one ad id. The public constructor takes any URL and
 * uses "-1" to mean no such parameter. After parsing, ads the server lists under awaiting_payment
 * are marked AWAITING_PAYMENT and moved to the front of result, so subscribers receive one merged
 * list plus the next-page URL.
 */
package be.syvirex.m.network.requests;

import android.net.Uri;

import be.syvirex.m.Logger;
import be.syvirex.m.api.model.BaseResponse;

import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import nl.brisabex.android.MpApplication;
import nl.brisabex.android.datamodel.Ad;

public class MyAdsRequest extends BaseRequest<MyAdsRequest.MyAdsResponse> {
    private static final Response.Listener<MyAdsResponse> okListener = new Response.Listener<MyAdsResponse>() {
        @Override
        public void onResponse(MyAdsResponse response) {
            MpApplication.getEventBus().post(new MyAdsReceivedEvent(response.result, response.next_page));
        }
    };

    private static final Response.ErrorListener errorListener = new Response.ErrorListener() {
        @Override
        public void onErrorResponse(VolleyError volleyError) {
            MpApplication.getEventBus().post(new MyAdsFailedEvent(volleyError));
        }
    };

    public static final String TAG = "my_ads";

    /**
     * Used for next-page URLs or a plain first page; "-1" keeps the URL unchanged.
     */
    public MyAdsRequest(String url) {
        this(url, "-1");
    }

    public static MyAdsRequest withAwaitingPaymentAd(final String newAdvertId) {
        return new MyAdsRequest(url("/my/advs"), newAdvertId);
    }

    private MyAdsRequest(String url, String awaitingPaymentAdId) {

        super(Method.GET, appendAwaitingPaymentAdId(url, awaitingPaymentAdId), null, okListener, errorListener);
        setTag(MyAdsRequest.TAG);
        // This logs the URL as given, before any check_awaiting_payment parameter was appended.
        Logger.d("TWH-net", url);
    }

    @Override
    protected Response<MyAdsResponse> parseNetworkResponseInner(NetworkResponse networkResponse) throws IOException {
        MyAdsResponse myAdsResponse = getMapper().readValue(networkResponse.data, MyAdsResponse.class);

        // The merge runs only when the response has an awaiting_payment list.
        if (myAdsResponse.awaiting_payment != null) {
            processAwaitingPaymentAds(myAdsResponse);
        }

        return Response.success(myAdsResponse, HttpHeaderParser.parseCacheHeaders(networkResponse));
    }

    /**
     * A missing result list is replaced with an empty one so the insert cannot fail. Each awaiting
     * ad is marked, then the whole list is inserted at index 0 in its own order: result [A, B]
     * with awaiting [X, Y] becomes [X, Y, A, B].
     */
    private void processAwaitingPaymentAds(MyAdsResponse myAdsResponse) {

        if (myAdsResponse.result == null) {
            myAdsResponse.result = new ArrayList<Ad>();
        }


        for (Ad ad : myAdsResponse.awaiting_payment) {
            ad.setState(Ad.State.AWAITING_PAYMENT);
        }

        myAdsResponse.result.addAll(0, myAdsResponse.awaiting_payment);
    }

    @Override
    protected VolleyError parseNetworkErrorInner(VolleyError volleyError) {
        return volleyError;
    }

    //region Responses
    protected static class MyAdsResponse extends BaseResponse {
        public List<Ad> result;
        public List<Ad> awaiting_payment;
    }
    //endregion

    //region Events
    public static class MyAdsReceivedEvent {
        private final List<Ad> ads;
        private final String nextPageUrl;

        public MyAdsReceivedEvent(List<Ad> ads, String nextPageUrl) {
            this.ads = ads;
            this.nextPageUrl = nextPageUrl;
        }

        public List<Ad> getAds() {
            return ads;
        }

        public String getNextPageUrl() {
            return nextPageUrl;
        }
    }

    public static class MyAdsFailedEvent extends RequestFailedEvent {
        public MyAdsFailedEvent(VolleyError volleyError) {
            super(volleyError);
        }
    }
    //endregion

    private static String appendAwaitingPaymentAdId(String url, final String awaitingPaymentAdId) {

        // "-1" is the no-check marker. Otherwise, for example, .../my/advs with id "123" becomes
        // .../my/advs?check_awaiting_payment=123. Uri.Builder joins the parameter with "&" if a
        // query already exists and encodes the value.
        if (!"-1".equals(awaitingPaymentAdId)) {
            final Uri uri = Uri.parse(url);

            url = uri.buildUpon()
                    .appendQueryParameter("check_awaiting_payment", String.valueOf(awaitingPaymentAdId))
                    .build()
                    .toString();
        }

        return url;
    }
}
