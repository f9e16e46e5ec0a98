/*
 * Pages through the user's favourite ads using a private copy of the favourites controller. The
 * copy is made in onCreate before the base class starts and is registered on the event bus. It
 * takes the current items and next page URL from the shared controller, and its add and remove
 * methods do nothing, so the list the pager indexes cannot change through them. A trailing waiting
 * page loads the next page through the copy, an InvalidatedEvent rebuilds the pager, and ad
 * details are fetched by ad id.
 */
package be.syvirex.m.activities;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.PagerAdapter;

import be.syvirex.m.controllers.MultipageItemsController;
import be.syvirex.m.controllers.MyFavoritesController;
import be.syvirex.m.fragments.vip.VipFragment;

import nl.brisabex.android.MpApplication;
import nl.brisabex.android.datamodel.Ad;

public class MyFavoritesVipActivity extends BaseVipSwipeActivity {

    /**
     * Created in onCreate and unregistered in onDestroy; every lookup in this class reads from it.
     */
    private MyFavoritesController myFavoritesControllerCopy;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Overriding this method to initialize myFavoritesControllerCopy before onCreate to avoid inconsistency when accessing it
        myFavoritesControllerCopy = new MyFavoritesControllerCopy();
        MpApplication.getEventBus().register(myFavoritesControllerCopy); // this must happen after setting myFavoritesControllerCopy
        super.onCreate(savedInstanceState);
    }

    @Override
    public Ad getCurrentAd() {
        // Indexes the copy, not the shared controller, so the positions match the pager.
        return getMyFavoritesController().getItem(viewPager.getCurrentItem());
    }

    @Override
    protected PagerAdapter newAdapter() {
        return new MyFavoritesAdapter();
    }

    @Override
    protected boolean canBeCreated() {
        return true;
    }

    @Override
    protected void onDestroy() {
        // Unregister myFavoritesControllerCopy from the EventBus before onDestroy
        MpApplication.getEventBus().unregister(myFavoritesControllerCopy);
        super.onDestroy();
    }

    private MyFavoritesController getMyFavoritesController() {
        return myFavoritesControllerCopy;
    }

    /**
     * Starts from the shared controller's current items; the overrides below leave its list
     * unchanged by single adds or removals.
     */
    private class MyFavoritesControllerCopy extends MyFavoritesController {

        public MyFavoritesControllerCopy() {
            copyItems(MpApplication.getMyFavoritesController().getItems());
            // Copying the next page URL lets the copy fetch further pages itself, starting where
            // the shared controller stopped.
            nextPageUrl = MpApplication.getMyFavoritesController().getNextPageUrl();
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
    }

    private class MyFavoritesAdapter extends FragmentStatePagerAdapter {

        public MyFavoritesAdapter() {
            super(getSupportFragmentManager());
        }

        @Override
        public Fragment getItem(int position) {
            Fragment fragment;
            // Position equal to the item count is the extra waiting page, and creating it starts
            // loading the next page.
            if (position == getMyFavoritesController().getItemsCount()) {
                getMyFavoritesController().loadNextPage();
                fragment = new WaitingFragment();
            } else {
                fragment = VipFragment.instance(position);
            }
            return fragment;
        }

        @Override
        public int getCount() {
            MultipageItemsController<Ad> controller = getMyFavoritesController();
            int itemsCount = controller.getItemsCount();
            // For example, 20 favourites with another page give 21 pages, and the last one is the
            // waiting page.
            return controller.hasNextPage() ? itemsCount + 1 : itemsCount;
        }
    }

    /**
     * Rebuilds the pages when an InvalidatedEvent is posted, so newly loaded items replace the
     * waiting page.
     */
    public void onEvent(MyFavoritesController.InvalidatedEvent event) {
        invalidateViewPager();
    }

    @Override
    public Ad getAd(VipFragment vipFragment) {
        return getMyFavoritesController().getItem(vipFragment.getAdIndex());
    }

    @Override
    public void deleteAd(VipFragment vipFragment) {
        // Delete is unavailable. Do nothing
    }

    @Override
    public void getAdDetails(VipFragment vipFragment) {
        Ad ad = getAd(vipFragment);
        if (ad != null) {
            // Details are requested by ad id through the general ad controller; a null ad is
            // skipped.
            MpApplication.getAdController().getAdDetails(ad.getAdId());
        }
    }
}
