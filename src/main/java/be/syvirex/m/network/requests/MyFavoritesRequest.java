/*
 * Loads the user's favourite ads page by page and posts MyFavoritesReceivedEvent or
 * MyFavoritesRequestFailedEvent on the event bus. A null or empty URL requests the first page at
 * /my/favorites/advs. Any other URL, such as a next-page URL from an earlier event, is used as
 * given. OkListener forwards the parsed result list and next_page unchanged, and the shared tag
 * lets pending favourite loads be cancelled together.
 */
package be.syvirex.m.network.requests;

import android.text.TextUtils;

import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;

import java.io.IOException;
import java.util.List;

import nl.brisabex.android.MpApplication;
import nl.brisabex.android.datamodel.Ad;

public class MyFavoritesRequest extends BaseRequest<MyFavoritesRequest.MyFavoritesResponse> {

    public static final String TAG = "my_favorites";

    public MyFavoritesRequest() {
        this(null);
    }

    public MyFavoritesRequest(String url) {
        // TextUtils.isEmpty is true for both null and "", so the no-argument constructor and an
        // empty string both load the first page.
        super(Method.GET,
                TextUtils.isEmpty(url) ? url("/my/favorites/advs") : url,
                null,
                new OkListener(),
                new ErrorListener());
        setTag(TAG);
    }

    @Override
    protected Response<MyFavoritesResponse> parseNetworkResponseInner(NetworkResponse networkResponse) throws IOException {
        MyFavoritesResponse response = getMapper().readValue(networkResponse.data, MyFavoritesResponse.class);
        // Cache headers from the response decide whether Volley may reuse it.
        return Response.success(response, HttpHeaderParser.parseCacheHeaders(networkResponse));
    }

    @Override
    protected VolleyError parseNetworkErrorInner(VolleyError volleyError) {
        return volleyError;
    }

    /*
        Events
     */

    public static class MyFavoritesReceivedEvent {
        /**
         * The wildcard lets a list of Ad or of any Ad subtype be carried.
         */
        public final List<? extends Ad> ads;
        /**
         * Feed this back into MyFavoritesRequest(String) to load the following page.
         */
        public final String nextPageUrl;

        public MyFavoritesReceivedEvent(List<? extends Ad> ads, String nextPageUrl) {
            this.ads = ads;
            this.nextPageUrl = nextPageUrl;
        }
    }

    public static class MyFavoritesRequestFailedEvent extends RequestFailedEvent {
        public MyFavoritesRequestFailedEvent(VolleyError volleyError) {
            super(volleyError);
        }
    }

    /*
        Responses
     */

    public static class MyFavoritesResponse {
        public List<Ad> result;
        public String next_page;
    }

    /*
       Listeners
    */

    private static class OkListener implements Response.Listener<MyFavoritesRequest.MyFavoritesResponse> {

        @Override
        public void onResponse(MyFavoritesRequest.MyFavoritesResponse response) {
            // Both values pass straight from the parsed response into the event with no further
            // processing.
            MyFavoritesReceivedEvent event = new MyFavoritesReceivedEvent(response.result, response.next_page);
            MpApplication.getEventBus().post(event);
        }
    }

    private static class ErrorListener implements Response.ErrorListener {

        @Override
        public void onErrorResponse(VolleyError volleyError) {
            // The error is forwarded as-is; RequestFailedEvent decides the message shown.
            MpApplication.getEventBus().post(new MyFavoritesRequestFailedEvent(volleyError));
        }
    }
}
