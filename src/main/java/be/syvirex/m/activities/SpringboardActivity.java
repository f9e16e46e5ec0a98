/*
 * The home screen: a list of ads from one search, a featured-ads strip, quick links, a search
 * field and a place-ad button. The homepage search comes from the stored "search_on_homepage_id"
 * setting, either a saved search whose JSON params are parsed on a background thread or the
 * latest-ads search. It is started through the shared SearchController, and the returned session
 * id is kept in currentSearchSessionInfo. Event-bus callbacks (session invalidated, saved searches
 * added or deleted, refresh requested, ad viewed) re-read that session and move the views between
 * waiting, error, empty and content states. Incoming intents may also carry another activity to
 * open, which runs only when they hold the app's launch token.
 */
package be.syvirex.m.activities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.ActivityOptionsCompat;
import android.support.v4.util.Pair;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.TouchDelegate;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.TextView;

import be.syvirex.m.R;
import be.syvirex.m.activities.cars.CarsHomepage;
import be.syvirex.m.activities.chat.ChatActivity;
import be.syvirex.m.db.SavedSearchRow;
import be.syvirex.m.db.SavedSearches;
import be.syvirex.m.fragments.dialogs.ChangeLogDialogFragment;
import be.syvirex.m.gcm.GcmRegistrationService;
import be.syvirex.m.homepage.SavedSearchesAdapter;
import be.syvirex.m.search.SearchController;
import be.syvirex.m.search.SearchParams;
import be.syvirex.m.search.SearchResultsActivity;
import be.syvirex.m.search.SearchSession;
import be.syvirex.m.services.chat.ChatService;
import be.syvirex.m.util.AdViewsHolder;
import be.syvirex.m.util.IcasAnalytics;
import be.syvirex.m.util.UiUtils;
import be.syvirex.m.util.platform.PlatformUtils;
import be.syvirex.m.widget.ObservableScrollView;
import be.syvirex.m.widget.TwhListPopupWindow;
import be.syvirex.m.widget.horizontalsadslist.HalContract;
import be.syvirex.m.widget.horizontalsadslist.HorizontalAdsList;

