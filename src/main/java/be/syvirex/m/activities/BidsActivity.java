/*
 * Hosts the bid list for one ad. forAd packs the ad's id, minimum bid, owner uid and televie flag
 * into the intent, adding the auction end time only for televie ads. onCreate passes those extras
 * unchanged as arguments to a BidsFragment, or to a TelevieBidsFragment when the flag is set.
 */
package be.syvirex.m.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import be.syvirex.m.R;
import be.syvirex.m.fragments.BidsFragment;
import be.syvirex.m.fragments.TelevieBidsFragment;

import nl.brisabex.android.datamodel.Ad;

import org.jetbrains.annotations.NotNull;

public class BidsActivity extends ShBaseDrawerActivity {

    private static final String EXTRA_TELEVIE_AD = "televie_ad";

    public static Intent forAd(Activity parent, Ad ad) {
        Intent screen = new Intent(parent, BidsActivity.class);
        screen.putExtra("ad_id", ad.getAdId());
        screen.putExtra("minimum_bid", ad.getMinimumBid());
        screen.putExtra("ad_owner_id", ad.getUser().getUid());
        screen.putExtra(EXTRA_TELEVIE_AD, ad.isTelevie());
        if (ad.isTelevie())
            screen.putExtra("auction_end_time", ad.getAuctionEndTime());
        return screen;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bids);
        // The fragment is added only on first creation; after recreation the fragment manager
        // restores the existing one, and adding again would stack a second fragment.
        if (savedInstanceState == null) {
            FragmentManager sfm = getSupportFragmentManager();
            FragmentTransaction transaction = sfm.beginTransaction();
            BidsFragment bidsFragment = newBidsFragment();
            bidsFragment.setArguments(getIntent().getExtras());
            transaction.add(R.id.content, bidsFragment);
            transaction.commit();
        }
    }

    private BidsFragment newBidsFragment() {
        // A missing flag defaults to false, which gives the plain BidsFragment.
        return getIntent().getBooleanExtra(EXTRA_TELEVIE_AD, false) ? new TelevieBidsFragment() : new BidsFragment();
    }

    @Override
    protected String getActivityTitle() {
        return getString(R.string.vipBidsSectionTitle);
    }

    @NotNull
    @Override
    protected String getGaScreenName() {
        return "Bid";
    }
}
