/*
 * Hosts a swipeable ViewPager of ad detail pages. It picks which floating action button to show
 * for the current ad, sends contact actions (email, SMS, call, bid, chat, website) to their
 * screens, and reports each one to analytics. onCreate builds the views in createActivity, and
 * subclasses supply the adapter, the current ad and whether the activity may be created at all.
 * Page and scroll changes are posted on the event bus, and FAB refreshes are queued on a weakly
 * held Handler, so rapid requests collapse into one update. Actions that need a login are
 * suspended by checkLogin and resumed from the LoggedInEvent using a stored reason string. Page
 * views are reported once per selected page, and only after the ad reaches the COMPLETE state.
 */
package be.syvirex.m.activities;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import be.syvirex.m.R;
import be.syvirex.m.activities.chat.ChatActivity;
import be.syvirex.m.ads.ChatPurchaseIntentionEvent;
import be.syvirex.m.ads.EmailPurchaseIntentionEvent;
import be.syvirex.m.ads.FavoritePurchaseIntentionEvent;
import be.syvirex.m.controllers.LoginController;
import be.syvirex.m.controllers.TopUpAdController;
import be.syvirex.m.features.AdFeaturesListActivity;
import be.syvirex.m.fragments.ReplyToSellerFragment;
import be.syvirex.m.fragments.dialogs.ContactSellerDialogFragment;
import be.syvirex.m.fragments.dialogs.GenericDialogFragment;
import be.syvirex.m.fragments.dialogs.TopUpAdDialogFragment;
import be.syvirex.m.fragments.vip.VipFragment;
import be.syvirex.m.network.requests.AddToFavoritesRequest;
import be.syvirex.m.network.requests.ReportPhoneCallRequest;
import be.syvirex.m.network.requests.ReportSmsRequest;
import be.syvirex.m.services.chat.ChatService;
import be.syvirex.m.util.Caller;
import be.syvirex.m.util.IcasAnalytics;
import be.syvirex.m.util.WebUtils;
import be.syvirex.m.util.showcase.BaseShowcaseHelper;
import be.syvirex.m.util.showcase.ShowcaseHelpers;
import be.syvirex.m.widget.asq.FloatingAsqMenu;
import be.syvirex.m.widget.asq.MenuProtectionShower;

import java.lang.ref.WeakReference;

import nl.brisabex.android.MpApplication;
import nl.brisabex.android.datamodel.Ad;
import nl.brisabex.android.datamodel.MpDataModel;
import nl.brisabex.android.uielements.FabFlipper;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Abstract: subclasses provide canBeCreated, newAdapter and getCurrentAd. The onEvent methods are
 * called by the event bus this activity registers with.
 */
public abstract class BaseVipSwipeActivity extends ShBaseDrawerActivity implements VipFragment.AdHolder, ContactSellerDialogFragment.ContactSellerDialogListener, View.OnClickListener, FloatingAsqMenu.FloatingAsqMenuListener {

    /**
     * Intent extra holding the page to open first. createActivity clamps it to the adapter's last
     * index, and it defaults to 0.
     */
    public static final String EXTRA_AD_INDEX = "ad_index";

    /**
     * Request code for RyiActivity. onActivityResult reacts to RESULT_AD_PLACED and to result 9162
     * for this code.
     */
    protected static final int REQUEST_CODE_RYI = 7236;
    /**
     * Message codes for UpdateFabHandler: one refreshes the FAB, the other prepares the floating
     * contact menu.
     */
    private static final int WHAT_UPDATE_FAB = 1;
    private static final int WHAT_PREPARE_FLOATING_MENU = 2;