import com.google.android.gms.common.api.GoogleApiClient;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import nl.brisabex.android.MpApplication;
import nl.brisabex.android.datamodel.Ad;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class SpringboardActivity extends ShBaseDrawerActivity implements ObservableScrollView.OnScrollListener,
    View.OnClickListener {
  public static final String GA_SCREEN_NAME = "Homepage";
  /**
   * Keys for the fields saved in onSaveInstanceState and read back in onCreate; the two session
   * keys are public, and onCreate also reads the session id key from the launching intent.
   */
  private static final String EXTRA_LAST_VIEWED_AD_INDEX = "last_viewed_ad_index";
  private static final String EXTRA_LAST_UPDATE_TIME_MS = "last_update_time";
  private static final String EXTRA_LAST_FEATURED_ADS_UPDATE_TIME_MS = "last_featured_ads_update_time";
  public static final String EXTRA_SEARCH_SESSION_ID = "search_session_id";
  public static final String EXTRA_SEARCH_SESSION_TITLE = "search_session_title";
  public static final String EXTRA_RECREATE_SELF = "recreate_self";
  /**
   * 30 minutes is 1,800,000 ms, which fits in an int; onResume restarts the homepage search once
   * this much time has passed since lastUpdateTime.
   */
  public static final int ADS_UPDATE_INTERVAL_MS = (int) DateUtils.MINUTE_IN_MILLIS * 30;
  /**
   * 60,000 ms: onStart refreshes the featured strip only when more than this has passed since the
   * last featured refresh.
   */
  public static final int FEATURED_ADS_UPDATE_INTERVAL_MS = (int) DateUtils.MINUTE_IN_MILLIS * 1;
  public static final String TELEVIE_USER_ID = "4681559";
  public static final long TELEVIE_START_TIME = 1428807600000L;
  public static final long TELEVIE_END_TIME = 1430103600000L;
  /**
   * Upper bound on ad rows built into adsView; AdViewedEvent positions above it are also ignored.
   */
  public static final int MAX_ADS_NUMBER = 15;
  /**
   * Number of live instances: raised in onCreate, lowered in onDestroy and reported by reportCount
   * when above one.
   */
  private static int count = 0;
  private TextView adsTitleView;
  private View waitingView;
  private TextView errorView;
  private View emptyView;
  private ViewGroup adsView;
  private ImageButton fabView;
  private View quickLinksView;
  private View shadowBelowQuickLinksView;
  private SearchWidgetViews searchWidgetViews;
  private ObservableScrollView scrollView;
  private HorizontalAdsList featuredAdsWidget;

  /**
   * Immutable pair of the homepage session id and its title; a new instance replaces the field
   * whenever the search changes, so the two values never drift apart.
   */
  private static class CurrentSearchSessionInfo {
    public final int searchSessionId;
    public final String title;

    private CurrentSearchSessionInfo(int searchSessionId, String title) {
      this.searchSessionId = searchSessionId;
      this.title = title;
    }

    /**
     * Id -1 means no search is started yet: updateUi then shows the waiting state, and onCreate
     * starts one. The empty title makes updateAdsTitle show the all-ads text.
     */
    private static CurrentSearchSessionInfo notSet() {
      return new CurrentSearchSessionInfo(-1, "");
    }
  }

  @NotNull private CurrentSearchSessionInfo currentSearchSessionInfo = CurrentSearchSessionInfo.notSet();
  private int lastViewedAdIndex = 0;
  private long lastUpdateTime = 0;
  private long lastFeaturedAdsUpdateTime = 0;

  /**
   * Handles clicks in the featured-ads strip, which reports its own search session id, separate
   * from the homepage list's session.
   */
  private HalContract.View.Listener halListener = new HalContract.View.Listener() {
    @Override public void onAdClick(int searchSessionId, int position) {
      Intent intent = new Intent(SpringboardActivity.this, SearchResultVipActivity.class);
      intent.putExtra("ad_index", position);
      intent.putExtra("search_session_id", searchSessionId);
      IcasAnalytics.addParamsFromHomepageFeaturedBlock(intent);
      startActivity(intent);
    }

    // Show-more ignores the strip's session id and opens a fresh results screen for the
    // featured-ads search params.
    @Override public void onShowMoreClick(int searchSessionId) {
      SearchParams searchParams = SearchParams.homepageFeaturedAds();
      startSearchResultsActivity(searchParams, false);
    }
  };

  /**
   * Tracks whether the place-ad button is shown, so each scroll event starts at most one in or out
   * animation instead of restarting it.
   */
  private boolean fabOnScreen = true;
  /**
   * Cached height of the first ad row; 0 means not measured yet.
   */
  private int heightOfRowWithAd = 0;
  private PlatformUtils platformUtils = MpApplication.getPlatformUtils();
  /**
   * Read once per instance; when true, onScrollChanged does nothing, so the quick links never move
   * and the button never animates.
   */
  private boolean isLowEndDevice = platformUtils.isLowEndDevice();

  /**
   * Holds the three search-field views used as shared elements when SearchActivity opens; onCreate
   * passes the scroll view, so the lookups run inside it.
   */
  private static class SearchWidgetViews {
    private final View iconView;
    private final View rootView;
    private final View searchView;

    SearchWidgetViews(View rootView) {
      iconView = rootView.findViewById(R.id.search_widget_icon);
      this.rootView = rootView.findViewById(R.id.search_widget_root);
      searchView = rootView.findViewById(R.id.search_widget_search);
    }

    /**
     * Pairs each view with a transition name; the opened screen must use the same names for the
     * shared-element animation to match.
     */
    Bundle makeStartActivityOptions(Activity activity) {
      ActivityOptionsCompat optionsCompat = ActivityOptionsCompat
          .makeSceneTransitionAnimation(activity, Pair.create(rootView, "search_widget_root"),
              Pair.create(iconView, "search_widget_icon"), Pair.create(searchView, "search_widget_search"));
      return optionsCompat.toBundle();
    }
  }

  private GoogleApiClient mGoogleApiClient;

  @Override
  @SuppressLint("WrongViewCast")
  public void onCreate(Bundle savedInstanceState) {
    // handleIntent runs before the layout is set, so a forwarded activity is started even if
    // inflation then fails.
    super.onCreate(savedInstanceState);
    handleIntent(getIntent());

    try {
      setContentView(R.layout.activity_homescreen);

    } catch (NoClassDefFoundError e) {
      MpApplication.getCrashlytics().logException(new Samsung422Exception(e));

      Intent errorActivity = new Intent(this, ErrorActivity.class);
      startActivity(errorActivity);
      finish();
      return;
    }
    adsTitleView = (TextView) findViewById(R.id.label);
    waitingView = findViewById(R.id.waiting_view);
    errorView = (TextView) findViewById(R.id.error_view);
    emptyView = findViewById(R.id.empty_view);
    adsView = (ViewGroup) findViewById(R.id.ads);
    fabView = (ImageButton) findViewById(R.id.place_ad_button);
    quickLinksView = findViewById(R.id.quick_links);
    shadowBelowQuickLinksView = findViewById(R.id.shadow_below_quick_links);
    scrollView = (ObservableScrollView) findViewById(R.id.content);
    searchWidgetViews = new SearchWidgetViews(scrollView);
    featuredAdsWidget = (HorizontalAdsList) findViewById(R.id.featured_ads);
    featuredAdsWidget.setListener(halListener);

    if (fabView == null) {
      // Fallback when the layout has no such view
      fabView = new ImageButton(this);
    }

    if (shadowBelowQuickLinksView == null) {
      // Fallback when the layout has no such view
      shadowBelowQuickLinksView = new View(this);
    }

    // Posted to run after layout, because the title's bounds are only known then.
    increaseAdsTitleViewTouchableArea();

    setupQuickLinks();

    searchWidgetViews.rootView.setOnClickListener(this);
    fabView.setOnClickListener(this);
    scrollView.addOnScrollChangedListener(this);
    adsTitleView.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) {
        MpApplication.getGaTracker().sendEvent(getGaScreenName(), "SavedSearchHomepageOpen", null, null);

        showSavedSearches();
      }
    });

    // The button inside the empty state opens the full results for the current session's params,
    // flagged as coming from a homepage with zero results.
    TextView buttonInsideEmptyView = (TextView) emptyView.findViewById(R.id.show_more);
    buttonInsideEmptyView.setText(R.string.no_results_on_homepage_button);
    buttonInsideEmptyView.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) {
        SearchParams searchParams = MpApplication.getSearchController()
            .getSearchSession(currentSearchSessionInfo.searchSessionId).searchParams;
        startSearchResultsActivity(searchParams, true);

        MpApplication.getGaTracker().sendEvent(getGaScreenName(), "EmptyMessageClick", null, null);
      }
    });

    if (savedInstanceState == null) {
      ChangeLogDialogFragment.showIfNeeded(this);
    }

    // After recreation, restores the session, title, last viewed ad (default -1) and both refresh
    // times written by onSaveInstanceState.
    if (savedInstanceState != null) {
      int searchSessionId = savedInstanceState.getInt(EXTRA_SEARCH_SESSION_ID);
      String searchSessionTitle = savedInstanceState.getString(EXTRA_SEARCH_SESSION_TITLE);
      currentSearchSessionInfo = new CurrentSearchSessionInfo(searchSessionId, searchSessionTitle);
      lastViewedAdIndex = savedInstanceState.getInt(EXTRA_LAST_VIEWED_AD_INDEX, -1);
      lastUpdateTime = savedInstanceState.getLong(EXTRA_LAST_UPDATE_TIME_MS, 0);
      lastFeaturedAdsUpdateTime = savedInstanceState.getLong(EXTRA_LAST_FEATURED_ADS_UPDATE_TIME_MS, 0);
    }

    // Registered before any search starts, so the InvalidatedEvent for the new session reaches
    // onEventMainThread; onDestroy unregisters.
    MpApplication.getEventBus().register(this);

    // On a first start the session id comes from the launching intent, with -1 and an empty title
    // when the extra is absent.
    if (savedInstanceState == null) {
      int searchSessionId = getIntent().getIntExtra(EXTRA_SEARCH_SESSION_ID, -1);
      currentSearchSessionInfo = new CurrentSearchSessionInfo(searchSessionId, "");
    }

    // No session yet: start one from the stored homepage choice. For a saved search the id is set
    // only later, by RefreshAdsTask.
    if (currentSearchSessionInfo.searchSessionId == -1) {
      refreshAdsWithSelectedSavedSearchAndSetSearchSessionId();
    }
    // A session from the intent or saved state may be gone from the controller; when its lookup
    // reports id -2, the search is started again.
    SearchSession searchSession = MpApplication.getSearchController()
        .getSearchSession(currentSearchSessionInfo.searchSessionId);
    if (searchSession.getId() == -2) {
      refreshAdsWithSelectedSavedSearchAndSetSearchSessionId();
    }
    // Tells the controller which session belongs to the homepage; onDestroy removes it when the
    // activity finishes.
    MpApplication.getSearchController().setHomepageSearchSessionId(currentSearchSessionInfo.searchSessionId);

    count++;
    reportCount();

    updateUi();

    // Push token refresh and the delayed remote-config fetch run only when Play services are
    // available.
    if (MpApplication.playServicesAvailable(this, false)) {
      GcmRegistrationService.refreshToken(this);
      fetchRemoteConfigDelayed();
    }

    // Starts the chat service with the application context rather than this activity.
    startService(ChatService.intent(getApplicationContext()));
  }

  @Override protected void onStart() {
    super.onStart();
    featuredAdsWidget.onStart();
    // A stored time of 0, as on a first start, passes this check once the clock is past 60,000 ms,
    // so the strip loads right away.
    if (MpApplication.currentTimeMillis() - lastFeaturedAdsUpdateTime > FEATURED_ADS_UPDATE_INTERVAL_MS) {
      lastFeaturedAdsUpdateTime = MpApplication.currentTimeMillis();
      featuredAdsWidget.refreshAds();
    }

    MpApplication.getAdjustTracker().trackHomepageView();
  }

  /**
   * The widget is stopped before the superclass call, the reverse of the order used in onStart.
   */
  @Override protected void onStop() {
    featuredAdsWidget.onStop();
    super.onStop();
  }

  private TwhListPopupWindow savedSearchesView;

  /**
   * The popup is built lazily on first use and then reused; the saved-search event handlers swap
   * its adapter when the list changes.
   */
  public void showSavedSearches() {
    if (savedSearchesView == null) {
      savedSearchesView = buildSavedSearchesView();
    }
    savedSearchesView.show();
  }

  private TwhListPopupWindow buildSavedSearchesView() {
    savedSearchesView = new TwhListPopupWindow(this);
    savedSearchesView.setAndRegisterAdapter(new SavedSearchesAdapter(this));
    savedSearchesView.setAnchorView(adsTitleView);
    savedSearchesView.setModal(true);
    savedSearchesView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
      @Override public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        savedSearchesView.dismiss();
        SavedSearchRow row = (SavedSearchRow) parent.getAdapter().getItem(position);
        // Row id -1 stands for latest ads. Storing -1 gives the same result as having no stored
        // id, because refreshAdsWithSelectedSavedSearchAndSetSearchSessionId treats -1 as latest
        // ads.
        if (row.id != -2) {
          // The entry that opens the saved searches screen is not stored as homepage search
          MpApplication.getSettings().putLong("search_on_homepage_id", row.id);
        }
        if (row.id == -1) {
          refreshAdsAndSetSearchSessionId(row.title, SearchParams.latestAds(SpringboardActivity.this), true);
        } else if (row.id == -2) {
          // Opens the saved searches screen
          closeMainMenuAndLoginAndStartActivity(ActivityInfo.mySavedSearches());
        } else {
          // Any other row is a saved search whose params are parsed in RefreshAdsTask before the
          // search starts.
          refreshAds(row, true);
        }

        reportSwitch(row);
      }

      private void reportSwitch(SavedSearchRow row) {
        String eventName;
        if (row.id == -2) {
          eventName = "SavedSearchHomepageOpenSavedSearches";
        } else {
          eventName = "SavedSearchHomepageSwitch";
        }
        MpApplication.getGaTracker().sendEvent(getGaScreenName(), eventName, null, null);
      }
    });
    // Width is 240 dp converted to pixels: at density 2.0 that is 480 px.
    float scale = getResources().getDisplayMetrics().density;
    float width = 240 * scale;
    savedSearchesView.setWidth(Math.round(width));
    return savedSearchesView;
  }

  /**
   * A newly added saved search becomes the homepage search at once, and the open popup is rebuilt
   * so it shows the new row.
   */
  @SuppressWarnings("unused") // Called by event bus
  public void onEventMainThread(SavedSearches.AddedEvent event) {
    invalidateSavedSearchesView();

    MpApplication.getSettings().putLong("search_on_homepage_id", event.rowId);
    refreshAdsAndSetSearchSessionId(event.title, event.searchParams, false);
  }

  @SuppressWarnings("unused") // Called by event bus
  public void onEventMainThread(SavedSearches.DeletedEvent event) {
    invalidateSavedSearchesView();

    long currentSavedSearch = MpApplication.getSettings()
        .getLong("search_on_homepage_id", -1L);
    // Only deleting the search currently on the homepage changes the feed. It falls back to the
    // most recently added saved search, or, when none remain, clears the setting, shows latest ads
    // and closes the popup.
    if (event.deletedRowId == currentSavedSearch) {
      SavedSearchRow lastAddedSearch = MpApplication.getStorage().savedSearches().getLastAdded();
      if (lastAddedSearch == null) {
        MpApplication.getSettings().remove("search_on_homepage_id");
        refreshAdsAndSetSearchSessionId(getString(R.string.latest_ads), SearchParams.latestAds(SpringboardActivity.this),
            false);
        if (savedSearchesView != null) {
          savedSearchesView.dismiss();
        }
      } else {
        MpApplication.getSettings().putLong("search_on_homepage_id", lastAddedSearch.id);
        refreshAds(lastAddedSearch, false);
      }
    }
  }

  /**
   * A new adapter makes the popup reload its rows; calling show again on a visible popup applies
   * the new content while it is open.
   */
  private void invalidateSavedSearchesView() {
    if (savedSearchesView != null) {
      savedSearchesView.setAndRegisterAdapter(new SavedSearchesAdapter(this));
      if (savedSearchesView.isShowing()) {
        savedSearchesView.show();
      }
    }
  }

  @Override protected void onResume() {
    super.onResume();

    // lastUpdateTime is set in refreshAdsAndSetSearchSessionId, so this restarts the homepage
    // search at most once per 30 minutes of resumes.
    if (MpApplication.currentTimeMillis() - lastUpdateTime > ADS_UPDATE_INTERVAL_MS) {
      refreshAdsWithSelectedSavedSearchAndSetSearchSessionId();
    }
    // Quick links are set up again on every resume, which rebuilds the third link's search params
    // tag.
    setupQuickLinks();
  }

  /**
   * Picks exactly one of the four view states from the current session. States other than ERROR,
   * LOADING and LOADED leave the views as they are.
   */
  private void updateUi() {
    if (currentSearchSessionInfo.searchSessionId == -1) {
      putUiToWaitingState();
    } else {
      SearchSession searchSession = MpApplication.getSearchController()
          .getSearchSession(currentSearchSessionInfo.searchSessionId);
      updateAdsTitle(currentSearchSessionInfo.title);

      switch (searchSession.getState()) {
        case ERROR:
          int errorMessage = searchSession.getUserFriendlyErrorMessage();
          putUiToErrorState(getString(errorMessage));
          break;
        case LOADING:
          putUiToWaitingState();
          break;
        case LOADED:
          // LOADED with no items shows the empty view and its button, not an empty list.
          if (searchSession.getItems().isEmpty()) {
            putUiToEmptyState();
          } else {
            putUiToContentState();
          }
          break;
      }
    }
  }

  private void updateAdsTitle(@Nullable String title) {
    adsTitleView.setText(TextUtils.isEmpty(title) ? getString(R.string.all_ads) : title);
  }

  /**
   * The controller posts this for any session; only the one shown on the homepage updates the
   * views.
   */
  @SuppressWarnings("unused") // Called by event bus
  public void onEventMainThread(SearchController.InvalidatedEvent event) {
    if (currentSearchSessionInfo.searchSessionId == event.searchSessionId) {
      updateUi();
    }
  }

  /**
   * Keeps the quick links bar reachable while scrolling: a scrollY above 0 counts as scrolling up,
   * 0 or less as scrolling down. For a bar with getTop() 0, height 100 and scroll position 450:
   * moving up while off screen gives translation 350, so it sits just above the visible top.
   * Moving down, its top at 350 is above 450, so it gets translation 450 and is pinned to the top.
   */
  @Override public void onScrollChanged(int scrollX, int scrollY) {
    if (!isLowEndDevice) {
      View viewToTranslate = quickLinksView;
      int translationY = Math.round(platformUtils.getTranslationY(viewToTranslate));
      int viewToTranslateTopPositionInScrollViewCoordinates = viewToTranslate.getTop() + translationY;
      int viewHeight = viewToTranslate.getHeight();
      int scrollViewY = scrollView.getScrollY();

      boolean scrollingUp = scrollY > 0;
      boolean scrollingDown = !scrollingUp;
      boolean viewToTranslateIsOffScreen = (viewToTranslateTopPositionInScrollViewCoordinates - scrollViewY
          + viewHeight) <= 0;
      boolean viewToTranslateTopAboveScreenTop =
          viewToTranslateTopPositionInScrollViewCoordinates <= scrollViewY;

      // Integer.MAX_VALUE marks that no new translation is applied
      int newTranslate = Integer.MAX_VALUE;

      if (scrollingUp && viewToTranslateIsOffScreen) {
        int shiftToCompensateSlowDownBasedOnDistance = viewHeight;
        newTranslate = scrollViewY - shiftToCompensateSlowDownBasedOnDistance;
      }

      if (scrollingDown && viewToTranslateTopAboveScreenTop) {
        newTranslate = scrollViewY;
      }
      if (newTranslate != Integer.MAX_VALUE) {
        platformUtils.setTranslationY(viewToTranslate, newTranslate);
        // The shadow shows whenever the bar is moved from its own place; translation 0 means it is
        // back in its layout position.
        shadowBelowQuickLinksView.setVisibility(newTranslate == 0 ? View.INVISIBLE : View.VISIBLE);
      }

      // Scrolling up hides the place-ad button and scrolling down shows it.
      if (scrollingUp) {
        animateFabOut();
      } else {
        animateFabIn();
      }
    }
  }

  private void animateFabOut() {
    if (fabOnScreen) {
      platformUtils.animateFabOut(fabView);
      fabOnScreen = false;
    }
  }

  private void animateFabIn() {
    if (!fabOnScreen) {
      platformUtils.animateFabIn(fabView);
      fabOnScreen = true;
    }
  }

  /**
   * These keys are read back in onCreate.
   */
  @Override protected void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    outState.putInt(EXTRA_SEARCH_SESSION_ID, currentSearchSessionInfo.searchSessionId);
    outState.putString(EXTRA_SEARCH_SESSION_TITLE, currentSearchSessionInfo.title);
    outState.putInt(EXTRA_LAST_VIEWED_AD_INDEX, lastViewedAdIndex);
    outState.putLong(EXTRA_LAST_UPDATE_TIME_MS, lastUpdateTime);
    outState.putLong(EXTRA_LAST_FEATURED_ADS_UPDATE_TIME_MS, lastFeaturedAdsUpdateTime);
  }

  @Override public void onDestroy() {
    // The homepage session is dropped only when the activity really ends, so a configuration
    // change keeps the session id saved in onSaveInstanceState.
    if (isFinishing()) {
      MpApplication.getSearchController().removeHomepageSearchSession();
    }

    count--;
    MpApplication.getEventBus().unregister(this);

    super.onDestroy();
  }

  public static int getInstanceCount() {
    return count;
  }

  @Override protected void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
    handleIntent(intent);
  }

  /**
   * A forwarded Intent takes precedence: when "activity_to_launch" is present, the activity-info
   * extra and the recreate flag are not looked at.
   */
  private void handleIntent(Intent intent) {
    if (intent.hasExtra("activity_to_launch")) {
      startActivityFromExtras(intent);
    } else {
      // An activity-info request runs only with the launch token; it goes through login first when
      // the target says it needs it.
      if (intent.hasExtra("activity_info_to_launch") && isLaunchFromThisApp(intent)) {
        ActivityInfo activityInfo = intent.getParcelableExtra("activity_info_to_launch");
        if (activityInfo.requiresLogin()) {
          closeMainMenuAndLoginAndStartActivity(activityInfo);
        } else {
          closeMainMenuAndStartActivity(activityInfo);
        }
      }

      if (intent.getBooleanExtra(EXTRA_RECREATE_SELF, false)) {
        // Recreation is posted 100 ms later instead of running during intent handling.
        postDelayed(new Runnable() {
          @Override public void run() {
            recreate();
          }
        }, 100);
      }
    }
  }

  /**
   * Nothing happens without the launch token or an Intent extra. A target that resolves to no
   * activity is logged, and one that resolves to this same class is skipped so the homepage is not
   * stacked on itself.
   */
  private void startActivityFromExtras(Intent intent) {
    Intent newActivity = intent.getParcelableExtra("activity_to_launch");
    if (newActivity != null && isLaunchFromThisApp(intent)) {
      boolean activityExists = newActivity.resolveActivity(getPackageManager()) != null;
      if (!activityExists) {
        reportActivityDoesNotExist(newActivity);
      } else {
        ComponentName newActivityInfo = newActivity.resolveActivity(getPackageManager());
        if (!this.getClass().getName().equals(newActivityInfo.getClassName())) {
          // Do not relaunch this activity itself
          int newActivityRequestCode = intent.getIntExtra("request_code_of_activity_to_launch", ActivityInfo.NO_REQUEST_CODE);
          startActivityForResult(newActivity, newActivityRequestCode);
        }
      }
    }
  }

  /** This activity is exported as the launcher: only the app's own intents carry its launch token. */
  private static boolean isLaunchFromThisApp(Intent intent) {
    // A missing token extra gives null, which String.equals rejects, so such intents never pass.
    return launchToken().equals(intent.getStringExtra(EXTRA_LAUNCH_TOKEN));
  }

  @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    // Placing an ad from the add-ad flow leads to the personal page; a chat that asks for the
    // inbox opens it on the tab chosen for the returned channel id, which is null when no data
    // came back.
    if (requestCode == SyiActivity.REQUEST_CODE && resultCode == SyiActivity.RESULT_AD_PLACED) {
      Intent pp = new Intent(this, PersonalPageActivity.class);
      startActivity(pp);
    } else if (requestCode == ChatActivity.REQUEST_CODE && resultCode == ChatActivity.RESULT_CODE_OPEN_INBOX) {
      String channelId = null;
      if (data != null) {
        channelId = data.getStringExtra("channel_id");
      }
      Intent inbox = new Intent(this, InboxActivity.class);
      inbox.putExtra("active_tab", InboxActivity.activeTabByChannelId(channelId));
      startActivity(inbox);
    }
  }

  /**
   * Content, error, empty and waiting states each show the title and exactly one of list, error
   * view, empty view and spinner; the place-ad button is visible only with content.
   */
  private void putUiToContentState() {
    adsView.setVisibility(View.VISIBLE);
    fabView.setVisibility(View.VISIBLE);
    adsTitleView.setVisibility(View.VISIBLE);
    waitingView.setVisibility(View.GONE);
    errorView.setVisibility(View.GONE);
    emptyView.setVisibility(View.GONE);
    fillAdsViewWithAds();
  }

  private void putUiToErrorState(String userFriendlyErrorMessage) {
    adsView.setVisibility(View.GONE);
    fabView.setVisibility(View.GONE);
    adsTitleView.setVisibility(View.VISIBLE);
    waitingView.setVisibility(View.GONE);
    emptyView.setVisibility(View.GONE);
    errorView.setVisibility(View.VISIBLE);
    errorView.setText(userFriendlyErrorMessage);
  }

  private void putUiToEmptyState() {
    adsView.setVisibility(View.GONE);
    fabView.setVisibility(View.GONE);
    adsTitleView.setVisibility(View.VISIBLE);
    waitingView.setVisibility(View.GONE);
    errorView.setVisibility(View.GONE);
    emptyView.setVisibility(View.VISIBLE);
  }

  /**
   * Skipped when the spinner already shows, so repeated calls during loading change nothing.
   */
  private void putUiToWaitingState() {
    if (!isUiInWaitingState()) {
      adsView.setVisibility(View.GONE);
      fabView.setVisibility(View.GONE);
      adsTitleView.setVisibility(View.VISIBLE);
      waitingView.setVisibility(View.VISIBLE);
      errorView.setVisibility(View.GONE);
      emptyView.setVisibility(View.GONE);
    }
  }

  private boolean isUiInWaitingState() {
    return waitingView.getVisibility() == View.VISIBLE;
  }

  /**
   * Rebuilds the list from scratch on each call. With 40 results it adds 15 rows and a show-more
   * row; with 10 it adds 10 rows and no show-more row.
   */
  private void fillAdsViewWithAds() {
    LayoutInflater inflater = getLayoutInflater();
    adsView.removeAllViews();
    SearchSession searchSession = MpApplication.getSearchController()
        .getSearchSession(currentSearchSessionInfo.searchSessionId);
    int numberOfAdsToShow = Math.min(MAX_ADS_NUMBER, searchSession.getCount());
    for (int i = 0; i < numberOfAdsToShow; i++) {
      Ad ad = searchSession.getItem(i);
      View adItemView = inflater.inflate(R.layout.ad_list_item, adsView, false);
      AdViewsHolder adViewsHolder = new HomepageAdViewsHolder(adItemView);
      adViewsHolder.fillWithAd(ad, i);
      adsView.addView(adItemView);
    }
    if (numberOfAdsToShow < searchSession.getCount()) {
      View showMoreItemView = inflater.inflate(R.layout.show_more_list_item, adsView, false);
      // Clicks go to this activity's onClick, which opens the full results for the current
      // session.
      showMoreItemView.setOnClickListener(this);
      adsView.addView(showMoreItemView);
    }
  }

  /**
   * Applies homepage styling to the shared ad row and sends clicks to OnAdClickListener with the
   * row's position.
   */
  private class HomepageAdViewsHolder extends AdViewsHolder {
    public HomepageAdViewsHolder(View itemView) {
      super(itemView);
    }

    @Override public void fillWithAd(Ad ad, int adPosition) {
      super.fillWithAd(ad, adPosition);
      parentLayout.setOnClickListener(new OnAdClickListener(adPosition));

      parentLayout.setBackgroundResource(R.drawable.homepage_list_of_ads_item_background);
      int padding = Math.round(SpringboardActivity.this.getResources()
          .getDimension(R.dimen.homepage_list_of_ads_item_padding));
      // A padding dimension of 0 keeps the row layout's own padding instead of zeroing it.
      if (padding != 0) {
        parentLayout.setPadding(padding, padding, padding, padding);
      }

      UiUtils.setVisibility(marginTopView, View.GONE);
      UiUtils.setVisibility(marginBottomView, View.GONE);
    }
  }

  /**
   * Keeps the homepage list in step with ads viewed elsewhere in the same session. Positions up to
   * MAX_ADS_NUMBER pass; a larger index than the last one scrolls down one row, otherwise up one
   * row. Example: last index 3, event position 5 scrolls down and stores 5.
   */
  @SuppressWarnings("unused") // Called by event bus
  public void onEvent(SearchSession.AdViewedEvent event) {
    if (event.searchSessionId != currentSearchSessionInfo.searchSessionId || event.position > MAX_ADS_NUMBER) {
      return;
    }

    int heightOfOneRow = getHeightOfOneRowWithAd();
    boolean isScrolledForward = lastViewedAdIndex < event.position;
    lastViewedAdIndex = event.position;
    scrollView.scrollBy(0, isScrolledForward ? heightOfOneRow : -heightOfOneRow);
  }

  /**
   * The first measured height is cached. Before layout, or with no rows, it returns 0 without
   * caching, so a later call measures again.
   */
  private int getHeightOfOneRowWithAd() {
    if (heightOfRowWithAd != 0) {
      return heightOfRowWithAd;
    }

    if (adsView == null) {
      return 0;
    }

    View rowWithAd = adsView.getChildAt(0);
    if (rowWithAd != null) {
      heightOfRowWithAd = rowWithAd.getHeight();
      return heightOfRowWithAd;
    }

    return 0;
  }

  /**
   * Logs an analytics event carrying the live instance count whenever more than one homepage
   * exists.
   */
  private static void reportCount() {
    if (getInstanceCount() > 1) {
      MpApplication.getGaTracker()
          .sendEvent("other", "multiple_copies", "SpringboardActivity", (long) getInstanceCount());
    }
  }

  /**
   * Private marker event, so only requestAdsRefresh can trigger a refresh through the bus.
   */
  private static class RefreshRequestedEvent {
  }

  @Override protected String getActivityTitle() {
    return getString(R.string.appName);
  }

  @Override protected boolean isReplaceUpNavigation() {
    return true;
  }

  public static void requestAdsRefresh() {
    MpApplication.getEventBus().post(new RefreshRequestedEvent());
  }

  @SuppressWarnings("unused") // Called by event bus
  public void onEventMainThread(RefreshRequestedEvent e) {
    refreshAdsWithSelectedSavedSearchAndSetSearchSessionId();
  }

  /**
   * A missing setting (-1) and a stored id whose saved search no longer exists both fall back to
   * latest ads; only a found row uses the saved search, through the background task.
   */
  private void refreshAdsWithSelectedSavedSearchAndSetSearchSessionId() {
    long searchOnHomepageId =
        MpApplication.getSettings().getLong("search_on_homepage_id", -1L);
    if (searchOnHomepageId == -1L) {
      refreshAdsAndSetSearchSessionId(getString(R.string.latest_ads), SearchParams.latestAds(SpringboardActivity.this),
          false);
      reportDefaultHomepageRefreshed();
    } else {
      SavedSearchRow row = MpApplication.getStorage().savedSearches().getById(searchOnHomepageId);
      if (row == null) {
        refreshAdsAndSetSearchSessionId(getString(R.string.latest_ads), SearchParams.latestAds(SpringboardActivity.this),
            false);
        reportDefaultHomepageRefreshed();
      } else {
        refreshAds(row, false);
        reportCustomHomepageRefreshed();
      }
    }
  }

  /**
   * The new session is registered as the homepage session before the old one is removed, so the
   * controller is never left without one; removing the old id also covers -1 from an unset state.
   * lastUpdateTime restarts the 30-minute interval.
   */
  private void refreshAdsAndSetSearchSessionId(String title, SearchParams searchParams, boolean reportSwitchEvent) {
    int oldSearchSessionId = currentSearchSessionInfo.searchSessionId;
    int id = MpApplication.getSearchController().startNewSearch(searchParams);
    currentSearchSessionInfo = new CurrentSearchSessionInfo(id, title);
    MpApplication.getSearchController().setHomepageSearchSessionId(id);
    lastUpdateTime = MpApplication.currentTimeMillis();
    MpApplication.getSearchController().removeSearchSession(oldSearchSessionId);
    updateUi();
  }

  private void refreshAds(SavedSearchRow row, boolean reportSwitchEvent) {
    new RefreshAdsTask(row, reportSwitchEvent).execute();
  }

  /**
   * Parses the saved search JSON off the main thread. The title and spinner show at once, while
   * currentSearchSessionInfo keeps the old session until onPostExecute starts the new search.
   */
  private class RefreshAdsTask extends AsyncTask<Void, Void, SearchParams> {
    private final SavedSearchRow row;
    private final boolean reportSwitchEvent;

    private RefreshAdsTask(SavedSearchRow row, boolean reportSwitchEvent) {
      this.row = row;
      this.reportSwitchEvent = reportSwitchEvent;
    }

    @Override protected void onPreExecute() {
      super.onPreExecute();

      updateAdsTitle(row.title);
      putUiToWaitingState();
    }

    @Override protected SearchParams doInBackground(Void... params) {
      return SearchParams.fromJson(row.params);
    }

    @Override protected void onPostExecute(SearchParams searchParams) {
      super.onPostExecute(searchParams);
      refreshAdsAndSetSearchSessionId(row.title, searchParams, reportSwitchEvent);
    }
  }


  @Override public void onClick(View v) {
    switch (v.getId()) {
      case R.id.show_more:
        SearchParams searchParams = MpApplication.getSearchController()
            .getSearchSession(currentSearchSessionInfo.searchSessionId).searchParams;
        startSearchResultsActivity(searchParams, false);

        MpApplication.getGaTracker().sendEvent(getGaScreenName(), "ShowMoreResults", null, null);
        break;
      case R.id.place_ad_button:
        closeMainMenuAndLoginAndStartActivity(ActivityInfo.syiFromFabOnHomepage());
        break;
      case R.id.quick_link_1:
        startActivity(new Intent(this, CarsHomepage.class));

        MpApplication.getGaTracker().sendEvent(getGaScreenName(), "QuickLink", "1", null);
        break;
      case R.id.quick_link_2:
        startActivity(new Intent(this, CategoriesActivity.class));

        MpApplication.getGaTracker().sendEvent(getGaScreenName(), "QuickLink", "2", null);
        break;
      // The third quick link carries its search params as the view tag, set in setupQuickLinks.
      case R.id.quick_link_3:
        startSearchResultsActivity((SearchParams) v.getTag(), false);

        MpApplication.getGaTracker().sendEvent(getGaScreenName(), "QuickLink", "3", null);
        break;
      case R.id.search_widget_root:
        MpApplication.getGaTracker().sendEvent(getGaScreenName(), "Search", null, null);

        Intent intent = new Intent(this, SearchActivity.class);
        // The scene transition moves the three search-field views into SearchActivity.
        ActivityCompat.startActivity(this, intent, searchWidgetViews.makeStartActivityOptions(this));

        MpApplication.getGaTracker().sendEvent(getGaScreenName(), "SearchField", null, null);
        break;
    }
  }

  /**
   * Calls Activity.startSearch with an empty initial query, not preselected, no app search data
   * and not a global search.
   */
  public void searchSelected(View view) {
    startSearch("", false, null, false);
  }

  /**
   * Stores the clicked index so a later AdViewedEvent can tell whether the ad screen moved forward
   * or back.
   */
  private class OnAdClickListener implements View.OnClickListener {
    private final int adIndex;

    private OnAdClickListener(int adIndex) {
      this.adIndex = adIndex;
    }

    @Override public void onClick(View v) {
      lastViewedAdIndex = adIndex;

      Intent intent = new Intent(SpringboardActivity.this, SearchResultVipActivity.class);
      intent.putExtra("ad_index", adIndex);
      intent.putExtra("search_session_id", currentSearchSessionInfo.searchSessionId);

      SearchSession searchSession = MpApplication.getSearchController()
          .getSearchSession(currentSearchSessionInfo.searchSessionId);
      // Adds analytics extras from the current session to the intent before the ad screen opens.
      IcasAnalytics.addParamsFromHomepage(intent, searchSession);

      startActivity(intent);
    }
  }

  private void startSearchResultsActivity(SearchParams searchParams, boolean fromHomepageWithZeroResult) {
    Intent intent = new Intent(this, SearchResultsActivity.class);
    intent.putExtra("search_params", searchParams);
    intent.putExtra("from_homepage_with_zero_result", fromHomepageWithZeroResult);
    startActivity(intent);
  }

  private void setupQuickLinks() {

    View carsView = findViewById(R.id.quick_link_1);
    carsView.setOnClickListener(this);

    View cellsPhonesView = findViewById(R.id.quick_link_2);
    cellsPhonesView.setOnClickListener(this);

    View freeView = findViewById(R.id.quick_link_3);
    freeView.setTag(newSearchParamsWithPriceOption("gratis"));
    freeView.setOnClickListener(this);
  }

  /**
   * Builds params whose only refinement maps "price_option" to a one-item list holding the given
   * option.
   */
  private SearchParams newSearchParamsWithPriceOption(String priceOption) {
    ArrayList<String> priceOptions = new ArrayList<>();
    priceOptions.add(priceOption);
    Map<String, ArrayList<String>> refinements = new HashMap<>();
    refinements.put("price_option", priceOptions);
    SearchParams searchParams = new SearchParams();
    searchParams.setRefinements(refinements);
    return searchParams;
  }

  private SearchParams newSearchParamsForTelevie() {
    SearchParams searchParams = new SearchParams();
    searchParams.setUserId(TELEVIE_USER_ID);
    searchParams.setUserName("T\u00e9l\u00e9vie");
    return searchParams;
  }

  private void fetchRemoteConfigDelayed() {
    if (!MpApplication.isTestRun()) {
      // Fetch the remote config after a 5 second delay
      postDelayed(new Runnable() {
        @Override public void run() {
          MpApplication.getRemoteConfig().fetchAndActivate();
        }
      }, 5000);
    }
  }

  @Override @NotNull protected String getGaScreenName() {
    return GA_SCREEN_NAME;
  }

  /**
   * Widens the title's touch area by margin_normal on each side. A title at left 16, top 100,
   * right 200, bottom 140 with margin 16 gets bounds 0, 84, 216, 156.
   */
  private void increaseAdsTitleViewTouchableArea() {
    final ViewGroup rootView = (ViewGroup) findViewById(R.id.root);
    rootView.post(new Runnable() {
      @Override public void run() {
        final int margin = Math.round(getResources().getDimension(R.dimen.margin_normal));
        Rect bounds = new Rect(adsTitleView.getLeft() - margin, adsTitleView.getTop() - margin,
            adsTitleView.getRight() + margin, adsTitleView.getBottom() + margin);

        rootView.setTouchDelegate(new TouchDelegate(bounds, adsTitleView));
      }
    });
  }

  private void reportCustomHomepageRefreshed() {
    MpApplication.getGaTracker().sendEvent(getGaScreenName(), "custom_homepage_refreshed", null, null);
  }

  private void reportDefaultHomepageRefreshed() {
    MpApplication.getGaTracker().sendEvent(getGaScreenName(), "default_homepage_refreshed", null, null);
  }

  /**
   * Logs the target's flattened component name, or an empty name when the intent names no
   * component.
   */
  private void reportActivityDoesNotExist(@Nullable Intent activity) {
    String activityName = "";
    if (activity != null) {
      if (activity.getComponent() != null) {
        activityName = activity.getComponent().flattenToString();
      }
    }
    MpApplication.getCrashlytics().logException(new ActivityNotFoundException(activityName));
  }

  public static class Samsung422Exception extends RuntimeException {
    public Samsung422Exception(Throwable throwable) {
      super("Cannot build UI on Samsung with Android 4.2.2", throwable);
    }
  }
}
