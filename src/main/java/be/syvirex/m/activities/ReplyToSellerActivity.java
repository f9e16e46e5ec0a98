/*
 * Shows the reply form fragment and sends the user's message about an ad to its seller. onCreate
 * reads the ad id and adds the fragment with every intent extra on a fresh start; onStart then
 * validates the input through the overridable checkInputParams. When the fragment calls reply, the
 * message and the logged-in user's email, name and id are queued as a request, an analytics event
 * is sent, and the activity finishes with RESULT_OK.
 */
package be.syvirex.m.activities;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import be.syvirex.m.R;
import be.syvirex.m.fragments.ReplyToSellerFragment;
import be.syvirex.m.network.requests.ReplyToSellerRequest;

import nl.brisabex.android.MpApplication;

import org.jetbrains.annotations.NotNull;

public class ReplyToSellerActivity extends ShBaseDrawerActivity implements ReplyToSellerFragment.ReplyToSellerListener {
    private String adId;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.reply_to_seller_activity);

        // Read on every creation, recreation included, because the field is not saved with the
        // instance state.
        adId = getIntent().getStringExtra(ReplyToSellerFragment.EXTRA_AD_ID);
        if (savedInstanceState == null) {
            ReplyToSellerFragment replyToSellerFragment = new ReplyToSellerFragment();
            // The fragment receives all launch extras, so it can read the same ad id key.
            replyToSellerFragment.setArguments(getIntent().getExtras());

            FragmentManager fragmentManager = getSupportFragmentManager();
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            transaction.add(R.id.container, replyToSellerFragment);
            transaction.commit();
        }

    }

    @Override
    protected String getActivityTitle() {
        return getString(R.string.email_to_seller);
    }

    /**
     * Called from onStart instead of onCreate, so a subclass can read its own extras in onCreate
     * before it runs; a missing ad id throws.
     */
    protected void checkInputParams() {
        if (adId == null) {
            throw new IllegalArgumentException("No ad id found in extras");
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        checkInputParams();
    }

    @Override
    public void reply(String reply, boolean sendMeACopy) {
        ReplyToSellerRequest.ReplyToSellerParams params = new ReplyToSellerRequest.ReplyToSellerParams();
        params.adId = adId;
        // Sender details come from the logged-in user at the moment of sending, not from the form.
        params.senderEmail = MpApplication.getInstance().getLoggedInUser().getEmail();
        params.senderName = MpApplication.getInstance().getLoggedInUser().getName();
        params.senderId = MpApplication.getInstance().getLoggedInUser().getUid();
        params.message = reply;
        params.sendMeACopy = sendMeACopy;
        ReplyToSellerRequest request = new ReplyToSellerRequest(params);
        MpApplication.getRequestQueue().add(request);

        MpApplication.getGaTracker().sendEvent("contact", "R2SEmailAttempt", String.valueOf(params.senderId), null);

        // Set as soon as the request is queued, so RESULT_OK means the message was submitted, not
        // delivered.
        setResult(Activity.RESULT_OK);
        finish();
    }

    @NotNull
    @Override
    protected String getGaScreenName() {
        return "ASQ";
    }
}
