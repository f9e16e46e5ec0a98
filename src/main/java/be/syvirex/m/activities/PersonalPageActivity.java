/*
 * Hosts the four personal list pages as tabs of a view pager and reports analytics per page
 * instead of per activity. PAGES fixes the tab order, which is the index space shared by the
 * adapter, the page-to-show extra, indexOfPage, the refresh event and the page-view reporting.
 * Creation registers this activity and, once, the shared list controllers on the event bus;
 * destruction undoes the controller part only when the activity is really finishing. A static
 * counter of live instances is raised in onCreate, lowered in onDestroy and reported once more
 * than one exists. Placing an ad, logging out and the main menu all steer the pager or close the
 * page.
 */
package be.syvirex.m.activities;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.view.MenuItem;

import be.syvirex.m.Logger;
import be.syvirex.m.R;
import be.syvirex.m.controllers.LoginController;
import be.syvirex.m.fragments.MyAdsFragment;
import be.syvirex.m.fragments.MyBidsFragment;
import be.syvirex.m.fragments.MyFavoritesFragment;
import be.syvirex.m.fragments.MySavedSearchesFragment;
import be.syvirex.m.fragments.mainmenu.MainMenuItem;

import nl.brisabex.android.MpApplication;

import org.jetbrains.annotations.NotNull;

