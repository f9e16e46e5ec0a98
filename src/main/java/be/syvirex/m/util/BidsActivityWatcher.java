/*
 * Counts bid placements and deletions in progress through onEvent callbacks, and runWhenIdle
 * defers a Runnable until that count is zero. Attempt events raise the counter. Success, failure
 * and cancellation events tagged place_bid or delete_bid lower it. While the counter is non-zero,
 * a RetryRunnable re-posts itself on the handler every 300 ms.
 */
package be.syvirex.m.util;

import android.os.Handler;

import be.syvirex.m.Logger;
import be.syvirex.m.controllers.BidsController;
import be.syvirex.m.network.requests.BaseRequest;
import be.syvirex.m.network.requests.DeleteBidRequest;
import be.syvirex.m.network.requests.PlaceBidRequest;

public class BidsActivityWatcher {

    private volatile int progressCounter = 0;
    /**
     * new Handler() binds to the constructing thread's Looper, so deferred runnables run on that
     * thread.
     */
    private Handler handler = new Handler();

    @SuppressWarnings("unused")
    public void onEvent(BidsController.BidPlacementAttemptEvent event) {
        increaseCounter();
    }

    @SuppressWarnings("unused")
    public void onEvent(PlaceBidRequest.BidPlacedEvent event) {
        decreaseCounter();
    }

    @SuppressWarnings("unused")
    public void onEvent(PlaceBidRequest.PlaceBidFailedEvent event) {
        decreaseCounter();
    }

    @SuppressWarnings("unused")
    public void onEvent(BidsController.BidDeletionAttemptEvent event) {
        increaseCounter();
    }

    @SuppressWarnings("unused")
    public void onEvent(DeleteBidRequest.BidDeletedEvent event) {
        decreaseCounter();
    }

    @SuppressWarnings("unused")
    public void onEvent(DeleteBidRequest.BidDeleteFailedEvent event) {
        decreaseCounter();
    }

    @SuppressWarnings("unused")
    public void onEvent(BaseRequest.RequestCancelledEvent event) {
        // Cancellations with any other tag are ignored, so unrelated requests do not change the
        // count.
        if ("place_bid".equals(event.getTag()) || "delete_bid".equals(event.getTag()))
            decreaseCounter();
    }

    private void decreaseCounter() {
        // Clamped at zero: a completion with no matching attempt at 0 stays 0. Otherwise the
        // counter would go negative and the == 0 check would never pass.
        progressCounter = Math.max(progressCounter - 1, 0);
    }

    private void increaseCounter() {
        progressCounter++;
    }

    public void runWhenIdle(Runnable r) {
        Logger.i("TWH", "Bids watcher: trying, counter = " + progressCounter);

        if (progressCounter == 0)
            r.run();
        else
            handler.postDelayed(new RetryRunnable(r), 300);
    }

    private class RetryRunnable implements Runnable {

        public final Runnable r;

        private RetryRunnable(Runnable r) {
            this.r = r;
        }

        @Override
        public void run() {
            Logger.d("TWH", "Bids watcher: retrying, counter = " + progressCounter);
            // Keeps re-posting itself with no retry limit until the counter reaches zero.
            if (progressCounter == 0)
                r.run();
            else
                handler.postDelayed(this, 300);
        }
    }
}
