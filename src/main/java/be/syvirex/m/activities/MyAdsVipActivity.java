/*
 * Shows the user's own ads one page each, indexed straight into the shared list of MpApplication's
 * MyAdsController. When the controller reports a further page, one extra waiting page is added at
 * the end, and building it asks the controller to load more ads. A MyAdsInvalidatedEvent rebuilds
 * the pager. Deleting an ad and buying features are not handled here: each sets a result for the
 * caller and finishes.
 */
package be.syvirex.m.activities;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.PagerAdapter;

import be.syvirex.m.controllers.MyAdsController;
import be.syvirex.m.fragments.vip.VipFragment;

import java.util.List;

import nl.brisabex.android.MpApplication;
import nl.brisabex.android.datamodel.Ad;

import org.jetbrains.annotations.NotNull;

public class MyAdsVipActivity extends BaseVipSwipeActivity {

    /**
     * Result code telling the caller to delete the ad whose index travels in the ad_index extra.
     */
    public static final int RESULT_DELETE_AD = 12;

    @Override
    protected PagerAdapter newAdapter() {
        return new MyAdsAdapter();
    }

    @Override
    protected void onAdUpdated() {
    }

    @Override
    public Ad getCurrentAd() {
        // Returns null when there is no list yet or when the pager is on the trailing waiting
        // page, whose index equals the list size.
        Ad result = null;
        List<Ad> myAds = MpApplication.getMyAdsController().getItems();
        if (myAds != null) {
            int itemIndex = viewPager.getCurrentItem();
            if (itemIndex < myAds.size()) {
                result = myAds.get(itemIndex);
            }
        }
        return result;
    }



    private class MyAdsAdapter extends FragmentStatePagerAdapter {

        public MyAdsAdapter() {
            super(getSupportFragmentManager());
        }

        @Override
        public Fragment getItem(int i) {
            Fragment f;
            // Position equal to the count is the extra waiting page; with 10 ads and a next page,
            // getCount returns 11, and asking for position 10 triggers loadMyAds.
            if (i == MpApplication.getMyAdsController().getItemsCount()) {
                MpApplication.getMyAdsController().loadMyAds();
                f = new WaitingFragment();
            } else {
                f = VipFragment.instance(i);
            }
            return f;
        }

        @Override
        public int getCount() {
            MyAdsController controller = MpApplication.getMyAdsController();
            List<Ad> myAds = controller.getItems();
            int result = 0;
            if (myAds != null) {
                result = myAds.size();
                // The extra slot is added only while the controller reports another page.
                if (controller.hasNextPage()) {
                    ++ result;
                }
            }
            return result;
        }
    }

    @Override
    public Ad getAd(VipFragment vipFragment) {
        Ad result = null;
        List<Ad> myAds = MpApplication.getMyAdsController().getItems();
        if (myAds != null) {
            // The index comes from the fragment, and the lookup uses the shared list as it stands
            // now.
            result = myAds.get(vipFragment.getAdIndex());
        }
        return result;
    }

    @Override
    public void deleteAd(VipFragment vipFragment) {
        Intent responseIntent = new Intent();
        responseIntent.putExtra("ad_index", vipFragment.getAdIndex());
        setResult(RESULT_DELETE_AD, responseIntent);
        finish();
    }

    @Override
    public void getAdDetails(VipFragment vipFragment) {
        MpApplication.getMyAdsController().getAdDetails(getAd(vipFragment));
    }

    /**
     * Rebuilds the pages when the shared controller announces that its list changed.
     */
    public void onEvent(MyAdsController.MyAdsInvalidatedEvent event) {
        invalidateViewPager();
    }

    @Override
    protected void onFeaturesBought(Intent data) {
        // Hands the purchase data back to the caller with result code 9 and closes the pager.
        setResult(9, data);
        finish();
    }

    @Override
    protected boolean canBeCreated() {
        return true;
    }

    @Override
    @NotNull
    protected String getGaScreenName() {
        return "sVIP";
    }
}
