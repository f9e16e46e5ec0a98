package be.syvirex.m.activities;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.PagerAdapter;

import be.syvirex.m.controllers.MultipageItemsController;
import be.syvirex.m.controllers.MyBidsController;
import be.syvirex.m.fragments.vip.VipFragment;

import java.util.List;

import nl.brisabex.android.MpApplication;
import nl.brisabex.android.datamodel.Ad;

import org.jetbrains.annotations.Nullable;

/**
 * Swipe view over the user's bids, backed by its own MyBidsControllerCopy. The copy's mutators and
 * loading do nothing, so the pages follow the items taken at creation.
 */
public class MyBidsVipActivity extends BaseVipSwipeActivity {

    private MultipageItemsController<Ad> myBidsControllerCopy;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Overriding this method to initialize myBidsControllerCopy before onCreate to avoid inconsistency when accessing it
        myBidsControllerCopy = new MyBidsControllerCopy();
        MpApplication.getEventBus().register(myBidsControllerCopy); // this must happen after setting myBidsControllerCopy
        super.onCreate(savedInstanceState);
    }

    @Override
    public Ad getCurrentAd() {
        List<Ad> myBids = getMyBidsController().getItems();
        // There is no loading page here, so the pager index maps straight onto the list.
        return myBids == null ? null : myBids.get(viewPager.getCurrentItem());
    }

    @Override
    protected PagerAdapter newAdapter() {
        return new MyBidsAdapter();
    }

    @Override
    protected boolean canBeCreated() {
        return true;
    }

    @Override
    protected void onDestroy() {
        // Unregister myBidsControllerCopy from the EventBus before onDestroy
        MpApplication.getEventBus().unregister(myBidsControllerCopy);
        super.onDestroy();
    }

    /**
     * All reads in this activity go through the copy, never the shared bids controller.
     */
    private MultipageItemsController<Ad> getMyBidsController() {
        return myBidsControllerCopy;

    }

    private class MyBidsControllerCopy extends MyBidsController {

        public MyBidsControllerCopy() {
            // The parent constructor gets null. The items come from the shared controller once, at
            // construction.
            super(null);
            copyItems(MpApplication.getMyBidsController().getItems());
        }

        /**
         * The item mutators, sorting and loading are no-ops below, so the copy keeps the items it
         * was created with.
         */
        @Override
        public void setItems(@Nullable List<? extends Ad> items) {
            // Not used in the copy
        }

        @Override
        public void addItem(int index, Ad ad) {
            // Not used in the copy
        }

        @Override
        public void addItem(Ad ad) {
            // Not used in the copy
        }

        @Override
        public boolean removeItem(Ad ad) {
            // Not used in the copy
            return false;
        }

        @Override
        protected void sortItems() {
            // Not used in the copy
        }

        @Override
        public void loadMyBids() {
            // Not used in the copy
        }

        // Make the copy send an event of a new type so that it is not processed by the original controller listeners
        @Override
        public Object newInvalidatedEvent() {
            return new MyBidsCopyInvalidatedEvent();
        }

        /**
         * An empty marker type, used only to tell the copy's invalidation apart from the
         * original's.
         */
        private class MyBidsCopyInvalidatedEvent {
        }
    }

    private class MyBidsAdapter extends FragmentStatePagerAdapter {

        public MyBidsAdapter() {
            super(getSupportFragmentManager());
        }

        @Override
        public Fragment getItem(int i) {
            return VipFragment.instance(i);
        }

        @Override
        public int getCount() {
            List<Ad> myBids = getMyBidsController().getItems();
            // The copy never loads more, so the page count equals the item count, and it is zero
            // while the list is null.
            return myBids == null ? 0 : myBids.size();
        }
    }

    @Override
    public Ad getAd(VipFragment vipFragment) {
        List<Ad> myBids = getMyBidsController().getItems();
        return myBids == null ? null : myBids.get(vipFragment.getAdIndex());
    }

    @Override
    public void deleteAd(VipFragment vipFragment) {
        // Delete is unavailable. Do nothing
    }

    @Override
    public void getAdDetails(VipFragment vipFragment) {
        Ad ad = getAd(vipFragment);
        if (ad != null) {
            // Details are requested through the general ad controller by id, not through the copy.
            MpApplication.getAdController().getAdDetails(ad.getAdId());
        }
    }
}
