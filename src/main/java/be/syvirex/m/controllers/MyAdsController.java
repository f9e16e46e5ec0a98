/*
 * Keeps the user's own ads as a paged list. It queues requests on the application request queue
 * and updates its state from the events those requests post back. A load sets isLoading, and
 * MyAdsReceivedEvent, MyAdsFailedEvent or a cancellation tagged "my_ads" clears it. Deleting an ad
 * removes it locally at once and restores it if DeleteAdRequest reports failure. Bid events adjust
 * each ad's highest bids, and a settings entry keyed "awaiting_payment_ad_id" is sent with the
 * first-page request and pruned when that page arrives.
 */
package be.syvirex.m.controllers;

import be.syvirex.m.api.model.Bid;
import be.syvirex.m.network.requests.BaseRequest;
import be.syvirex.m.network.requests.DeleteAdRequest;
import be.syvirex.m.network.requests.DeleteBidRequest;
import be.syvirex.m.network.requests.MyAdsRequest;

import java.util.ArrayList;
import java.util.List;

import nl.brisabex.android.MpApplication;
import nl.brisabex.android.datamodel.Ad;

public class MyAdsController extends MultipageAdsController {

    public static class MyAdsInvalidatedEvent {

    }

    /**
     * Does nothing while a load is running or when hasNextPage() is false. The "first_page" marker
     * picks the request built with the stored awaiting-payment id; any other nextPageUrl is
     * fetched as given.
     */
    public void loadMyAds() {
        if (!isLoading && hasNextPage()) {
            isLoading = true;

            final MyAdsRequest request;
            if ("first_page".equals(nextPageUrl)) {
                request = MyAdsRequest.withAwaitingPaymentAd(getAwaitingPaymentAdId());
            } else {
                request = new MyAdsRequest(nextPageUrl);
            }
            // The request is only queued when the watcher runs this Runnable, but isLoading is
            // already true, so repeat calls in between are ignored.
            MpApplication.getBidsActivityWatcher().runWhenIdle(new Runnable() {
                @Override
                public void run() {
                    MpApplication.getRequestQueue().add(request);
                }
            });
        }
    }

    /**
     * Ignored while loading; otherwise reset() runs first and loadMyAds() then works from the
     * state it leaves.
     */
    public void refresh() {
        if (!isLoading) {
            reset();
            loadMyAds();
        }
    }

    /**
     * Invalidates only when the changed ad is one of the loaded ads.
     */
    public void onEvent(Ad.AdInvalidatedEvent e) {
        Ad myAd = findMyAdWithId(e.getAdId());
        if (myAd != null) {
            notifyInvalidated();
        }
    }

    @Override
    public Object newInvalidatedEvent() {
        return new MyAdsInvalidatedEvent();
    }

    /**
     * The ad leaves the list before the server answers; the DeleteAdRequest failure handler puts
     * it back.
     */
    public void deleteAd(Ad ad) {
        removeItem(ad);
        MpApplication.getRequestQueue().add(new DeleteAdRequest(ad));
    }

    public void onEvent(DeleteAdRequest.AdDeleteFailedEvent e) {
        addItem(e.getAd());
        MpApplication.getEventBus().post(newInvalidatedEvent());
    }

    public void onEvent(MyAdsRequest.MyAdsReceivedEvent e) {
        // Read before nextPageUrl is overwritten on the next line, or the check would test the
        // following page's URL.
        boolean isFirstPage = "first_page".equals(nextPageUrl);
        nextPageUrl = e.getNextPageUrl();
        isLoading = false;
        errorMessage = -1;
        // This runs for the first received page only and clears the stored awaiting-payment id
        // unless this page holds that ad still in AWAITING_PAYMENT state.
        if (isFirstPage) {
            removeAwaitingPaymentAdIfNeeded(e.getAds());
        }
        addItems(e.getAds());
    }

    public void onEvent(MyAdsRequest.MyAdsFailedEvent e) {
        // Clearing the URL ends paging after an error.
        nextPageUrl = null;
        errorMessage = e.getUserFriendlyMessage();
        isLoading = false;
        notifyInvalidated();
    }

    public void onEvent(BaseRequest.RequestCancelledEvent e) {
        // Cancellations with other tags belong to other lists and are ignored.
        if ("my_ads".equals(e.getTag())) {
            isLoading = false;
        }
    }

