/*
 * Keeps the ads the user has bid on, fetched in one response by MyBidsRequest, which replaces the
 * whole list. Loading uses the isLoading guard and runWhenIdle queuing; the received, failed or
 * "my_bids" cancellation events clear the flag. Bid placements and deletions made elsewhere arrive
 * as BidsController events.
 */
package be.syvirex.m.controllers;

import be.syvirex.m.network.requests.BaseRequest;
import be.syvirex.m.network.requests.DeleteBidRequest;
import be.syvirex.m.network.requests.MyBidsRequest;

import java.util.Comparator;

import nl.brisabex.android.MpApplication;
import nl.brisabex.android.datamodel.Ad;

public class MyBidsController extends MultipageAdsController {

    public static class MyBidsInvalidatedEvent {

    }

    public MyBidsController(Comparator<Ad> adComparator) {
        super(adComparator);
    }

    public void loadMyBids() {
        if (!isLoading && hasNextPage()) {
            isLoading = true;

            MpApplication.getBidsActivityWatcher().runWhenIdle(new Runnable() {
                @Override
                public void run() {
                    // The request takes no URL, so each load fetches the same full list.
                    MpApplication.getRequestQueue().add(new MyBidsRequest());
                }
            });
        }
    }

    public void refresh() {
        if (!isLoading) {
            reset();
            loadMyBids();
        }
    }

    @Override
    public Object newInvalidatedEvent() {
        return new MyBidsInvalidatedEvent();
    }

    public void onEvent(MyBidsRequest.MyBidsReceivedEvent e) {
        isLoading = false;
        errorMessage = -1;
        // Set to null on every response, so no further page is requested.
        nextPageUrl = null;
        setItems(e.getAds());
    }

    public void onEvent(MyBidsRequest.MyBidsFailedEvent e) {
        isLoading = false;
        nextPageUrl = null;
        errorMessage = e.getUserFriendlyMessage();
        notifyInvalidated();
    }

    public void onEvent(BaseRequest.RequestCancelledEvent e) {
        if ("my_bids".equals(e.getTag())) {
            isLoading = false;
        }
    }

    /**
     * The ad is removed and the invalidated event posted before the request is queued; a
     * BidDeleteFailedEvent that carries the Ad re-adds it.
     */
    public void deleteBid(Ad ad) {
        removeItem(ad);
        MpApplication.getEventBus().post(newInvalidatedEvent());
        DeleteBidRequest request = new DeleteBidRequest(ad);
        MpApplication.getRequestQueue().add(request);
    }

    public void onEvent(BidsController.BidPlacementAttemptEvent e) {
        // reload the whole list instead of updating a single item
        refresh();
    }

    public void onEvent(BidsController.BidDeletionAttemptEvent e) {
        // An Ad built from only the id is passed to removeItem to drop the ad whose bid is being
        // deleted.
        Ad ad = new Ad(e.adId);
        removeItem(ad);
    }

    public void onEvent(DeleteBidRequest.BidDeleteFailedEvent e) {
        if (e.getAd() != null) {
            addItem(e.getAd());
        }
    }

    @Override
    protected void updateAdDetails(int position, Ad previous, Ad newAd) {
        super.updateAdDetails(position, previous, newAd);
        if (newAd.getBids() != null) {
            newAd.setHighestBids(newAd.getBids().highest_bids);
        }
        newAd.setMyBid(previous.getMyBid());
    }
}
