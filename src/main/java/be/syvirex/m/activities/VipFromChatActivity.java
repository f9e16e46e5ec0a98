/*
 * Opens a single ad by id in a one-page pager, and keeps the ad as the only item of a
 * MultipageAdsController. The controller is registered on the event bus after super.onCreate and
 * unregistered in onDestroy. Fragments get the ad and request its details through methods that
 * always use item 0. Deleting is a no-op, and the fragment hides its delete, edit and top-up menu
 * items. The floating button is hidden by default, and subclasses can change the fragment, the ad
 * and that choice.
 */
package be.syvirex.m.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.PagerAdapter;
import android.view.Menu;
import android.view.MenuItem;

import be.syvirex.m.R;
import be.syvirex.m.controllers.MultipageAdsController;
import be.syvirex.m.fragments.vip.VipFragment;

import nl.brisabex.android.MpApplication;
import nl.brisabex.android.datamodel.Ad;

import org.jetbrains.annotations.Nullable;

public class VipFromChatActivity extends BaseVipSwipeActivity {

    public static final String EXTRA_AD_ID = "ad_id";
    private String adId = "-1";
    private MultipageAdsController adController = new MultipageAdsController() {

        @Override
        public Object newInvalidatedEvent() {
            return new NotUsedEvent();
        }

        class NotUsedEvent {}

    };

    public static Intent forAd(Context context, String adId) {
        Intent vip = new Intent(context, VipFromChatActivity.class);
        vip.putExtra(VipFromChatActivity.EXTRA_AD_ID, adId);
        return vip;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        adId = getIntent().getStringExtra(EXTRA_AD_ID);
        // A missing extra falls back to "-1", the same value as the field's default.
        adId = adId == null ? "-1" : adId;
        // Added before super.onCreate so that item 0 exists when the base setup or a fragment asks
        // for the ad.
        adController.addItem(getAd());
        super.onCreate(savedInstanceState);
        MpApplication.getEventBus().register(adController);
    }

    protected Ad getAd() {
        return new Ad(adId);
    }

    @Override
    protected void updateFab() {
        if (shouldHideFab()) {
            // When hidden, the switcher is forced to child 0 rather than running the base class's
            // button logic.
            fabSwitcherView.setDisplayedChild(0);
        } else {
            super.updateFab();
        }
    }

    protected boolean shouldHideFab() {
        return true;
    }

    @Override
    protected void onDestroy() {
        MpApplication.getEventBus().unregister(adController);
        super.onDestroy();
    }

    @Override
    protected PagerAdapter newAdapter() {
        return new FragmentPagerAdapter(getSupportFragmentManager()) {

            @Override
            public Fragment getItem(int position) {
                // Position is ignored because the count is fixed at one page.
                return newVipFragment();
            }

            @Override
            public int getCount() {
                return 1;
            }
        };
    }

    protected Fragment newVipFragment() {
        return VipFromChatFragment.instance();
    }

    @Override
    protected boolean canBeCreated() {
        return true;
    }

    @Override
    @Nullable
    public Ad getCurrentAd() {
        // This and getAd both return item 0, the ad added in onCreate, whichever fragment asks.
        return adController.getItem(0);
    }

    @Override
    public Ad getAd(VipFragment fragment) {
        return adController.getItem(0);
    }

    @Override
    public void deleteAd(VipFragment fragment) {
        // No-op
    }

    @Override
    public void getAdDetails(VipFragment fragment) {
        adController.getAdDetails(getCurrentAd());
    }

    public static class VipFromChatFragment extends VipFragment {
        public static Fragment instance() {
            Fragment fragment = new VipFromChatFragment();
            Bundle args = new Bundle();
            args.putInt("ad_index", 0);
            fragment.setArguments(args);
            return fragment;
        }

        @Override
        public void onPrepareOptionsMenu(Menu menu) {
            super.onPrepareOptionsMenu(menu);
            hideMenuItem(menu, R.id.delete);
            hideMenuItem(menu, R.id.edit);
            hideMenuItem(menu, R.id.top_up);
        }

        /**
         * findItem returns null when the menu lacks that id, so absent items are skipped instead
         * of failing.
         */
        private void hideMenuItem(Menu menu, int menuItem) {
            MenuItem item = menu.findItem(menuItem);
            if (item != null) {
                item.setVisible(false);
            }
        }
    }

}
