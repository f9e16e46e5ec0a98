/*
 * Reuses the reply-to-seller screen to send a message to a bidder instead. It adds a bid id read
 * from the intent, swaps the ad-id check for a bid-id check, and sends a bid-reply request with
 * its own analytics event and screen name.
 */
package be.syvirex.m.activities;

import android.app.Activity;
import android.os.Bundle;

import be.syvirex.m.R;
import be.syvirex.m.fragments.ReplyToSellerFragment;
import be.syvirex.m.network.requests.ReplyToBidderRequest;

import nl.brisabex.android.MpApplication;

import org.jetbrains.annotations.NotNull;

public class ReplyToBidderActivity extends ReplyToSellerActivity {
    private int bidId;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Read after super.onCreate, before the parent calls checkInputParams in onStart, so the
        // check sees the value; -1 stands for a missing extra.
        bidId = getIntent().getIntExtra(ReplyToSellerFragment.EXTRA_BID_ID, -1);
    }

    /**
     * Replaces the ad-id check entirely: a bidder reply needs only the bid id.
     */
    @Override
    protected void checkInputParams() {
        if (bidId == -1) {
            throw new IllegalArgumentException("No bid id found in extras");
        }
    }

    @Override
    protected String getActivityTitle() {
        return getString(R.string.email_to_bidder);
    }

    /**
     * The request is only queued; RESULT_OK is set and the screen closed without waiting for its
     * response.
     */
    @Override
    public void reply(String reply, boolean sendMeACopy) {
        ReplyToBidderRequest request = new ReplyToBidderRequest(bidId, reply, sendMeACopy);
        MpApplication.getRequestQueue().add(request);

        int senderId = MpApplication.getInstance().getLoggedInUser().getUid();
        reportEmailAttempt(senderId);

        setResult(Activity.RESULT_OK);
        finish();
    }

    private void reportEmailAttempt(int senderId) {
        MpApplication.getGaTracker().sendEvent("contact", "R2BEmailAttempt", String.valueOf(senderId), null);
    }

    @NotNull
    @Override
    protected String getGaScreenName() {
        return "ABQ";
    }
}