    public void onEvent(DeleteBidRequest.BidDeleteFailedEvent e) {
        // Only failures that carry no Ad are handled here, matched to a loaded ad by id.
        if (e.getAd() == null) {
            Ad myAd = findMyAdWithId(e.getAdId());
            if (myAd != null) {
                addToHighestBids(e.getBid(), myAd);
                notifyInvalidated();
            }
        }
    }

    /**
     * Keeps highestBids at one entry. With none, the bid becomes the only entry; otherwise it
     * replaces the current one only if its amount is strictly larger. Example: current 50 and
     * restored 70 gives [70], while a restored 50 leaves the old bid. The else branch edits the
     * returned list in place without calling setHighestBids.
     */
    private void addToHighestBids(Bid bid, Ad myAd) {
        List<Bid> highestBids = myAd.getHighestBids();
        boolean hadBids = highestBids != null && !highestBids.isEmpty();
        if (!hadBids) {
            highestBids = new ArrayList<>(1);
            highestBids.add(bid);
            myAd.setHighestBids(highestBids);
        } else {
            int highestBidAmount = highestBids.get(0).amount;
            if (highestBidAmount < bid.amount) {
                // the restored bid outbids the current highest one
                highestBids.clear();
                highestBids.add(bid);
            }
        }
    }

    /**
     * Removes the bid from the ad's own BidsController and recomputes its highest bid before
     * invalidating.
     */
    public void onEvent(BidsController.BidDeletionAttemptEvent e) {
        List<Ad> myAds = getItems();
        if (myAds != null) {
            Ad myAd = findMyAdWithId(e.adId);
            if (myAd != null) {
                removeFromHighestBids(e.bidId, myAd);
                notifyInvalidated();
            }
        }
    }

    /**
     * Linear search by id; returns null when no list is loaded or nothing matches.
     */
    private Ad findMyAdWithId(String adId) {
        List<Ad> myAds = getItems();
        if (myAds != null) {
            for (Ad ad : myAds) {
                if (ad.getAdId().equals(adId)) {
                    return ad;
                }
            }
        }
        return null;
    }

    private void removeFromHighestBids(int bidId, Ad myAd) {
        BidsController bc = myAd.getBidsController();
        // The Bid passed for removal carries only bidId, with zero and null in its other fields.
        bc.removeItem(new Bid(bidId, 0, null, 0));
        List<Bid> after = bc.getItems();
        // The first remaining bid becomes the sole highest bid; an empty or null list sets
        // highestBids to null.
        if (after == null || after.isEmpty()) {
            myAd.setHighestBids(null);
        } else {
            List<Bid> highestBids = new ArrayList<>(1);
            highestBids.add(after.get(0));
            myAd.setHighestBids(highestBids);
        }
    }

    // region AwaitingPayment

    public String getAwaitingPaymentAdId() {
        // "-1" means no awaiting-payment ad is stored; it is both the default and the fallback
        // after a non-string entry is dropped.
        try {
            return MpApplication.getSettings().getString("awaiting_payment_ad_id", "-1");
        } catch (ClassCastException e) {
            // stored value is not a string, drop it
            removeAwaitingPaymentAdId();
            return "-1";
        }
    }

    public void setAwaitingPaymentAdId(String adId) {
        // Same key that getAwaitingPaymentAdId reads for the first-page request.
        MpApplication.getSettings().putString("awaiting_payment_ad_id", adId);
    }

    public void removeAwaitingPaymentAdId() {
        MpApplication.getSettings().remove("awaiting_payment_ad_id");
    }

    /**
     * Returns early for a null page or when no id is stored. An ad with the stored id but another
     * state counts as no longer awaiting payment.
     */
    private void removeAwaitingPaymentAdIfNeeded(List<Ad> ads) {
        if (ads == null) {
            return;
        }

        String awaitingPaymentAdId = getAwaitingPaymentAdId();
        if (awaitingPaymentAdId.equals("-1")) {
            return;
        }

        boolean isStillAwaitingPayment = false;
        for (Ad ad : ads) {
            if (awaitingPaymentAdId.equals(ad.getAdId()) &&
                    ad.getState() == Ad.State.AWAITING_PAYMENT) {
                isStillAwaitingPayment = true;
                break;
            }
        }

        if (!isStillAwaitingPayment) {
            removeAwaitingPaymentAdId();
        }
    }

    //endregion
}
