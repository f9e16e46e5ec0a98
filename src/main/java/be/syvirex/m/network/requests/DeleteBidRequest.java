/*
 * Deletes a bid by its id with an HTTP DELETE and reports the result on the event bus. There are
 * two ways to build the request: from an Ad, which supplies its own bid, or from an ad id plus a
 * Bid, in which case the Ad is null. Both listeners capture the Ad, the ad id and the bid when the
 * request is built. On error a short toast is shown when the app context exists, and a failure
 * event is posted either way; on success a deleted event is posted.
 */
package be.syvirex.m.network.requests;

import android.widget.Toast;

import be.syvirex.m.R;
import be.syvirex.m.api.model.BaseResponse;
import be.syvirex.m.api.model.Bid;

import com.android.volley.Cache;
import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;

import java.io.IOException;

import nl.brisabex.android.MpApplication;
import nl.brisabex.android.datamodel.Ad;

public class DeleteBidRequest extends BaseRequest<BaseResponse> {
    /**
     * Tag used to cancel pending bid deletions and carried by the RequestCancelledEvent on cancel.
     */
    public static final String TAG = "delete_bid";

    public DeleteBidRequest(Ad ad) {
        // ad.getMyBid() must not be null here, or building the URL throws a NullPointerException.
        super(Method.DELETE, url("/bids/" + ad.getMyBid().id), null, new OkListener(ad), new ErrorListener(ad));
        setTag(TAG);
    }

    public DeleteBidRequest(String adId, Bid bid) {
        // In this form the events carry a null Ad, so subscribers must use getAdId and getBid.
        super(Method.DELETE, url("/bids/" + bid.id), null, new OkListener(adId, bid), new ErrorListener(adId, bid));
        setTag(TAG);
    }

    @Override
    protected Response<BaseResponse> parseNetworkResponseInner(NetworkResponse response) throws IOException {
        BaseResponse result = getMapper().readValue(response.data, BaseResponse.class);

        Cache.Entry cacheEntry = HttpHeaderParser.parseCacheHeaders(response);
        return Response.success(result, cacheEntry);
    }

    @Override
    protected VolleyError parseNetworkErrorInner(VolleyError volleyError) {
        return volleyError;
    }

    private static class ErrorListener implements Response.ErrorListener {
        private final Ad ad;
        private final String adId;
        private final Bid bid;

        private ErrorListener(Ad ad) {
            this.ad = ad;

            // The ad id and bid are captured at construction, so later changes to the ad's bid do
            // not change the event.
            adId = ad.getAdId();
            bid = ad.getMyBid();
        }

        private ErrorListener(String adId, Bid bid) {
            ad = null;

            this.adId = adId;
            this.bid = bid;
        }

        @Override
        public void onErrorResponse(VolleyError volleyError) {
            // The toast is skipped when no app context is set, but the failure event is still
            // posted.
            if (MpApplication.appContext != null) {
                Toast.makeText(MpApplication.appContext, R.string.failed_to_delete_bid, Toast.LENGTH_SHORT).show();
            }

            // The event carries no VolleyError, so subscribers learn only which bid failed, not
            // why.
            BidDeleteFailedEvent bidDeleteFailedEvent = new BidDeleteFailedEvent(ad, adId, bid);
            MpApplication.getEventBus().post(bidDeleteFailedEvent);
        }
    }

    private static class OkListener implements Response.Listener<BaseResponse> {
        private final Ad ad;
        private final String adId;
        private final Bid bid;

        private OkListener(Ad ad) {
            this.ad = ad;

            adId = ad.getAdId();
            bid = ad.getMyBid();
        }

        private OkListener(String adId, Bid bid) {
            ad = null;

            this.adId = adId;
            this.bid = bid;
        }

        @Override
        public void onResponse(BaseResponse baseResponse) {
            // Carries the same ad, ad id and bid captured at construction, so subscribers can
            // remove that bid locally.
            BidDeletedEvent bidDeletedEvent = new BidDeletedEvent(ad, adId, bid);
            MpApplication.getEventBus().post(bidDeletedEvent);
        }
    }

    /**
     * Not a RequestFailedEvent and holds no message id; getAd is null when built from an ad id and
     * a Bid.
     */
    public static class BidDeleteFailedEvent {
        private final Ad ad;
        private final String adId;
        private final Bid bid;

        public BidDeleteFailedEvent(Ad ad, String adId, Bid bid) {
            this.ad = ad;
            this.adId = adId;
            this.bid = bid;
        }

        public Ad getAd() {
            return ad;
        }

        public Bid getBid() {
            return bid;
        }

        public String getAdId() {
            return adId;
        }
    }

    /**
     * Mirrors BidDeleteFailedEvent; getAd is null for requests built from an ad id and a Bid.
     */
    public static class BidDeletedEvent {
        private final Ad ad;
        private final String adId;
        private final Bid bid;

        public BidDeletedEvent(Ad ad, String adId, Bid bid) {
            this.ad = ad;
            this.adId = adId;
            this.bid = bid;
        }

        public Ad getAd() {
            return ad;
        }

        public Bid getBid() {
            return bid;
        }

        public String getAdId() {
            return adId;
        }
    }
}
