/*
 * Keeps the bid list for one ad, ordered by the comparator from the highest amount down. The list
 * is loaded page by page, and placing and deleting a bid are applied to it optimistically.
 * nextPageUrl holds "first_page" to request by ad id, or another value that is used as the next
 * page URL. Results come back as event-bus events and are checked against adId, because each
 * listener receives every ad's events. WeakHolder can sit on the bus in place of the controller.
 * It forwards events while the controller is still reachable, and it unregisters itself on the
 * first event after the controller has been collected.
 */
package be.syvirex.m.controllers;

import android.support.annotation.NonNull;

import be.syvirex.m.api.model.Bid;
import be.syvirex.m.model.User;
import be.syvirex.m.network.requests.BaseRequest;
import be.syvirex.m.network.requests.DeleteBidRequest;
import be.syvirex.m.network.requests.ListOfBidsRequest;
import be.syvirex.m.network.requests.PlaceBidRequest;

import com.android.volley.Request;

import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.Comparator;

import nl.brisabex.android.MpApplication;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class BidsController extends MultipageItemsController<Bid> {

    /**
     * Filter for incoming events; only events carrying this id change this controller.
     */
    @NotNull
    private final String adId;
    private WeakHolder weakHolder;

    public BidsController(@NonNull String adId) {
        super(new BidsComparator());
        this.adId = adId;
    }

    public BidsController() {
        this("0");
    }

    /**
     * Created lazily, once per controller, so repeated calls return the same holder for
     * registering and unregistering.
     */
    public WeakHolder getWeakHolder() {
        if (weakHolder == null) {
            weakHolder = new WeakHolder(this);
        }

        return weakHolder;
    }

    public void loadBids() {
        if (!isLoading && hasNextPage()) {
            // Set before queueing, so calls made before the answer arrives do nothing.
            isLoading = true;

            Request request;
            // The "first_page" sentinel selects the request by ad id; any other value is passed on
            // as the next page URL.
            if ("first_page".equals(nextPageUrl)) {
                request = ListOfBidsRequest.withAdId(adId);
            } else {
                request = ListOfBidsRequest.withNextPageUrl(nextPageUrl);
            }

            MpApplication.getRequestQueue().add(request);
        }
    }

    public void onEvent(ListOfBidsRequest.ListOfBidsReceivedEvent event) {
        // Only an answer this controller waits for: another controller of the same ad asks too.
        if (adId.equals(event.adId) && isLoading) {
            isLoading = false;
            nextPageUrl = event.getNextPageUrl();
            errorMessage = -1;
            addItems(event.getBids());
        }
    }

    /**
     * Unlike the success handler, no isLoading check is made. A failure ends paging with
     * nextPageUrl null and leaves an empty list with the error message.
     */
    public void onEvent(ListOfBidsRequest.ListOfBidsFailedEvent event) {
        if (adId.equals(event.adId)) {
            isLoading = false;
            nextPageUrl = null;
            errorMessage = event.getUserFriendlyMessage();
            setItems(Collections.<Bid>emptyList());
        }
    }

    public void onEvent(BaseRequest.RequestCancelledEvent event) {
        // Only cancellations with this exact tag reset isLoading; other tags are ignored.
        if ("list_og_bids".equals(event.getTag())) {
            isLoading = false;
        }
    }

    /**
     * The user's earlier bid is removed first, so the list holds at most one bid per user. The new
     * bid is inserted at position 0 and then announced before the request is queued.
     */
    public void placeBid(User loggedInUser, String adId, int bidAmountInCents) {
        Bid previousBid = getBidForBidder(loggedInUser.getUid());
        if (previousBid != null) {
            removeItem(previousBid);
        }

        Bid newBid = Bid.newBidForUser(bidAmountInCents, loggedInUser);
        addItem(0, newBid);

        MpApplication.getEventBus().post(new BidPlacementAttemptEvent(adId, bidAmountInCents));

        Request<PlaceBidRequest.PlaceBidResponse> request = new PlaceBidRequest(adId, newBid);
        MpApplication.getRequestQueue().add(request);
    }

    public void onEvent(PlaceBidRequest.BidPlacedEvent event) {
        if (adId.equals(event.adId)) {
            // The unconfirmed placeholder takes the id assigned by the server, and listeners are
            // then told the list changed.
            setBidIdForNewBid(event.bid.id);
            notifyInvalidated();
        }
    }

    public void onEvent(PlaceBidRequest.PlaceBidFailedEvent event) {
        if (adId.equals(event.adId)) {
            // Rolls back the optimistic insert by removing the bid that still has id -1.
            Bid newBid = findNewBid();
            removeItem(newBid);
        }
    }

    public void deleteBid(int bidPosition) {
        // bidPosition indexes the current item list. The bid is removed locally before the server
        // is asked.
        Bid bid = getItems().get(bidPosition);
        removeItem(bid);

        MpApplication.getEventBus().post(new BidDeletionAttemptEvent(adId, bid.id));

        DeleteBidRequest request = new DeleteBidRequest(adId, bid);
        MpApplication.getRequestQueue().add(request);
    }

    public void onEvent(DeleteBidRequest.BidDeleteFailedEvent event) {
        // The bid is put back only when the failure event for this ad carries no ad.
        if (adId.equals(event.getAdId()) && event.getAd() == null) {
            addItem(event.getBid());
        }
    }

    @Override
    public Object newInvalidatedEvent() {
        return new BidsInvalidatedEvent(adId);
    }

    public void setBidIdForNewBid(int id) {
        // Only the first bid with id -1 is updated. When there is none, for example because a
        // failure already removed it, nothing changes.
        @Nullable Bid newBid = findNewBid();
        if (newBid != null) {
            newBid.id = id;
        }
    }

    // a bid that has not been confirmed by the server yet has id -1
    public Bid findNewBid() {
        if (getItems() != null) {
            for (Bid bid : getItems()) {
                if (bid.id == -1) {
                    return bid;
                }
            }
        }
        return null;
    }

    /**
     * Returns the first bid whose bidder uid equals userId, or null when the list is null or has
     * no match.
     */
    public Bid getBidForBidder(int userId) {
        if (getItems() != null) {
            for (Bid bid : getItems()) {
                if (bid.bidder.getUid() == userId) {
                    return bid;
                }
            }
        }
        return null;
    }

    public void refresh() {
        // Ignored while a page is loading. Otherwise the list is emptied and paging restarts from
        // the ad id.
        if (!isLoading) {
            nextPageUrl = "first_page";
            setItems(null);
            loadBids();
        }
    }

    public void setNoBids() {
        // Shows an empty, final list with no error and sends no request.
        nextPageUrl = null;
        errorMessage = -1;
        isLoading = false;
        setItems(Collections.<Bid>emptyList());
    }

    private static class BidsComparator implements Comparator<Bid> {
        @Override
        public int compare(Bid l, Bid r) {
            // Descending by amount. For l = 500 and r = 800 the result is 300, a positive value,
            // so the 800 bid sorts before the 500 one.
            return r.amount - l.amount;
        }
    }

    public static class BidsInvalidatedEvent {
        public final String adId;

        public BidsInvalidatedEvent(String adId) {
            this.adId = adId;
        }
    }

    public static class BidPlacementAttemptEvent {
        public final String adId;
        public final int bidAmountInCents;

        public BidPlacementAttemptEvent(String adId, int bidAmountInCents) {
            this.adId = adId;
            this.bidAmountInCents = bidAmountInCents;
        }
    }

    public static class BidDeletionAttemptEvent {
        public final String adId;
        public final int bidId;

        public BidDeletionAttemptEvent(String adId, int bidId) {
            this.adId = adId;
            this.bidId = bidId;
        }
    }

    public static class WeakHolder {

        /**
         * Held weakly, so a holder left registered on the bus does not keep the controller in
         * memory.
         */
        private final WeakReference<BidsController> controller;
        private BidsController emptyBidsController;

        public WeakHolder(BidsController controller) {
            this.controller = new WeakReference<>(controller);
        }

        /**
         * @return {@code true} if the underlying {@link BidsController} is still in memory. If not,
         * this method will also unregister this instance from the event bus.
         */
        private boolean unregisterIfNotNeeded() {
            BidsController bidsController = this.controller.get();
            if (bidsController == null) {
                MpApplication.getEventBus().unregister(this);
                return false;
            } else {
                return true;
            }
        }

        /**
         * The controller can be collected between the check in unregisterIfNotNeeded and this
         * read. The lazily made "-1" controller then receives the event, so the forward never
         * calls onEvent on null.
         */
        @NotNull
        private BidsController getController() {
            @Nullable
            BidsController bidsController = this.controller.get();
            if (bidsController == null) {
                if (emptyBidsController == null) {
                    emptyBidsController = new BidsController("-1");
                }
                bidsController = emptyBidsController;
            }

            return bidsController;
        }

        /**
         * Every forward follows the same pattern. The first event after collection unregisters the
         * holder and is dropped.
         */
        public void onEvent(ListOfBidsRequest.ListOfBidsReceivedEvent event) {
            if (unregisterIfNotNeeded()) {
                getController().onEvent(event);
            }
        }

        public void onEvent(ListOfBidsRequest.ListOfBidsFailedEvent event) {
            if (unregisterIfNotNeeded()) {
                getController().onEvent(event);
            }
        }

        public void onEvent(BaseRequest.RequestCancelledEvent event) {
            if (unregisterIfNotNeeded()) {
                getController().onEvent(event);
            }
        }

        public void onEvent(PlaceBidRequest.BidPlacedEvent event) {
            if (unregisterIfNotNeeded()) {
                getController().onEvent(event);
            }
        }

        public void onEvent(PlaceBidRequest.PlaceBidFailedEvent event) {
            if (unregisterIfNotNeeded()) {
                getController().onEvent(event);
            }
        }

        public void onEvent(DeleteBidRequest.BidDeleteFailedEvent event) {
            if (unregisterIfNotNeeded()) {
                getController().onEvent(event);
            }
        }
    }
}