    /**
     * Starts as the application's Caller and can be replaced through setCaller.
     */
    private Caller caller = MpApplication.getCaller();
    /**
     * Reset on every page selection and set by reportPageViewIfNeeded, so each selected page
     * reports at most one view.
     */
    private boolean pageViewReported = false;
    @NotNull
    protected IcasAnalytics icasAnalytics = IcasAnalytics.NULL;
    protected ViewPager viewPager;
    /**
     * True while the pager is dragging or settling; updateFab does nothing while it is set.
     */
    private boolean uiIsFrozen = false;
    private View contactMenuProtectionView;
    private Handler handler = new UpdateFabHandler(this);
    protected FabFlipper fabSwitcherView;
    private FloatingAsqMenu floatingAsqMenu;
    private BaseShowcaseHelper topUpShowcaseHelper;
    private BaseShowcaseHelper contactFabShowcaseHelper;
    /**
     * Child indices of fabSwitcherView: empty, contact menu and top-up button.
     */
    protected static final int FAB_EMPTY = 0;
    private static final int FAB_CONTACT = 1;
    private static final int FAB_TOP_UP = 2;
    /**
     * One-shot flag that closeSearchView sets and onPrepareOptionsMenu clears after collapsing the
     * search item.
     */
    private boolean isCloseSearchView = false;
    /**
     * Set when RyiActivity returns 9162 and cleared in onResume, which then starts the top-up flow
     * once.
     */
    private boolean showTopUpDialog = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before any content is added, so this comes before
        // super.onCreate and setContentView.
        getWindow().requestFeature(Window.FEATURE_CONTENT_TRANSITIONS);
        super.onCreate(savedInstanceState);
        icasAnalytics = IcasAnalytics.from(getIntent(), MpApplication.getRemoteConfig());

        // When creation is refused, no layout is set and view fields such as floatingAsqMenu stay
        // null; the activity logs the problem and finishes.
        if (canBeCreated()) {
            createActivity();
        } else {
            Exception e = new IllegalStateException(getClass().getSimpleName() + ": activity cannot be created. Finishing activity.");
            MpApplication.getCrashlytics().logException(e);
            finish();
        }

