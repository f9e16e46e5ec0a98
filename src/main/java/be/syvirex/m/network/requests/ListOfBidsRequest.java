/*
 * Fetches one page of bids for an ad and posts either ListOfBidsReceivedEvent or
 * ListOfBidsFailedEvent on the event bus. The first page comes from /advs/{adId}/bids through
 * withAdId. Later pages use the server-given next_page URL through withNextPageUrl. In both cases
 * the ad id attached to the events is recovered from the URL by position, and the tag lets pending
 * bid requests be cancelled together.
 */
package be.syvirex.m.network.requests;

import be.syvirex.m.api.model.Bid;

import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;

import java.io.IOException;
import java.util.List;

import nl.brisabex.android.MpApplication;

public class ListOfBidsRequest extends BaseRequest<ListOfBidsRequest.ListOfBidsResponse> {

    public static final String TAG = "list_og_bids";

    public static ListOfBidsRequest withAdId(String adId) {
        return new ListOfBidsRequest(url("/advs/" + adId + "/bids"));
    }

    public static ListOfBidsRequest withNextPageUrl(String nextPageUrl) {
        return new ListOfBidsRequest(nextPageUrl);
    }

    private ListOfBidsRequest(String url) {
        // The ad id is extracted once for each listener; both calls see the same URL and so get
        // the same value.
        super(Method.GET, url, null, new OkListener(extractAdIdFromUrl(url)), new ErrorListener(extractAdIdFromUrl(url)));
        setTag(TAG);
    }

    private static String extractAdIdFromUrl(final String url) {

        String adId = "0";

        final String[] split = url.split("/");
        final int expectedLength = 8;
        if (split.length >= expectedLength) {
            adId = split[expectedLength - 1];
        }

        return adId;
    }

    @Override
    protected Response<ListOfBidsResponse> parseNetworkResponseInner(NetworkResponse response) throws IOException {

        ListOfBidsResponse listOfBidsResponse = getMapper().readValue(response.data, ListOfBidsResponse.class);

        return Response.success(listOfBidsResponse, HttpHeaderParser.parseCacheHeaders(response));
    }

    @Override
    protected VolleyError parseNetworkErrorInner(VolleyError volleyError) {
        return volleyError;
    }

    //region Events
    public static class ListOfBidsReceivedEvent {

        /**
         * The id taken from the request URL; it lets subscribers tell which ad these bids belong
         * to.
         */
        public final String adId;
        private final List<Bid> bids;
        private final String next_page;

        public ListOfBidsReceivedEvent(String adId, List<Bid> bids, String nextPageUrl) {
            this.adId = adId;
            this.bids = bids;
            this.next_page = nextPageUrl;
        }

        public List<Bid> getBids() {
            return bids;
        }

        /**
         * Whatever the response's next_page held; it can be passed to withNextPageUrl to load the
         * following page.
         */
        public String getNextPageUrl() {
            return next_page;
        }
    }

    public static class ListOfBidsFailedEvent extends RequestFailedEvent {
        /**
         * The same URL-derived id as in the success event, so a failure can be matched to its ad.
         */
        public final String adId;

        public ListOfBidsFailedEvent(String adId, VolleyError volleyError) {
            super(volleyError);
            this.adId = adId;
        }
    }
    //endregion

    private static final class OkListener implements Response.Listener<ListOfBidsResponse> {

        private final String adId;

        private OkListener(String adId) {
            this.adId = adId;
        }

        @Override
        public void onResponse(ListOfBidsResponse response) {
                // The id is fixed at construction; the response body is not read for it.
                MpApplication.getEventBus().post(new ListOfBidsReceivedEvent(adId, response.bids, response.next_page));
        }
    }

    private static final class ErrorListener implements Response.ErrorListener {

        private final String adId;

        private ErrorListener(String adId) {
            this.adId = adId;
        }

        @Override
        public void onErrorResponse(VolleyError error) {
            MpApplication.getEventBus().post(new ListOfBidsFailedEvent(adId, error));
        }
    }

    /**
     * Jackson target whose public field names match the JSON keys bids and next_page.
     */
    public static class ListOfBidsResponse {

        public List<Bid> bids;
        public String next_page;
    }
}
