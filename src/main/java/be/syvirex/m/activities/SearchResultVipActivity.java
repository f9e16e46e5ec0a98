/*
 * Shows the ads of one search session in a swipeable pager, reading them from the shared
 * SearchController by the session id from the intent. The id and controller are set before
 * super.onCreate, and a missing id throws. The pager has one page per loaded ad, plus one waiting
 * page while the session has a further page. Building that waiting page starts loading the next
 * page, and the session's invalidation event refreshes the pager once loading has finished.
 * Deleting an ad queues a delete request, updates the session, notifies listeners and closes the
 * screen.
 */
package be.syvirex.m.activities;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentStatePagerAdapter;

import be.syvirex.m.fragments.vip.VipFragment;
import be.syvirex.m.network.requests.DeleteAdRequest;
import be.syvirex.m.search.SearchController;
import be.syvirex.m.search.SearchSession;

import java.util.List;

import nl.brisabex.android.MpApplication;
import nl.brisabex.android.datamodel.Ad;

import org.jetbrains.annotations.NotNull;

/**
 * Activity for searchResults last search session. Therefore the extras contain the id of the search session.
 */
public class SearchResultVipActivity extends BaseVipSwipeActivity {

    public static final String EXTRA_SEARCH_SESSION_ID = "search_session_id";
    public static final String GA_SCREEN_NAME = "VIP";

    private SearchController searchController;
    /**
     * -1 means the extra was absent, and onCreate rejects it.
     */
    private int searchSessionId = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Set before super.onCreate so that any callback made during the superclass's creation
        // already has the controller and id.
        searchController = MpApplication.getSearchController();
        searchSessionId = getIntent().getIntExtra(EXTRA_SEARCH_SESSION_ID, -1);
        if (searchSessionId == -1) {
            throw new IllegalArgumentException("Search session id not found in extras");
        }
        super.onCreate(savedInstanceState);
    }

    @Override
    protected boolean canBeCreated() {
        // A missing session is logged to Crashlytics with the id before creation is refused.
        boolean searchSessionExists = searchController.searchSessionExists(searchSessionId);
        if (!searchSessionExists) {
            MpApplication.getCrashlytics().log(getClass().getSimpleName() + ": activity cannot be created, " +
                    "no search session with id " + searchSessionId);
        }
        return searchSessionExists;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Checked again on each resume, because the session can be gone when the user returns to
        // the screen.
        if (!searchController.searchSessionExists(searchSessionId)) {
            SearchController.handleNoSearchSessionException(getClass().getSimpleName(), searchSessionId);
        }
    }

    @Override
    public Ad getCurrentAd() {
        int adIndex = viewPager.getCurrentItem();
        List<Ad> ads = searchController.getAds(searchSessionId);
        // Gives null when the session has no list or the pager is past the loaded ads, as on the
        // waiting page: with 20 ads, page 20 gives null.
        return ads != null && adIndex < ads.size() ? ads.get(adIndex) : null;
    }

    @Override
    public Ad getAd(VipFragment fragment) {
        Ad ad;
        // Never returns null: each failure gives Ad.nullAd() and sends an analytics event whose
        // label names the cause.
        if (searchController == null) {
            MpApplication.getGaTracker().sendEvent("exception", "search_vip_activity_no_ad", "search_controller_is_null", null);
            ad = Ad.nullAd();
        } else {
            List<Ad> ads = searchController.getSearchSession(searchSessionId).getItems();
            int adIndex = fragment.getAdIndex();
            if (adIndex >= ads.size()) {
                MpApplication.getGaTracker().sendEvent("exception", "search_vip_activity_no_ad", "ads_in_search_controller_is_empty", null);
                ad = Ad.nullAd();
            } else {
                ad = ads.get(adIndex);
                if (ad == null) {
                    MpApplication.getGaTracker().sendEvent("exception", "search_vip_activity_no_ad", "ad_in_ads_in_search_controller_is_null", null);
                    ad = Ad.nullAd();
                }
            }
        }
        return ad;
    }

    @Override
    public void deleteAd(VipFragment fragment) {
        Ad ad = getAd(fragment);
        MpApplication.getRequestQueue().add(new DeleteAdRequest(ad));

        SearchSession searchSession = searchController.getSearchSession(searchSessionId);
        // Updates the local session in one chain: lowers its count, removes the ad, then notifies
        // listeners.
        searchSession.decreaseCount().removeItem(ad).notifyInvalidated();

        finish();
    }

    @Override
    public void getAdDetails(VipFragment fragment) {
        Ad ad = getAd(fragment);
        MpApplication.getAdController().getAdDetails(ad.getAdId());
    }

    private int getAdCount() {
        return searchController.getSearchSession(searchSessionId).getItemsCount();
    }

    @Override
    protected void onPageSelected(int page, boolean isCreatingActivity) {
        super.onPageSelected(page, isCreatingActivity);
        // Selection events during creation do not overwrite the session's last viewed position.
        if (!isCreatingActivity) {
            searchController.getSearchSession(searchSessionId).setLastViewedPosition(page);
        }
    }

    public void onEvent(SearchController.InvalidatedEvent event) {
        // Ignores other sessions and loads still in progress, so the pager is rebuilt only once
        // new ads are in place.
        if (event.searchSessionId == searchSessionId && !event.isLoading) {
            invalidateViewPager();
        }
    }

    @Override
    @NotNull
    protected String getGaScreenName() {
        return GA_SCREEN_NAME;
    }

    @Override
    protected FragmentStatePagerAdapter newAdapter() {
        return new AdsFromSearchSessionAdapter();
    }

    private class AdsFromSearchSessionAdapter extends FragmentStatePagerAdapter {
        public AdsFromSearchSessionAdapter() {
            super(getSupportFragmentManager());
        }

        @Override
        public int getItemPosition(Object object) {
            return super.getItemPosition(object);
        }

        @Override
        public Fragment getItem(int i) {
            Fragment fragment;
            // The index one past the loaded ads is the extra page. With 20 ads, indexes 0–19 are
            // ads and index 20 starts loading the next page while showing a WaitingFragment.
            if (i == getAdCount()) {
                searchController.getSearchSession(searchSessionId).loadNextPageAndNotify();
                fragment = new BaseVipSwipeActivity.WaitingFragment();
            } else {
                fragment = VipFragment.instance(i);
            }
            return fragment;
        }

        @Override
        public int getCount() {
            // One extra page for the waiting fragment, only while a next page exists.
            return searchController.getSearchSession(searchSessionId).hasNextPage() ? getAdCount() + 1 : getAdCount();
        }
    }
}