public class PersonalPageActivity extends ShBaseDrawerActivity implements ViewPager.OnPageChangeListener,
        DialogInterface.OnClickListener {
    public static final String GA_SCREEN_NAME = "PersonalPage";

    private static final int REQUEST_CODE_SETTINGS = 37;

    public static final String EXTRA_PAGE_ID = "page_id";

    public static final String EXTRA_PAGE_TO_SHOW = "page_to_show";

    private static final int DEFAULT_PAGE = 0;

    /**
     * Ties each tab to the fragment class the adapter instantiates, the string resource used as
     * its tab title, and the screen name sent to the tracker.
     */
    private enum Page {
        MY_ADS (MyAdsFragment.class, R.string.my_ads, "MyAds"),
        MY_BIDS (MyBidsFragment.class, R.string.my_bids, "MyBids"),
        MY_FAVORITES (MyFavoritesFragment.class, R.string.my_favorites, "Watchlist"),
        MY_SAVED_SEARCHES (MySavedSearchesFragment.class, R.string.my_saved_searches, "SavedSearches");

        final Class<? extends Fragment> fragment;
        final int title;
        final String gaName;

        Page(final Class<? extends Fragment> fragment, final int title, final String gaName) {
            this.fragment = fragment;
            this.title = title;
            this.gaName = gaName;
        }
    }

    /**
     * Array position is the tab position: MY_ADS is 0 and MY_SAVED_SEARCHES is 3, so DEFAULT_PAGE
     * 0 means the ads tab.
     */
    private static final Page[] PAGES = new Page[] {Page.MY_ADS,
                                                    Page.MY_BIDS,
                                                    Page.MY_FAVORITES,
                                                    Page.MY_SAVED_SEARCHES};

    /**
     * Static, so it counts instances across the whole process: incremented in onCreate and
     * decremented in onDestroy, it equals the number of created but not yet destroyed copies.
     */
    private static long count = 0;

    private ViewPager pagerView;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_personal_page);

        pagerView = (ViewPager) findViewById(R.id.view_pager);
        TabLayout tabs = (TabLayout) findViewById(R.id.tabs);
        tabs.setupWithViewPager(pagerView);

        PagerAdapter viewPagerAdapter = new PersonalPageViewPagerAdapter(getSupportFragmentManager());
        pagerView.setAdapter(viewPagerAdapter);
        pagerView.addOnPageChangeListener(this);

        if (savedInstanceState == null) {
            // Runs only on a fresh start; after recreation the pager restores its own page and the
            // intent's requested tab is not applied again. The 100 ms delay defers the selection
            // until after onCreate returns.
            pagerView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    int tabToShow = getIntent().getIntExtra(EXTRA_PAGE_TO_SHOW, DEFAULT_PAGE);

                    if (tabToShow == DEFAULT_PAGE) {
                        // The default page is already shown, so no scroll state change
                        // reports its page view; report it explicitly
                        setScreenNameAndReportPageView(tabToShow);
                    } else {
                        // A non-zero tab is reached by scrolling the pager, whose idle scroll
                        // state then reports the page view through onPageScrollStateChanged.
                        pagerView.setCurrentItem(tabToShow);
                    }
                }
            }, 100);
        }

        // Each instance registers itself and unregisters in its onDestroy. The controllers are
        // registered once: onDestroy unregisters them only when finishing, so their registration
        // survives recreation, and registering them again would add duplicates. A page restored
        // in a new process registers them.
        MpApplication.getEventBus().register(this);
        if (!MpApplication.getEventBus().isRegistered(MpApplication.getMyAdsController())) {
            MpApplication.getEventBus().register(MpApplication.getMyAdsController());
            MpApplication.getEventBus().register(MpApplication.getMyBidsController());
            MpApplication.getEventBus().register(MpApplication.getMyFavoritesController());
        }
        // Example: opening this page again while an earlier copy is still alive raises count from
        // 1 to 2, and reportCount sends an event with value 2.
        count++;
        reportCount();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Coming back from the stopped state causes no page change, so the current page's view is
        // reported here directly.
        setScreenNameAndReportPageView(pagerView.getCurrentItem());
    }

    @Override
    protected String getActivityTitle() {
        return getString(R.string.personal_page);
    }

    @Override
    protected void onDestroy() {
        // Only a real finish drops the controllers' subscriptions, cancels the per-page request
        // tags and resets controller caches. A configuration-change recreate keeps them all.
        MpApplication.getEventBus().unregister(this);
        if (isFinishing()) {
            MpApplication.getEventBus().unregister(MpApplication.getMyAdsController());
            MpApplication.getEventBus().unregister(MpApplication.getMyBidsController());
            MpApplication.getEventBus().unregister(MpApplication.getMyFavoritesController());
            // The four string tags cover every page, including saved searches, whose controller is
            // never registered on the bus but is reset in invalidateLocalCaches.
            MpApplication.getRequestQueue().cancelAll("my_ads");
            MpApplication.getRequestQueue().cancelAll("my_bids");
            MpApplication.getRequestQueue().cancelAll("my_favorites");
            MpApplication.getRequestQueue().cancelAll("my_saved_searches");
            invalidateLocalCaches();
        }
        // Decremented on every destroy, recreations included, matching the increment that every
        // onCreate does.
        count--;
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        getMenuInflater().inflate(R.menu.personal_page_list_fragment_menu, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        switch (item.getItemId()) {
            case R.id.place_ad:
                Intent intent = SyiActivity.withSource(this, "menu_on_personal_page");
                startActivityForResult(intent, SyiActivity.REQUEST_CODE);
                result = true;
                break;
            case R.id.settings:
                Intent settings = new Intent(this, SettingsActivity.class);
                startActivityForResult(settings, REQUEST_CODE_SETTINGS);
                result = true;
                break;
            case R.id.refresh:
                // pageId is the pager position, so listeners can compare it with the EXTRA_PAGE_ID
                // their fragment received from the adapter.
                MpApplication.getEventBus().post(new OptionsItemSelectedEvent(item.getItemId(), pagerView.getCurrentItem()));
                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    @Override
    public boolean onMainMenuItemSelected(final MainMenuItem item) {
        boolean consumed = true;
        switch (item) {
            case MY_ADS:
                closeMainMenuAndSwitchToFragment(MyAdsFragment.class);
                break;
            case MY_BIDS:
                closeMainMenuAndSwitchToFragment(MyBidsFragment.class);
                break;
            case MY_FAVORITES:
                closeMainMenuAndSwitchToFragment(MyFavoritesFragment.class);
                break;
            case MY_SAVED_SEARCHES:
                closeMainMenuAndSwitchToFragment(MySavedSearchesFragment.class);
                break;
            default:
                consumed = super.onMainMenuItemSelected(item);
        }
        return consumed;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // After an ad is placed the ads list is refreshed first and then shown by moving the pager
        // to its index.
        if (requestCode == SyiActivity.REQUEST_CODE && resultCode == SyiActivity.RESULT_AD_PLACED) {
            MpApplication.getMyAdsController().refresh();
            pagerView.setCurrentItem(indexOfPage(MyAdsFragment.class));
        } else if (requestCode == REQUEST_CODE_SETTINGS && resultCode == SettingsActivity.RESULT_LOGGED_OUT) {
            finish();
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        // Nothing to do
    }

    @Override
    public void onPageSelected(int position) {
    }

    private void setScreenNameAndReportPageView(int pagePosition) {
        // Positions outside 0 to PAGES.length - 1 are ignored, so a tab index from the intent that
        // matches no page sends nothing.
        if (pagePosition >= 0 && pagePosition < PAGES.length) {
            String screenName = PAGES[pagePosition].gaName;
            MpApplication.getGaTracker().setScreenName(screenName);
            MpApplication.getGaTracker().sendAppView();
        }
    }

    @Override
    protected void reportPageView() {
        // Page views are reported per page instead
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        // Only send page view when the user is done scrolling
        if (state == ViewPager.SCROLL_STATE_IDLE) {
            setScreenNameAndReportPageView(pagerView.getCurrentItem());
        }
    }

    /**
     * Every dialog button that reports here closes the activity; the button index is not
     * consulted.
     */
    @Override
    public void onClick(DialogInterface dialog, int which) {
        finish();
    }

    @Override
    protected boolean isReplaceUpNavigation() {
        return true;
    }

    private void invalidateLocalCaches() {
        MpApplication.getMyBidsController().reset();
        MpApplication.getMyAdsController().reset();
        MpApplication.getMyFavoritesController().reset();
        MpApplication.getMySavedSearchesController().reset();
    }

    private void closeMainMenuAndSwitchToFragment(final Class<? extends Fragment> fragment) {
        closeMainMenuAndRun(new Runnable() {
            @Override
            public void run() {
                // Runs only after the menu has closed, and moves the pager to the tab whose
                // fragment class matches.
                pagerView.setCurrentItem(indexOfPage(fragment));
            }
        });
    }

    /**
     * Linear search over the four pages by fragment class; returns -1 when no page uses the given
     * class.
     */
    public static int indexOfPage(final Class<? extends Fragment> page) {
        for (int i = 0; i < PAGES.length; i++) {
            if (PAGES[i].fragment.equals(page))
                return i;
        }
        return -1;
    }

    /**
     * A single live instance sends nothing; any count above 1 is sent as the event value.
     */
    private static void reportCount() {
        if (count > 1) {
            MpApplication.getGaTracker().sendEvent("other", "multiple_copies", PersonalPageActivity.class.getSimpleName(), count);
        }
    }

    /**
     * Delivered through the event bus that this activity joins in onCreate and leaves in
     * onDestroy.
     */
    public void onEvent(LoginController.LoggedOutEvent event) {
        finish();
    }

    @NotNull
    @Override
    protected String getGaScreenName() {
        return GA_SCREEN_NAME;
    }

    private class PersonalPageViewPagerAdapter extends FragmentPagerAdapter {
        PersonalPageViewPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            Fragment fragment = null;
            try {
                fragment = PAGES[position].fragment.newInstance();
                Bundle args = new Bundle();

                if (getIntent().getExtras() != null) {
                    // Every launch extra, such as page_to_show, is passed on to each page
                    // fragment.
                    args.putAll(getIntent().getExtras());
                }
                // Written after putAll, so the adapter position replaces any page_id that came in
                // with the intent.
                args.putInt(EXTRA_PAGE_ID, position);
                fragment.setArguments(args);
            } catch (InstantiationException | IllegalAccessException e) {
                Logger.e("TWH", "Cannot create page for "+ PAGES[position].fragment.getSimpleName(), e);
            }

            return fragment;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return getString(PAGES[position].title);
        }

        @Override
        public int getCount() {
            return PAGES.length;
        }
    }

    /**
     * Posted on the event bus when refresh is chosen; carries the menu item id and the pager
     * position at that moment.
     */
    public static class OptionsItemSelectedEvent {
        public final int itemId;
        public final int pageId;

        public OptionsItemSelectedEvent(int itemId, int pageId) {
            this.itemId = itemId;
            this.pageId = pageId;
        }
    }
}