        // Registration happens on both paths, and onDestroy always unregisters.
        MpApplication.getEventBus().register(this);
    }

    private void createActivity() {
        setContentView(R.layout.activity_vip_swipe);

        enableToolbarOverlayMode();

        contactMenuProtectionView = findViewById(R.id.contact_menu_protection);
        // A click on the protection view collapses the contact menu, handled in onClick.
        contactMenuProtectionView.setOnClickListener(this);

        fabSwitcherView = (FabFlipper) findViewById(R.id.fab_switcher);
        floatingAsqMenu = (FloatingAsqMenu) findViewById(R.id.contact_menu);
        // Expand and collapse updates of the contact menu go to MenuProtectionShower, which is
        // given the protection view.
        floatingAsqMenu.setOnFloatingActionsMenuUpdateListener(new MenuProtectionShower(contactMenuProtectionView));
        floatingAsqMenu.setListener(this);

        View topUpView = findViewById(R.id.top_up);
        // Starts top-up for whichever ad is current, with the screen name as its source, then
        // sends a GA event.
        topUpView.setOnClickListener(new View.OnClickListener() {
                                         @Override
                                         public void onClick(View v) {
                                             startTopUpFlow(getCurrentAd(), getGaScreenName());
                                             MpApplication.getGaTracker().sendEvent(
                                                     "top_up_ad",
                                                     "fab_clicked",
                                                     null,
                                                     null);
                                         }
                                     }
        );


        viewPager = (ViewPager) findViewById(R.id.view_pager);
        viewPager.setAdapter(newAdapter());

        int adIndex = getIntent().getIntExtra(EXTRA_AD_INDEX, 0);

        int itemsCountInAdapter = viewPager.getAdapter().getCount();
        // Keeps the requested index inside the adapter; for example, index 5 with 3 items becomes
        // 2.
        adIndex = Math.min(adIndex, itemsCountInAdapter - 1);
        viewPager.setCurrentItem(adIndex);

        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                // Clears the flag so the newly selected ad can report its own page view.
                pageViewReported = false;
                BaseVipSwipeActivity.this.onPageSelected(position, false);
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                uiIsFrozen = (state != ViewPager.SCROLL_STATE_IDLE);
                // Once scrolling settles, the search view is closed, the contact menu collapsed
                // and the FAB refreshed at once for the new page.
                if (state == ViewPager.SCROLL_STATE_IDLE) {
                    closeSearchView();
                    floatingAsqMenu.collapse();
                    requestUpdateFab(0);
                }
                MpApplication.getEventBus().post(new PageScrollChangedEvent(state));
            }
        });

        // The listener was added after setCurrentItem, so it does not fire for the first page; the
        // selection is reported here by hand instead.
        onPageSelected(adIndex, true);
        // The first FAB refresh is queued 250 ms after creation.
        requestUpdateFab(250);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Points the GA custom dimension at the current ad each time the activity becomes visible.
        MpApplication.getGaTracker().customDimension().setAd(getCurrentAd());
    }

    protected abstract boolean canBeCreated();

    /**
     * Removing pending messages first keeps at most one refresh queued, so repeated calls within
     * the delay run only the last one.
     */
    private void requestUpdateFab(long delayMs) {
        handler.removeMessages(WHAT_UPDATE_FAB);
        handler.sendEmptyMessageDelayed(WHAT_UPDATE_FAB, delayMs);
    }

    /**
     * Chooses the FAB. With no ad it is empty. An owner with top-up unavailable gets empty.
     * Otherwise a COMPLETE ad gets top-up for its owner or contact for anyone else, and an
     * incomplete ad gets empty. Example: a complete ad viewed by a non-owner while contact is
     * already shown gives FAB_CONTACT with no switch, and menu preparation is queued with a 0 ms
     * delay.
     */
    protected void updateFab() {
        boolean needToSwitchFab = false;
        if (!uiIsFrozen) {
            Ad ad = getCurrentAd();

            if (ad == null) {
                fabSwitcherView.setDisplayedChild(FAB_EMPTY);
            } else {
                boolean isLoggedInUserOwner = isLoggedInUserOwnerOfAd(ad);
                // Top-up needs the feature enabled and an ad that is not an Icas ad. A non-owner
                // still reaches the contact branch when this is false.
                boolean shouldShowTopUp = TopUpAdController.isTopUpEnabled() && !ad.isIcasAd();

                if (!shouldShowTopUp && isLoggedInUserOwner) {
                    fabSwitcherView.setDisplayedChild(FAB_EMPTY);
                } else {
                    int fabToShow = FAB_EMPTY;
                    if (ad.getState() == Ad.State.COMPLETE) {
                        if (isLoggedInUserOwner) {
                            fabToShow = FAB_TOP_UP;
                        } else {
                            fabToShow = FAB_CONTACT;
                        }
                    }
                    // Switching only when the shown child differs avoids resetting the same child.
                    // The flag also chooses the menu preparation delay below.
                    if (fabSwitcherView.getDisplayedChild() != fabToShow) {
                        needToSwitchFab = true;
                    }

                    if (needToSwitchFab) {
                        fabSwitcherView.setDisplayedChild(fabToShow);
                    }

                    if (fabToShow == FAB_TOP_UP) {
                        showTopUpTutorialIfNeeded();
                    }

                    if (fabToShow == FAB_CONTACT) {
                        handler.removeMessages(WHAT_PREPARE_FLOATING_MENU);
                        // Menu preparation waits 300 ms after a switch and runs at once when
                        // contact was already shown.
                        handler.sendEmptyMessageDelayed(WHAT_PREPARE_FLOATING_MENU, needToSwitchFab ? 300 : 0);
                        showContactFabTutorialIfNeeded();
                    }
                }
            }
        }
    }

    /**
     * Skipped in test runs. The helper is created lazily, and a showing contact tutorial is
     * cancelled first so the two tutorials never overlap.
     */
    protected void showTopUpTutorialIfNeeded() {
        if (!MpApplication.isTestRun()) {
            if (topUpShowcaseHelper == null) {
                topUpShowcaseHelper = ShowcaseHelpers.forTopUpOnVip(this);
            }
            if (contactFabShowcaseHelper != null && contactFabShowcaseHelper.isShowing()) {
                contactFabShowcaseHelper.cancel();
            }
            topUpShowcaseHelper.showOnce(500);
        }
    }

    /**
     * Mirror of showTopUpTutorialIfNeeded: it cancels a showing top-up tutorial before showing the
     * contact one.
     */
    protected void showContactFabTutorialIfNeeded() {
        if (!MpApplication.isTestRun()) {
            if (contactFabShowcaseHelper == null) {
                contactFabShowcaseHelper = ShowcaseHelpers.forContactFabOnVip(this);
            }
            if (topUpShowcaseHelper != null && topUpShowcaseHelper.isShowing()) {
                topUpShowcaseHelper.cancel();
            }
            contactFabShowcaseHelper.showOnce(500);
        }
    }

    /**
     * Reacts only when the current ad is invalidated with part OTHER. It refreshes the FAB and the
     * GA dimension and retries the page view, which may now succeed if the ad has become complete.
     */
    @SuppressWarnings("unused")
    public void onEvent(Ad.AdInvalidatedEvent event) {
        Ad ad = getCurrentAd();
        boolean eventIsAboutActiveAd = ad != null && ad.getAdId().equals(event.getAdId());
        if (eventIsAboutActiveAd && event.getPart() == Ad.Part.OTHER) {
            requestUpdateFab(0);

            MpApplication.getGaTracker().customDimension().setAd(ad);
            reportPageViewIfNeeded();
        }
    }

    protected abstract PagerAdapter newAdapter();

    @Override
    public void startTopUpFlow(VipFragment fragment) {
        startTopUpFlow(getAd(fragment), getGaScreenName());
    }

    /**
     * Does nothing for a null ad. Remote config chooses between the features list, started for
     * result 994, and the top-up dialog.
     */
    private void startTopUpFlow(@Nullable Ad ad, String startedFrom) {
        if (ad != null) {
            if (MpApplication.getRemoteConfig().featuresOnSvipEnabled()) {
                Intent featuresList = AdFeaturesListActivity.forAd(this, ad, startedFrom);
                // A result of 9 for request 994 leads to onFeaturesBought.
                startActivityForResult(featuresList, 994);
            } else {
                TopUpAdDialogFragment dialog = TopUpAdDialogFragment.withParams(ad.getAdId(), startedFrom);
                dialog.show(getSupportFragmentManager(), "top_up_dialog");
            }
        }
    }

    @Override
    public void startBuyItNowFlow(VipFragment fragment, String buyItNowPaymentUrl) {
        // The fragment argument is not used; the payment URL opens outside the app.
        WebUtils.openInExternalBrowser(this, buyItNowPaymentUrl);
    }

    public void startTopUpFlowFromTutorial() {
        startTopUpFlow(getCurrentAd(), "tutorial");
    }

    public void openContactMenuFormTutorial() {
        floatingAsqMenu.expand();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.vip, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        boolean handled = super.onPrepareOptionsMenu(menu);
        if (isCloseSearchView) {
            MenuItem searchMenuItem = menu.findItem(R.id.menu_search);
            if (searchMenuItem != null) {
                MpApplication.getPlatformUtils().collapseActionView(searchMenuItem);
            }
            isCloseSearchView = false;
            handled = true;
        }
        return handled;
    }

    /**
     * A fragment counts as on screen when its ad index equals the pager's current item.
     */
    @Override
    public boolean isAdOnScreen(VipFragment fragment) {
        return fragment.getAdIndex() == viewPager.getCurrentItem();
    }

    protected void invalidateViewPager() {
        int currentItem = viewPager.getCurrentItem();
        // Setting the same adapter again makes the pager rebuild its pages; the saved position is
        // restored straight after.
        viewPager.setAdapter(viewPager.getAdapter());
        viewPager.setCurrentItem(currentItem);
        updateTitle();
    }

    @Override
    public void editAd(VipFragment fragment) {
        // Stores an edit copy of the fragment's ad in MpDataModel for RyiActivity to pick up.
        MpDataModel.setSyiAd(getAd(fragment).edit());
        Intent ryi = new Intent(this, RyiActivity.class);
        startActivityForResult(ryi, REQUEST_CODE_RYI);
    }

    @Override
    public void invalidateAd(VipFragment fragment) {
        MpApplication.getAdController().invalidateAd(getAd(fragment));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The checks below are independent ifs; each matches one request and result pair.
        if ((requestCode == REQUEST_CODE_RYI) && (resultCode == SyiActivity.RESULT_AD_PLACED)) {
            onAdUpdated();
        }

        // Result 9162 also updates the ad and queues the top-up flow for onResume.
        if ((requestCode == REQUEST_CODE_RYI) && (resultCode == 9162)) {
            onAdUpdated();
            showTopUpDialog = true;
        }

        if (requestCode == ChatActivity.REQUEST_CODE && resultCode == ChatActivity.RESULT_CODE_CHAT_ARCHIVED) {
            showMessageDelayed(viewPager, R.string.chat_archived, 500);
        }

        if (requestCode == ChatActivity.REQUEST_CODE && resultCode == ChatActivity.RESULT_CODE_CHAT_MUTED) {
            showMessageDelayed(viewPager, R.string.user_muted, 500);
        }

        if (requestCode == VipImageViewerActivity.REQUEST_CODE) {
            onImageViewerActivityResult(resultCode);
        }

        if (requestCode == 994 && resultCode == 9) {
            onFeaturesBought(data);
        }

        // The base class handles the result after this class's own cases.
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Opens the user's ads screen and copies every extra returned by the features flow into it.
     */
    protected void onFeaturesBought(Intent data) {
        ActivityInfo myAds = ActivityInfo.myAds();
        myAds.extras.putAll(data.getExtras());
        startActivity(myAds, true);
    }

    /**
     * Turns the image viewer's result into the matching contact action on the current ad. Unknown
     * codes and a null ad do nothing.
     */
    private void onImageViewerActivityResult(int resultCode) {
        Ad currentAd = getCurrentAd();
        if (currentAd != null) {
            if (resultCode == VipImageViewerActivity.RESULT_CODE_EMAIL_SELLER) {
                onEmailClick(currentAd);
            } else if (resultCode == VipImageViewerActivity.RESULT_CODE_SMS_SELLER) {
                onSmsClick(currentAd);
            } else if (resultCode == VipImageViewerActivity.RESULT_CODE_CALL_SELLER) {
                onCallClick(currentAd);
            } else if (resultCode == VipImageViewerActivity.RESULT_CODE_PLACE_BID) {
                onBidClick(currentAd);
            } else if (resultCode == VipImageViewerActivity.RESULT_CODE_CHAT_SELLER) {
                onChatClick(currentAd);
            } else if (resultCode == VipImageViewerActivity.RESULT_CODE_OPEN_WEBSITE) {
                onWebsiteClick(currentAd);
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Back closes, in priority order: the top-up tutorial, the contact tutorial, the expanded
        // menu, and only then the activity.
        if (topUpShowcaseHelper != null && topUpShowcaseHelper.isShowing()) {
            topUpShowcaseHelper.cancel();
        } else if (contactFabShowcaseHelper != null && contactFabShowcaseHelper.isShowing()) {
            contactFabShowcaseHelper.cancel();
        } else if (floatingAsqMenu.isExpanded()) {
            floatingAsqMenu.collapse();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (showTopUpDialog) {
            // The flag is cleared before starting, so later resumes do not repeat the flow.
            showTopUpDialog = false;
            startTopUpFlow(getCurrentAd(), "RYI");
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        MpApplication.getGaTracker().customDimension().setAd(getCurrentAd());
        // Retries the page view after returning; it reports only if one has not yet been reported
        // for this page.
        reportPageViewIfNeeded();
    }

    protected void onAdUpdated() {
        // do nothing, will be overridden when needed
    }

    @Override
    public void onClick(View v) {
        // The only handled view is the protection overlay, and only while a current ad exists.
        Ad ad = getCurrentAd();
        if (ad != null) {
            switch (v.getId()) {
                case R.id.contact_menu_protection:
                    floatingAsqMenu.collapse();
                    break;
            }
        }
    }

    @Override
    @Nullable
    public Ad getAdForAsq() {
        return getCurrentAd();
    }

    @Override
    public void onEmailClick(@NotNull Ad ad) {
        sendEmail(new Bundle());
        reportEmail(ad);
    }

    @Override
    public void onSmsClick(@NotNull Ad ad) {
        caller.openSmsSender(this, ad.getPhone());
        reportSms(ad);
    }

    @Override
    public void onCallClick(@NotNull Ad ad) {
        caller.openDialer(this, ad.getPhone());
        reportCall(ad);
    }

    @Override
    public void onBidClick(@NotNull Ad ad) {
        // Asks the VIP fragment, through a static request keyed by ad id, to open its bids tab.
        VipFragment.requestOpenTab(VipFragment.TAB_ID_BIDS, ad.getAdId());
        reportBid(ad);
    }

    @Override
    public void onChatClick(@NotNull Ad ad) {
        startChat(ad);
        reportChat(ad);
    }

    @Override
    public void onWebsiteClick(@NotNull Ad ad) {
        WebUtils.openInExternalBrowser(this, ad.getIcasUrl());
    }

    /**
     * Continues only when logged in. The chat channel id is built from seller, ad and buyer ids
     * and stored as a GA dimension, then a purchase intention event is posted before ChatActivity
     * starts for a result.
     */
    private void startChat(@NotNull Ad ad) {
        String adId = ad.getAdId();
        if (checkLogin("chat", adId)) {
            int buyerId = MpApplication.getInstance().getLoggedInUserId();
            int sellerId = ad.getUser().getUid();
            String channelId = ChatService.channelId(sellerId, adId, buyerId);
            MpApplication.getGaTracker().customDimension().setChat(channelId, MpApplication.getInstance().getLoggedInUserId());
            MpApplication.getEventBus().post(new ChatPurchaseIntentionEvent(adId));
            ChatActivity.startForResult(this, sellerId, ad, buyerId);
        }
    }

    @Override
    public void callSeller(VipFragment fragment) {
        // Uses the current ad, not the fragment's, and reports the call before opening the dialer.
        Ad currentAd = getCurrentAd();
        if (currentAd != null) {
            reportCall(currentAd);
            caller.openDialer(this, currentAd.getPhone());
        }
    }

    @Override
    public void sendEmail(Bundle bundle) {
        Ad ad = getCurrentAd();
        // Needs a current ad and a login. The reply screen gets the seller's name, the ad id and
        // the ad title.
        if (ad != null && checkLogin("email", ad.getAdId())) {
            MpApplication.getEventBus().post(new EmailPurchaseIntentionEvent(ad.getAdId()));
            Intent asqActivity = new Intent(this, ReplyToSellerActivity.class);
            asqActivity.putExtra(ReplyToSellerFragment.EXTRA_RECIPIENT_NAME, ad.getUser().getName());
            asqActivity.putExtra(ReplyToSellerFragment.EXTRA_AD_ID, ad.getAdId());
            asqActivity.putExtra(ReplyToSellerFragment.EXTRA_AD_TITLE, ad.getAdTitle());
            startActivity(asqActivity);
        }
    }

    @Override
    public void favoriteAd(VipFragment fragment) {
        Ad ad = getAd(fragment);
        // Favouriting needs a login. Otherwise it posts a purchase intention, updates the ad
        // controller and sends GA and Adjust success events.
        if (ad != null && checkLogin("favorite", ad.getAdId())) {
            MpApplication.getEventBus().post(new FavoritePurchaseIntentionEvent(ad.getAdId()));
            MpApplication.getAdController().favoriteAd(ad);
            MpApplication.getGaTracker().sendEvent(getGaScreenName(), "WatchlistAddSuccess",
                    String.valueOf(ad.getAdId()), null);
            MpApplication.getAdjustTracker().trackAddToFavouritesSuccess();
        }
    }

    @Override
    public void unfavoriteAd(VipFragment fragment) {
        Ad ad = getAd(fragment);
        if (ad != null && checkLogin("unfavorite", ad.getAdId())) {
            MpApplication.getAdController().unfavoriteAd(ad);
            MpApplication.getGaTracker().sendEvent(getGaScreenName(), "WatchlistRemoveSuccess", String.valueOf(ad.getAdId()), null);
        }
    }

    /**
     * Treats a null or empty stored token as logged out. It then opens LoginActivity with the
     * reason and ad id and returns false. Example: chat on ad "123" without a token sends
     * reason_on_vip "chat" and ad_id "123", which the LoggedInEvent handler reads back to resume.
     */
    private boolean checkLogin(String reason, String adId) {
        String token = MpApplication.getSettings().getString("token", null);
        if (TextUtils.isEmpty(token)) {
            Bundle extras = new Bundle();
            extras.putString("reason_on_vip", reason);
            extras.putString("ad_id", adId);
            LoginActivity.start(this, extras);
            return false;
        } else {
            return true;
        }
    }


    @SuppressWarnings("unused")
    public void onEvent(AddToFavoritesRequest.AddedToFavoritesEvent event) {
        // The explanation dialog appears only while "favorites_explained" is false, and the flag
        // is saved right after showing it.
        boolean favoritesAlreadyExplained = MpApplication.getSettings().getBoolean("favorites_explained", false);
        if (!favoritesAlreadyExplained) {
            String title = getString(R.string.explain_favorites_title);
            String message = getString(R.string.explain_favorites_message);
            String okButtonText = getString(R.string.explain_button_ok_got_it);
            String cancelButtonText = getString(R.string.explain_favorites_button_show_me_where_is_it);

            Bundle extras = new Bundle();
            // Marks this dialog so the NegativeClickEvent handler can recognise its negative
            // button.
            extras.putBoolean("explain_favorites", true);

            GenericDialogFragment dialog = GenericDialogFragment.newInstance(title, message, okButtonText, cancelButtonText, extras);
            dialog.show(getSupportFragmentManager(), "explain_favorites_dialog");
            MpApplication.getSettings().putBoolean("favorites_explained", true);
        }
    }

    @SuppressWarnings("unused")
    public void onEvent(LoginController.LoggedInEvent event) {
        String reason = event.getStringExtra("reason_on_vip");
        // Email resumes without comparing ad ids; it uses whichever ad is current.
        if ("email".equals(reason)) {
            sendEmail(event.getExtras());
        }

        Ad currentAd = getCurrentAd();
        // With no current ad, "-1" stands in, so the id comparisons below fail for a real ad id.
        String currentAdId = (currentAd == null) ? "-1" : currentAd.getAdId();
        String adIdFromEvent = event.getStringExtra("ad_id");

        if ("chat".equals(reason) && currentAdId.equals(adIdFromEvent)) {
            startChat(currentAd);
        }

        if ("favorite".equals(reason) && currentAdId.equals(adIdFromEvent)) {
            MpApplication.getAdController().favoriteAd(currentAd);
            MpApplication.getGaTracker().sendEvent(getGaScreenName(), "WatchlistAddSuccess", String.valueOf(currentAdId), null);
        }

        if ("unfavorite".equals(reason) && currentAdId.equals(adIdFromEvent)) {
            MpApplication.getAdController().unfavoriteAd(currentAd);
            MpApplication.getGaTracker().sendEvent(getGaScreenName(), "WatchlistRemoveSuccess", String.valueOf(currentAdId), null);
        }
    }

    @SuppressWarnings("unused")
    public void onEvent(GenericDialogFragment.NegativeClickEvent event) {
        // Only dialogs created with the explain_favorites flag open the favourites screen.
        if (event.getBundle().getBoolean("explain_favorites")) {
            Intent personalPageActivity = ActivityInfo.myFavorites().buildIntent(this);
            startActivity(personalPageActivity);
        }
    }

    /**
     * Chat begins are reported only to Adjust.
     */
    private void reportChat(@NotNull Ad ad) {
        MpApplication.getAdjustTracker().trackChatBegin(ad);
    }

    private void reportEmail(@NotNull Ad ad) {
        MpApplication.getGaTracker().sendEvent(
                "Contact",
                "R2SEmailBegin",
                String.valueOf(ad.getAdId()), null);
        MpApplication.getAdjustTracker().trackEmailBegin(ad);
    }

    /**
     * Besides GA and Adjust, SMS and call reports also queue a request to the server with the ad
     * id.
     */
    private void reportSms(@NotNull Ad ad) {
        MpApplication.getGaTracker().sendEvent(
                "Contact",
                "R2SSMSBegin",
                String.valueOf(ad.getAdId()), null);
        MpApplication.getAdjustTracker().trackSmsBegin(ad);
        MpApplication.getRequestQueue().add(new ReportSmsRequest(ad.getAdId()));
    }

    private void reportCall(@NotNull Ad ad) {
        MpApplication.getGaTracker().sendEvent(
                "Contact",
                "R2SPhoneBegin",
                String.valueOf(ad.getAdId()), null);
        MpApplication.getAdjustTracker().trackPhoneBegin(ad);
        MpApplication.getRequestQueue().add(new ReportPhoneCallRequest(ad.getAdId()));
    }

    /**
     * Bids are reported only to GA.
     */
    private void reportBid(@NotNull Ad ad) {
        MpApplication.getGaTracker().sendEvent(
                "Contact",
                "R2SBidBegin",
                String.valueOf(ad.getAdId()), null);
    }

    private void closeSearchView() {
        // The flag is read when the options menu is prepared again, which the invalidation below
        // triggers.
        isCloseSearchView = true;
        supportInvalidateOptionsMenu();
    }

    @Override
    protected String getActivityTitle() {
        // title should be empty
        return null;
    }

    private void updateTitle() {

    }

    /**
     * Updates the GA dimension, tries the page view and posts a PageSelectedEvent with the page
     * index for listeners on the bus.
     */
    protected void onPageSelected(int page, boolean isCreatingActivity) {
        updateTitle();

        Ad currentAd = getCurrentAd();
        MpApplication.getGaTracker().customDimension().setAd(currentAd);

        reportPageViewIfNeeded();

        PageSelectedEvent event = new PageSelectedEvent(page);
        MpApplication.getEventBus().post(event);
    }

    public abstract
    @Nullable
    Ad getCurrentAd();

    @Override
    protected void reportPageView() {
        // do not report page view immediately;
        // reportPageViewIfNeeded() reports it once the ad is complete
    }

    /**
     * Reports at most once per page, and only for a COMPLETE ad. It sets the flag first, then
     * reports through GA, the base class, Adjust and Icas analytics.
     */
    private void reportPageViewIfNeeded() {
        if (!pageViewReported) {
            Ad currentAd = getCurrentAd();
            if (currentAd != null && currentAd.getState() == Ad.State.COMPLETE) {
                pageViewReported = true;
                MpApplication.getGaTracker().setScreenName(getGaScreenName());
                super.reportPageView();
                MpApplication.getAdjustTracker().trackVipView(currentAd);
                icasAnalytics.onAdShown(currentAd);
            }
        }
    }

    /**
     * False when the ad has no user; otherwise compares the seller's uid with the logged-in user's
     * id.
     */
    private boolean isLoggedInUserOwnerOfAd(@NotNull Ad ad) {
        boolean isOwner = false;
        if (ad.getUser() != null) {
            int userId = MpApplication.getInstance().getLoggedInUserId();
            if (ad.getUser().getUid() == userId) {
                isOwner = true;
            }
        }
        return isOwner;
    }

    @Override
    protected void onDestroy() {
        // The GA ad dimension is cleared only when the activity is really finishing, not when it
        // is recreated.
        if (isFinishing()) {
            MpApplication.getGaTracker().customDimension().setAd(null);
        }
        MpApplication.getEventBus().unregister(this);
        icasAnalytics.onVipClosed();
        super.onDestroy();
    }

    @NotNull
    @Override
    protected String getGaScreenName() {
        return "VIP";
    }

    /**
     * Returns its argument with its own type, so callers can keep a typed reference to the new
     * Caller.
     */
    public <T extends Caller> T setCaller(T caller) {
        this.caller = caller;
        return caller;
    }

    /**
     * Posted on the event bus by onPageSelected with the selected index.
     */
    public static class PageSelectedEvent {

        public final int page;

        private PageSelectedEvent(int page) {
            this.page = page;
        }
    }

    /**
     * Posted on the event bus with each ViewPager scroll state change.
     */
    public static class PageScrollChangedEvent {

        public final int state;

        private PageScrollChangedEvent(int state) {
            this.state = state;
        }
    }

    /**
     * Fragment that shows only the vip_items_loading layout, inflated without attaching it to the
     * container.
     */
    @SuppressWarnings("WeakerAccess")
    public static class WaitingFragment extends Fragment {

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            return inflater.inflate(R.layout.vip_items_loading, container, false);
        }
    }

    /**
     * Holds the activity weakly, so delayed messages don't keep it in memory; once it is
     * collected, messages are dropped. It runs on the looper of the thread that constructs the
     * activity.
     */
    private static class UpdateFabHandler extends Handler {

        final WeakReference<BaseVipSwipeActivity> activity;

        private UpdateFabHandler(BaseVipSwipeActivity activity) {
            super();
            this.activity = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            BaseVipSwipeActivity vipActivity = activity.get();
            if (vipActivity != null) {
                switch (msg.what) {
                    case WHAT_UPDATE_FAB:
                        vipActivity.updateFab();
                        break;
                    case WHAT_PREPARE_FLOATING_MENU:
                        vipActivity.floatingAsqMenu.onPrepareMenu();
                        break;
                }
            }
        }
    }
}
