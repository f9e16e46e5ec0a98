/*
 * Shows one ad, picked by an index stored in the fragment arguments and fetched from the hosting
 * activity through AdHolder. updateUi chooses a waiting, content, error or awaiting-payment layout
 * from the ad's state; the content layout fills pictures, tabs, seller details and bids, mostly
 * through VipViewsHelper. The fragment registers on the event bus in onCreate and unregisters in
 * onDestroy; ad, bid, login, dialog and pager events trigger repaints or actions, and updates
 * requested while the pager settles are held back and replayed later. Scroll callbacks move the
 * picture at half speed, pin the title block under the toolbar and stretch a strip below it to
 * fill the gap. A bid from a logged-out user goes through the login screen and is placed when the
 * matching LoggedInEvent arrives.
 */
package be.syvirex.m.fragments.vip;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.PaintDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import be.syvirex.m.Logger;
import be.syvirex.m.R;
import be.syvirex.m.activities.ActivityInfo;
import be.syvirex.m.activities.BaseVipSwipeActivity;
import be.syvirex.m.activities.BidsActivity;
import be.syvirex.m.activities.LoginActivity;
import be.syvirex.m.activities.ShMapActivity;
import be.syvirex.m.activities.VipImageViewerActivity;
import be.syvirex.m.activities.userprofile.UserProfileActivity;
import be.syvirex.m.ads.BidPurchaseIntentionEvent;
import be.syvirex.m.ads.PurchaseIntentionEvent;
import be.syvirex.m.ads.SharePurchaseIntentionEvent;
import be.syvirex.m.ads.widget.AdSenseOnVipWidget;
import be.syvirex.m.ads.widget.DfpOnVipWidget;
import be.syvirex.m.api.model.Bid;
import be.syvirex.m.api.model.Seller;
import be.syvirex.m.controllers.BidsController;
import be.syvirex.m.controllers.LoginController;
import be.syvirex.m.controllers.TopUpAdController;
import be.syvirex.m.fragments.BidsFragment;
import be.syvirex.m.fragments.dialogs.GenericDialogFragment;
import be.syvirex.m.model.User;
import be.syvirex.m.picassoparts.ImageViewTarget;
import be.syvirex.m.search.SearchParams;
import be.syvirex.m.search.SearchResultsActivity;
import be.syvirex.m.util.DateTimeUtils;
import be.syvirex.m.util.FloatUtils;
import be.syvirex.m.util.Ticker;
import be.syvirex.m.util.UiUtils;
import be.syvirex.m.util.WebUtils;
import be.syvirex.m.util.platform.PlatformUtils;
import be.syvirex.m.widget.BuyItNowButton;
import be.syvirex.m.widget.ImageViewWithAspectRatio;
import be.syvirex.m.widget.ObservableScrollView;
import be.syvirex.m.widget.PlaceBidWidget;
import be.syvirex.m.widget.TabsWidget;

import com.squareup.picasso.Target;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import nl.brisabex.android.MpApplication;
import nl.brisabex.android.datamodel.Ad;
import nl.brisabex.android.datamodel.AdImage;
import nl.brisabex.android.datamodel.ImageInfo;
import nl.brisabex.android.datamodel.MpDataModel;
import nl.brisabex.android.utils.DateFormatter;
import nl.brisabex.android.utils.MpUiTextUtils;
import nl.brisabex.android.utils.images.CropWatermarkOnListthumbTransformation;
import nl.brisabex.android.utils.images.CropWatermarkTransformation;
import nl.brisabex.android.utils.images.GrayscaleTransformation;
import nl.brisabex.android.utils.images.ImageManager;
import nl.brisabex.android.utils.images.Transformations;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The fragment is the listener for its own scroll view, tabs, clicks, bid widget and the shared
 * Ticker. The hosting activity must implement AdHolder, which onAttach enforces.
 */
public class VipFragment extends Fragment 
							implements 
							ObservableScrollView.OnScrollListener, 
							TabsWidget.OnTabSelectedListener,
                            View.OnClickListener, 
                            PlaceBidWidget.PlaceBidCallbacks,
                            Ticker.TickListener {

	/**
	 * The same key is used in the fragment arguments and in the delete-confirmation dialog bundle,
	 * so a dialog result can be matched to the page that opened it.
	 */
	public static final String EXTRA_AD_INDEX = "ad_index";
	/**
	 * Instance-state key for tabIdBeforeRefresh, so a pending tab restore survives recreation.
	 */
	@SuppressWarnings("SpellCheckingInspection")
	private static final String EXTRA_TAB_ID_BEFORE_REFRESH = "tab_id_before_refresh";
	
	/**
	 * getFlipperChildPositionByTabId maps these ids to flipper children: details 0, contact 1,
	 * bids 2.
	 */
	public static final int TAB_ID_DETAILS = 347;
	public static final int TAB_ID_CONTACT = 348;
	public static final int TAB_ID_BIDS = 349;
	public static final int MAX_NUMBER_OF_BIDS = 5;
	/**
	 * Adapter with no tabs, used before the ad is complete and in the waiting and error states.
	 * Its default of -2 is the same "no tab" value that tabIdBeforeRefresh uses.
	 */
	private static final TabsWidget.TabsAdapter EMPTY_TABS_ADAPTER = new TabsWidget.TabsAdapter() {
		@Override
		public List<TabsWidget.TabsAdapter.TabInfo> getTabs()  {
			return Collections.emptyList();
		}
		
		@Override
		public int getDefaultCheckedTab() {
			return -2;
		}
	};
	
	/**
	 * Set in onAttach and cleared in onDetach. While it is null, getAd returns Ad.nullAd() instead
	 * of failing.
	 */
	AdHolder adHolder;
	private ObservableScrollView scrollView;
	private ViewFlipper viewFlipper;
	private TabsWidget tabsView;
	private View titleBlockExtension;
	private View titleBlock;
	private View pictureBlock;
    private PlaceBidWidget placeBidWidget;
	private ViewGroup bidsContainer;
	private View timerBlock;
	private TextView timerView;

	/**
	 * Kept in a field so the image target stays reachable while the big picture loads.
	 */
	private Target pictureTarget;

	private PlatformUtils platformUtils = MpApplication.getPlatformUtils();
    protected VipViewsHelper viewsHelper;
	/**
	 * True while the pager is settling. updateUi then only records the request in
	 * updateRequestedWhileUiWasFrozen, and the next PageScrollChangedEvent replays it.
	 */
	private boolean uiIsFrozen = false;
    private boolean updateRequestedWhileUiWasFrozen = false;
	private int maxNumberOfAttributes;
	private int maxNumberOfLinesForDescription;
	/**
	 * Tab id to check again after the tabs adapter is replaced; -2 means none. It is set by the
	 * refresh menu item or restored from saved state, and putUiToContentState consumes it and
	 * resets it to -2.
	 */
	private int tabIdBeforeRefresh = -2;
	private MpDataModel dataModel;
	
	/**
	 * Only the ad index goes into the arguments. The ad itself is always looked up through
	 * AdHolder.getAd.
	 */
	public static Fragment instance (final int adIndex) {
        final VipFragment vipFragment = new VipFragment();
		final Bundle bundle = new Bundle();
		bundle.putInt(EXTRA_AD_INDEX, adIndex);
		vipFragment.setArguments(bundle);
		return vipFragment;
	}
	
	@Override
	public void onCreate (final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Runs first, so a fragment without a valid index fails here and not later in getAdIndex.
		validateArguments();

		if (savedInstanceState != null) {
			tabIdBeforeRefresh = savedInstanceState.getInt(EXTRA_TAB_ID_BEFORE_REFRESH, -2);
		}

		this.maxNumberOfAttributes = getResources().getInteger(R.integer.vip_max_number_of_attributes);
		this.maxNumberOfLinesForDescription = getResources().getInteger(R.integer.vip_max_number_lines_for_description);
		this.dataModel = MpDataModel.getInstance();
		setHasOptionsMenu(true);
        this.viewsHelper = new VipViewsHelper(this);

		// Registration starts every onEvent handler below. Some of them can run before a view
		// exists, which is why several check getView().
		MpApplication.getEventBus().register(this);
	}
	
	@SuppressLint("WrongViewCast")
	@Override
	public View onCreateView (
			final LayoutInflater inflater, 
			final ViewGroup container, 
			final Bundle savedInstanceState) {
		// The view fields are all looked up from the inflated layout before any of them is used by
		// updateUi or the listeners.
		final View rootView = inflater.inflate(R.layout.fragment_vip, container, false);

		this.scrollView = (ObservableScrollView) rootView.findViewById(R.id.scroll_view);
		this.pictureBlock = rootView.findViewById(R.id.picture_block);
		this.titleBlock = rootView.findViewById(R.id.title_block);
		this.titleBlockExtension = rootView.findViewById(R.id.title_block_extension);
		this.tabsView = (TabsWidget) rootView.findViewById(R.id.tabs);
		this.viewFlipper = (ViewFlipper) rootView.findViewById(R.id.view_flipper);
        this.placeBidWidget = (PlaceBidWidget) rootView.findViewById(R.id.place_bid_widget);
        this.bidsContainer = (ViewGroup) rootView.findViewById(R.id.bids_container);
		this.timerBlock = rootView.findViewById(R.id.timer_block);
		this.timerView = (TextView) rootView.findViewById(R.id.timer);
        
        final Ad ad = getAd();
        // Without a usable ad the crash is logged, the home screen is opened and no view is
        // returned.
        if (!isAdValid(ad)) {
        	// This should never happen.
            MpApplication.getCrashlytics().logException(new IllegalStateException("VIP is opened without ad."));
        	MpApplication.showHomeScreen();
            return null;
        }
        
        final String adId = ad.getAdId();
    	// Each tag embeds the ad id, so views of different pages that share the same layout ids
    	// get distinct tags.
    	this.titleBlock.setTag("title-block-" + adId);
    	this.bidsContainer.setTag("bids-container-" + adId);
    	this.placeBidWidget.setTag("place-bid-widget-" + adId);
    	this.viewFlipper.setTag("view-flipper-" + adId);
    	this.tabsView.setTag("tabs-widget-" + adId);
    	rootView.findViewById(R.id.user_main_info_block).setTag("user-info-block-" + adId);
    	rootView.findViewById(R.id.tab_bids).setTag("tab-bids-" + adId);
    	rootView.findViewById(R.id.vipSellerInfoSection).setTag("tab-contact-" + adId);
    	rootView.setTag("root-" + adId);
        // The tabs stay empty until the ad is COMPLETE; putUiToContentState installs the real
        // adapter.
        this.tabsView.setTabsAdapter(EMPTY_TABS_ADAPTER);
        this.placeBidWidget.setCallbacks(this);
        this.titleBlock.setOnClickListener(this);
        UiUtils.setOnClickListener(rootView.findViewById(R.id.content), this);
        this.scrollView.addOnScrollChangedListener(this);
        this.tabsView.setOnTabSelectedListener(this);

		updateUi(rootView);
		return rootView;
	}

    /**
     * An ad whose id is "-1" is treated the same as a null ad.
     */
    protected boolean isAdValid(@Nullable final Ad ad) {
        return ad != null && !ad.getAdId().equals("-1");
    }
    
    /**
     * True only for isTelevie ads whose auction end time is still in the future. Only then does
     * the content state register with the Ticker.
     */
    private boolean auctionIsActive() {
    	return getAd().isTelevie() && DateTimeUtils.timeIsInFuture(getAd().getAuctionEndTime());
    }
    
	/**
	 * Called each second by the Ticker after putUiToContentState registers this fragment, and
	 * redraws the countdown.
	 */
	@Override
	public void onSecondsTick() {
		updateTimerView(getView());
	}

	/**
	 * When the ticker stops, the bids tab is rebuilt with fresh popup callbacks. Once the auction
	 * has ended, BidPopupMenuCallbacks.isDeletable returns false for isTelevie ads.
	 */
	@Override
	public void onTimerOff() {
		final BidsFragment.BaseBidPopupMenuCallbacks popupMenuCallbacks =
				new BidPopupMenuCallbacks(getActivity(), getAd().getUser().getUid());
		viewsHelper.bidsTab().updateUi(getView(), popupMenuCallbacks);
	}

    public void onEvent (final BaseVipSwipeActivity.PageScrollChangedEvent event) {
		// Updates are held back only while the pager is settling. The first state event after a
		// held-back request runs updateUi with the current view.
		this.uiIsFrozen = (event.state == ViewPager.SCROLL_STATE_SETTLING);
		if (this.updateRequestedWhileUiWasFrozen) {
			updateUi(getView());
            this.updateRequestedWhileUiWasFrozen = false;
        }
    }
    
    public void onEvent (final BaseVipSwipeActivity.PageSelectedEvent event) {
		// Every page receives this event, and only the newly selected page loads its banners.
		// Pages already on screen get theirs from putUiToContentState.
		if (event.page == getAdIndex()) {
			setBanners(getView());
		}
    }
    
	/**
	 * Dispatches on the ad state. For example, INCOMPLETE shows the waiting layout and asks the
	 * holder for details, and an AdInvalidatedEvent for this ad later calls this method again. A
	 * null root, such as after the view is destroyed, does nothing.
	 */
	protected void updateUi(@Nullable final View rootView) {
		if (this.uiIsFrozen) {
			this.updateRequestedWhileUiWasFrozen = true;
		} else if (rootView != null) {
			final Ad ad = getAd();
			if (!isAdValid(ad)) {
				MpApplication.showHomeScreen();
				return;
            }

			switch(ad.getState()) {
				case INCOMPLETE_ID_ONLY:
				case INCOMPLETE:
					putUiToWaitingState(rootView);
					this.adHolder.getAdDetails(this);
					break;
				// SYNCING waits without requesting the details again.
				case SYNCING:
					putUiToWaitingState(rootView);
					break;
				case COMPLETE:
					putUiToContentState(rootView);
					break;
				case ERROR: {
					// The generic message is the fallback. If the ad's message id is not a string
					// resource, the NotFoundException is caught, reported to analytics and the
					// generic text is shown.
					String errorMessage = getString(R.string.unknownError);
					try {
						errorMessage = getString(ad.getUserFriendlyErrorMessage());
					} catch (final Resources.NotFoundException e) {
						MpApplication.getGaTracker().sendEvent("exception",
								"missing_error_message_on_vip", null, null);
					}
					putUiToErrorState(rootView, errorMessage);
					break;
				}
				case AWAITING_PAYMENT:
					putUiToAwaitingPaymentState(rootView);
					break;
				default:
					// An unhandled state is logged and leaves the current layout unchanged.
					Logger.e("TWH", "Unknown Ad state: " + ad.getState(), null);
			}
		}
	}

	/**
	 * Order matters here. Visibility and pictures come first, then the timer and ticker, then the
	 * tabs adapter swap with the tab restore, then field filling, banners, seller info, bids,
	 * listeners and finally the scroll to the title.
	 */
	protected void putUiToContentState(final View rootView) {
		UiUtils.setVisibility(rootView.findViewById(R.id.waiting_view), View.GONE);
		UiUtils.setVisibility(rootView.findViewById(R.id.content), View.VISIBLE);
		UiUtils.setVisibility(rootView.findViewById(R.id.error_view), View.GONE);
		setPictures(rootView);
		updateTimerView(rootView);
		if (auctionIsActive()) {
			Ticker.instance().registerListener(this, getAd().getAuctionEndTime().getTime());
		}
		UiUtils.setVisibility(this.tabsView, View.VISIBLE);
		// A repaint of the content (one per list that holds the ad) keeps the checked tab.
		if (this.tabIdBeforeRefresh == -2) {
			// Example: with no saved id, the tab checked under the old adapter (say contact, 348)
			// is captured, checked again after the swap, and the sentinel is reset to -2.
			this.tabIdBeforeRefresh = this.tabsView.getCheckedTabId();
		}
		// The bids tab appears only when adHasBids is true, that is, when bids are allowed or the
		// ad isTelevie.
		this.tabsView.setTabsAdapter(adHasBids() ? new TabsWithBidsAdapter() : new TabsWithoutBidsAdapter());
		if (this.tabIdBeforeRefresh != -2) {
			this.tabsView.checkTab(this.tabIdBeforeRefresh);
			this.tabIdBeforeRefresh = -2;
		}

		viewsHelper.setTitle(rootView);
		viewsHelper.setPrice(rootView);
		viewsHelper.setBuyItNowButton(rootView);
        viewsHelper.setDescription(rootView);
		viewsHelper.setAttributes(rootView, this.maxNumberOfAttributes);
		viewsHelper.setWebsiteOnDetailsTab(rootView);
        viewsHelper.setAdNumber(rootView);
        viewsHelper.setViewedSince(rootView);

		// Banners load here only if the holder reports this page as on screen. Other pages load
		// them on PageSelectedEvent.
		if (adHolder.isAdOnScreen(this)) {
			setBanners(rootView);
		}
		
		viewsHelper.setUserName(rootView);
        viewsHelper.setUserPicture(rootView);
        viewsHelper.setPhoneNumber(rootView);
        viewsHelper.setActiveSince(rootView);
        viewsHelper.setRating(rootView);
        viewsHelper.setLocation(rootView);
        viewsHelper.setSellersOtherItems(rootView);
        viewsHelper.setWebsiteOnProfileTab(rootView);
        viewsHelper.setMap(rootView);

		if (adHasBids()) {
			// The owner of the ad cannot bid on it, so the bid widget is hidden for them.
			placeBidWidget.setVisibility(isLoggedInUserOwnerOfAd() ? View.GONE : View.VISIBLE);
            placeBidWidget.invalidate();
			final BidsFragment.BaseBidPopupMenuCallbacks popupMenuCallbacks =
					new BidPopupMenuCallbacks(getActivity(), getAd().getUser().getUid());
			viewsHelper.bidsTab().updateUi(rootView, popupMenuCallbacks);
		}
		// Listeners are set again on each content repaint, because several target views exist only
		// in the content layout.
		setListeners(rootView);
		if (isToScrollToTitleAfterRefresh()) {
			// Asking the scroll view to focus this view scrolls it into view. Subclasses can turn
			// this off through isToScrollToTitleAfterRefresh.
			final View viewAtTopOfScreen = rootView.findViewById(R.id.action_bar_protection);
			if (viewAtTopOfScreen != null) {
				this.scrollView.requestChildFocus(viewAtTopOfScreen, viewAtTopOfScreen);
			}
		}
	}

	/**
	 * Each banner is either shown or removed, depending on whether it is enabled for this ad.
	 */
	protected void setBanners(View rootView) {
		setDfpBanner(rootView);
		setAdSenseBanner(rootView);
	}

	private void setDfpBanner(View rootView) {
		if (DfpOnVipWidget.isDfpOnVipEnabled(getAd())) {
			viewsHelper.setDfpBanner(rootView);
		} else {
			viewsHelper.hideDfpBanner(rootView);
		}
	}

	private void setAdSenseBanner(View rootView) {
		if (AdSenseOnVipWidget.isAdSenseOnVipEnabled(getAd())) {
			viewsHelper.setAdSenseBanner(rootView);
		} else {
			viewsHelper.removeAdSense(rootView);
		}
	}

    @Override
	public void onPause() {
		// The DFP banner is paused before super.onPause and resumed after super.onResume, so it is
		// inactive while the fragment is not resumed.
		viewsHelper.pauseDfpBanner();
		super.onPause();
	}

    @Override
	public void onResume() {
		super.onResume();
		viewsHelper.resumeDfpBanner();
	}

	/**
	 * A null root means there is no view and nothing is drawn. For isTelevie ads the countdown
	 * text runs from the current time to the auction end; all other ads hide the timer block.
	 */
	private void updateTimerView (final View rootView) {
		if (rootView != null) {
			final Ad ad = getAd();
			if (ad.isTelevie()) {
				UiUtils.setVisibility(this.timerBlock, View.VISIBLE);
        		UiUtils.setText(this.timerView, DateFormatter.getAuctionEndCountDownTime(
        				MpApplication.currentTimeMillis(), ad.getAuctionEndTime().getTime()));
        	} else {
        		UiUtils.setVisibility(this.timerBlock, View.GONE);
        	}
		}
	}
	
	@Override
	public void onPrepareOptionsMenu (final Menu menu) {
		super.onPrepareOptionsMenu(menu);
		final boolean adFieldsVisibility = isLoggedInUserOwnerOfAd() && !getAd().isIcasAd();
		final boolean completeAd = getAd().getState() == Ad.State.COMPLETE;

		final MenuItem deleteItem = menu.findItem(R.id.delete);
		if (deleteItem != null) {
			deleteItem.setVisible(adFieldsVisibility && completeAd);
		}
		
		final MenuItem editItem = menu.findItem(R.id.edit);
		if (editItem != null) {
			editItem.setVisible(adFieldsVisibility && completeAd);
		}

		final MenuItem favoriteMenuItem = menu.findItem(R.id.favorite);
		if (favoriteMenuItem != null) {
			// The icon shows whether the ad is currently favorited, and it is refreshed when an
			// AdInvalidatedEvent calls supportInvalidateOptionsMenu.
			favoriteMenuItem.setIcon(getAd().isFavorited()
					? R.drawable.ic_action_favorite_checked
					: R.drawable.ic_action_favorite_normal
			);
			favoriteMenuItem.setVisible(completeAd && !getAd().isIcasAd());
		}

		final MenuItem topUpAdItem = menu.findItem(R.id.top_up);
		if (topUpAdItem != null) {
			topUpAdItem.setVisible(adFieldsVisibility && TopUpAdController.isTopUpEnabled() && completeAd);
		}

		final MenuItem shareItem = menu.findItem(R.id.share);
		if (shareItem != null) {
			shareItem.setVisible(completeAd);
		}

		final MenuItem refreshItem = menu.findItem(R.id.refresh);
		if (refreshItem != null) {
			refreshItem.setVisible(completeAd);
		}
	}
	
	@Override
	public boolean onOptionsItemSelected (final MenuItem item) {
		boolean handled = true;
		
		switch (item.getItemId()) {
		case R.id.edit: adHolder.editAd(this); break;
		case R.id.share: shareAd(); break;
		case R.id.refresh:
            // The checked tab is stored before the ad is invalidated, so the content repaint that
            // follows puts the user back on the same tab.
            this.tabIdBeforeRefresh = this.tabsView.getCheckedTabId();
            adHolder.invalidateAd(this);
			break;
		case R.id.delete: showDeleteAdConfirmationDialog(); break;
		// Toggles the favorite state based on the current flag.
		case R.id.favorite: if (getAd().isFavorited()) {
							adHolder.unfavoriteAd(this);
						} else {
							adHolder.favoriteAd(this);
						}
						break;
		case R.id.top_up: adHolder.startTopUpFlow(this);
			MpApplication.getGaTracker().sendEvent("top_up_ad", "menu_item_clicked", null, null);
			break;
		// Unknown items are passed to the base class, and its answer is returned.
		default: handled = super.onOptionsItemSelected(item);
		}
		
		return handled;
	}
	
	/**
	 * Every registered page receives this event. The tag and the ad index together ensure that
	 * only the page that opened this dialog deletes its ad.
	 */
	public void onEvent (final GenericDialogFragment.PositiveClickEvent event) {
		final String tag = event.getBundle().getString("tag");
		
		if ("delete_ad_on_vip".equals(tag)) {
			final int adIndex = event.getBundle().getInt(EXTRA_AD_INDEX);
			if (adIndex == getAdIndex()) {
				MpApplication.getGaTracker().sendEvent("ads", "DeleteAdSuccess", String.valueOf(getAd().getAdId()), null);
				adHolder.deleteAd(this);
			}
		}
	}
	
	@Override
	public void onCreateContextMenu (final ContextMenu menu, final View v, final ContextMenu.ContextMenuInfo menuInfo) {
		Object tagObject = v.getTag();
		// Only views tagged with an Integer, a position in the bids list, get a menu. The String
		// tags set in onCreateView do not match.
		if (tagObject instanceof Integer) {
			final int positionInList = (Integer) tagObject;
			final BidsFragment.BaseBidPopupMenuCallbacks popupMenuCallbacks =
					new BidPopupMenuCallbacks(getActivity(), getAd().getUser().getUid());
			popupMenuCallbacks.createPopupMenu(menu, positionInList);
		}
	}
	
	@Override
	public boolean onContextItemSelected (final MenuItem item) {
		// Every live page is asked; the window reuses one menu, so only the shown page may act.
		if (!getUserVisibleHint()) {
			return false;
		}
		// Fresh callbacks are built on each call, so they read the current ad and its bids
		// controller.
		final BidsFragment.BaseBidPopupMenuCallbacks popupMenuCallbacks =
				new BidPopupMenuCallbacks(getActivity(), getAd().getUser().getUid());
		return popupMenuCallbacks.onPopupMenuItemSelected(item);
	}
	
	private boolean isLoggedInUserOwnerOfAd() {
		// A null seller means there is no owner, so this returns false. Otherwise the seller uid
		// is compared with the logged-in user id.
		final Seller adUser = getAd().getUser();
		return adUser != null && adUser.getUid() == MpApplication.getInstance().getLoggedInUserId();
	}
	
	public void onEvent (final BidsController.BidsInvalidatedEvent event) {
		// Only this ad's bids are redrawn, and only while the fragment has a view.
		if (getAd().getAdId().equals(event.adId) && getView() != null) {
			final BidsFragment.BaseBidPopupMenuCallbacks popupMenuCallbacks =
					new BidPopupMenuCallbacks(getActivity(), getAd().getUser().getUid());
			viewsHelper.bidsTab().updateUi(getView(), popupMenuCallbacks);
		}
	}

	/**
	 * Shows the spinner, empties the tabs and fills title, price and picture from whatever partial
	 * data the ad already has.
	 */
	protected void putUiToWaitingState(final View rootView) {
		UiUtils.setVisibility(rootView.findViewById(R.id.waiting_view), View.VISIBLE);
		UiUtils.setVisibility(rootView.findViewById(R.id.content), View.GONE);
		UiUtils.setVisibility(rootView.findViewById(R.id.error_view), View.GONE);
		this.tabsView.setTabsAdapter(EMPTY_TABS_ADAPTER);
		fillUiWithIncompleteAd(rootView);
	}

	/**
	 * Shows the error layout with the waiting-for-payment text, then fills the same partial
	 * fields. This ad state also loads the full pictures.
	 */
	private void putUiToAwaitingPaymentState(final View rootView) {
		putUiToErrorState(rootView, getString(R.string.waiting_for_payment));
		fillUiWithIncompleteAd(rootView);
	}

	/**
	 * The waiting and content views are hidden and the tabs emptied before the message is shown.
	 */
	protected void putUiToErrorState(final View rootView, final String errorMessage) {
		UiUtils.setVisibility(rootView.findViewById(R.id.waiting_view), View.GONE);
		UiUtils.setVisibility(rootView.findViewById(R.id.content), View.GONE);
		this.tabsView.setTabsAdapter(EMPTY_TABS_ADAPTER);
		UiUtils.setText(rootView.findViewById(R.id.error_text), errorMessage);
		UiUtils.setVisibility(rootView.findViewById(R.id.error_view), View.VISIBLE);
	}
	
	private void fillUiWithIncompleteAd(final View rootView) {
		final Ad ad = getAd();
		viewsHelper.setTitle(rootView);
		viewsHelper.setPrice(rootView);
		viewsHelper.setBuyItNowButton(rootView);

		// Only AWAITING_PAYMENT loads the full pictures; other incomplete states show a thumbnail
		// placeholder.
		if (ad.getState() == Ad.State.AWAITING_PAYMENT) {
			setPictures(rootView);
		} else {
			setPicturePlaceholder(rootView);
		}
	}
	
	/**
	 * A missing picture view does nothing. Ads without pictures get the brand-colored bar instead.
	 */
	protected void setPicturePlaceholder (final View rootView) {
		final ImageViewWithAspectRatio pictureView = (ImageViewWithAspectRatio) rootView.findViewById(R.id.picture);

		if (pictureView != null) {
			if (!adHasPictures()) {
				setupPictureForAdWithoutPictures(rootView);
				return;
			}

			// Non-null here, because adHasPictures has just checked getFirstImage.
			@NotNull final Ad.FirstImage firstImage = getAd().getFirstImage();
			final ImageManager imageManager = MpApplication.getInstance().getImageManager();
			final ImageInfo lowResolutionPicture = firstImage.listthumb;
			
			// Without a thumbnail, a grey 4:3 placeholder is shown.
			if (lowResolutionPicture == null) {
				final Drawable drawable = newEmptyPlaceholder(4, 3);
				pictureView.setAspectRatio(4f / 3f);
				pictureView.setImageDrawable(drawable);
				return;
			}

			// Use the size of the hi-res picture if present, otherwise the size of the thumbnail
            int width = lowResolutionPicture.width;
            int height = lowResolutionPicture.height;
            final ImageInfo hiResolutionPicture = firstImage.normal;
			if (hiResolutionPicture != null) {
                width = hiResolutionPicture.width;
                height = hiResolutionPicture.height;
			}

			// Adding 0f forces float division. For example, 800 by 600 gives 1.333; integer
			// division would give 1.
			pictureView.setAspectRatio((width + 0f) / height); 
			final Drawable placeholder = newEmptyPlaceholder(width, height);
			
			// The thumbnail is drawn through a watermark crop sized to the height and a grayscale
			// filter, over a grey placeholder with the final size, so the view keeps its size
			// while loading.
			final Transformations transformation = new Transformations(
					new CropWatermarkOnListthumbTransformation(height),
					new GrayscaleTransformation());
			
			imageManager.load(lowResolutionPicture.url)
					.transform(transformation)
					.placeholder(placeholder)
					.into(pictureView);

			// Hide the picture count, it's only for the complete ad, not for the incomplete ones
			UiUtils.setVisibility(rootView.findViewById(R.id.photo_count), View.GONE);
		}
	}
	
	/**
	 * Uses the normal-size version of the first image. An empty or null list leaves the picture
	 * untouched, even when adHasPictures is true.
	 */
	protected void setPictures (final View rootView) {
		final ImageViewWithAspectRatio pictureView = (ImageViewWithAspectRatio) rootView.findViewById(R.id.picture);
		if (pictureView != null) {
			if (!adHasPictures()) {
				setupPictureForAdWithoutPictures(rootView);
				return;
			}

			final List<AdImage> images = getAd().getImages();
			if (images != null && !images.isEmpty()) {
				final ImageInfo picture = images.get(0).normal;
				final float aspectRatio = picture.getAspectRatio();
				// A ratio of about zero means the size is unknown, so the view keeps its current
				// ratio.
				if (!FloatUtils.areEquals(aspectRatio, 0.0f)) {
					pictureView.setAspectRatio(aspectRatio);
				}
				
				final ImageManager imageManager = MpApplication.getInstance().getImageManager();
				pictureTarget = getImageViewTarget(pictureView);
				
				// Only errors thrown while building the request are caught and logged; load
				// failures go to the target's callback.
				try {
					imageManager.load(picture.url)
							.transform(new CropWatermarkTransformation(picture.url))
							.into(pictureTarget);
				} catch (final Exception ex) {
					Logger.e("TWH", "Unable to get big image " + picture.url, ex);
				}
				
				// For example, 3 images fill the count into vipPhotoCountFormat, while a single
				// image uses the one-photo text.
				final String msg = (images.size() > 1) ? String.format(getActivity().getString(R.string.vipPhotoCountFormat), images.size())
						: getActivity().getString(R.string.vipPhotoCount1Photo);
				UiUtils.setText(rootView.findViewById(R.id.photo_count), msg);
				UiUtils.setVisibility(rootView.findViewById(R.id.photo_count), View.VISIBLE);
				movePhotoCountViewIfNeeded(rootView);
				// With a real picture, the strip under the title is reset to its normal height.
				unfillGap();
			}
		}
	}

	/**
	 * isTelevie ads put the count at the bottom left, other ads at the bottom right. This applies
	 * only when the count sits in a FrameLayout.
	 */
	private void movePhotoCountViewIfNeeded(final View rootView) {
		final View photoCount = rootView.findViewById(R.id.photo_count);
		if (photoCount != null) {
			final ViewGroup.LayoutParams layoutParams = photoCount.getLayoutParams();
			if (layoutParams instanceof FrameLayout.LayoutParams) {
				final int gravity = getAd().isTelevie() ? (Gravity.BOTTOM | Gravity.LEFT)
				                                        : (Gravity.BOTTOM | Gravity.RIGHT);
				((FrameLayout.LayoutParams) layoutParams).gravity = gravity;
				photoCount.invalidate();
			}
		}
	}

	/**
	 * Overridable. The default target cancels pending requests on the image view once a load
	 * succeeds.
	 */
	@SuppressWarnings("WeakerAccess")
	protected Target getImageViewTarget(final ImageView imageView) {
		return new ImageViewTarget(imageView, new CancelRequestsOnSuccessCallback(imageView));
	}
	
	/**
	 * Hides the photo count and the action-bar protection, then sizes the view to a brand-colored
	 * bar. For example, a width of 1080 and a height of 168 give a ratio of about 6.43.
	 */
	protected void setupPictureForAdWithoutPictures(final View rootView) {
		final ImageViewWithAspectRatio pictureView = (ImageViewWithAspectRatio) rootView.findViewById(R.id.picture);
		if (pictureView != null) {
			UiUtils.setVisibility(rootView.findViewById(R.id.photo_count), View.GONE);
			UiUtils.setVisibility(rootView.findViewById(R.id.action_bar_protection), View.GONE);
			final Drawable picture = newPictureForAdsWithoutPictures();
			// Adding 0f forces float division of the intrinsic width by the intrinsic height.
			final float aspectRatio = (picture.getIntrinsicWidth() + 0f) / picture.getIntrinsicHeight();
			pictureView.setAspectRatio(aspectRatio);
			pictureView.setImageDrawable(picture);
			fillGapImmediately(rootView);
		}
	}
	
	private Drawable newPictureForAdsWithoutPictures () {
		// The bar is one toolbar height tall and as wide as the screen in pixels, so its ratio
		// matches that strip.
		final PaintDrawable picture = new PaintDrawable(getResources().getColor(R.color.syvirex_brand));
		final int defaultToolbarHeight = Math.round(getResources().getDimension(R.dimen.actionBarHeight) );
		picture.setIntrinsicHeight(Math.round(defaultToolbarHeight));
		picture.setIntrinsicWidth(getResources().getDisplayMetrics().widthPixels);
		return picture;
	}

	/**
	 * Marks the gap as filled right away; the scaling itself is posted to the view.
	 */
	private void fillGapImmediately (final View rootView) {
		// Returns early once the gap is filled, so repeated repaints post only one scaling. A null
		// root does nothing.
		if (this.gapFilled || rootView == null) {
			return;
		}

		// The scaling is posted so it runs after layout, when titleBlockExtension has a measured
		// height. The getActivity check skips it if the fragment has been detached by then.
		rootView.post(new Runnable() {
			@Override
			public void run () {
				if (getActivity() != null) {
					final int defaultToolbarHeight = Math.round(getResources().getDimension(R.dimen.actionBarHeight) );
					// A pivot at the bottom edge makes the strip grow upward when scaled.
					platformUtils.setPivotY(titleBlockExtension, titleBlockExtension.getHeight());
					platformUtils.setScaleY(titleBlockExtension, defaultToolbarHeight+1);	
				}
			}
		});

		// Set before the posted code runs, so a second call made in between does not post again.
		this.gapFilled = true;
	}
	
	@Override
	public void onClick (final View v) {
		// Clicks that arrive while detached are ignored.
		if (getActivity() == null) {
			return;
		}

		final Ad ad = getAd();
		Intent intent;

		// Ids that are not listed, such as the title block or the content view, fall through with
		// no action.
		switch (v.getId()) {
		case R.id.picture_block:
			intent = new Intent(getActivity(), VipImageViewerActivity.class);
			startSubVipActivity(intent, VipImageViewerActivity.REQUEST_CODE);
			break;
		case R.id.location_block:
		case R.id.map_container:
			// The map opens only when the ad has a place (0,0 means none, as in setMap) and Play
			// services are available.
			if ((ad.getLatitude() != 0d || ad.getLongitude() != 0d) && MpApplication.playServicesAvailable(getActivity(), true)) {
				intent = new Intent(getActivity(), ShMapActivity.class);
				startSubVipActivity(intent);
			}
			break;
		case R.id.other_items_block:
			// Started directly, not through startSubVipActivity, so neither vipAd nor the activity
			// extras are passed on.
			intent = new Intent(getActivity(), SearchResultsActivity.class);
			intent.putExtra("search_params", SearchParams.forUser(ad.getUser().getUid(), ad.getUser().getName()));
			getActivity().startActivity(intent);
			break;
		case R.id.website_on_profile_block:
			WebUtils.openInExternalBrowser(getActivity(), getAd().getIcasUrl());
			break;
		case R.id.user_main_info_block: {
				final Intent profile = UserProfileActivity.forSeller(getActivity(), getAd().getUser());
				startSubVipActivity(profile);
			}
			break;
		case R.id.phone_number_block:
			adHolder.callSeller(this);
			break;
		}
	}

    /**
     * The attempt is reported for every click. A logged-out user goes to login with the amount and
     * ad id; a logged-in user has the input cleared, the keyboard hidden and the bid sent through
     * the ad's bids controller.
     */
    @Override
    public void onPlaceBidClick(final int amountInCents) {
        MpApplication.getGaTracker().sendEvent("Bidding", "R2SBidAttempt", String.valueOf(getAd().getAdId()), null);
        final User loggedInUser = MpApplication.getInstance().getLoggedInUser();

        // The inline comment is already present; the bundle keys must match the ones read in the
        // LoggedInEvent handler.
        if (loggedInUser == null) { // User not logged in
			// Send the user to the login screen; the bid is placed
			// once the login succeeds (see the LoggedInEvent handler).
			final Bundle bundle = new Bundle();
			bundle.putString("reason_bid", "place_bid");
			bundle.putInt("bid_amount", amountInCents);
			bundle.putString("ad_id", getAd().getAdId());
			LoginActivity.start(getActivity(), bundle);
		} else {
            placeBidWidget.setBidAmountText(null);
			MpApplication.hideKeyboard(getActivity().getWindow());
			getAd().getBidsController().placeBid(loggedInUser, getAd().getAdId(), amountInCents);
			MpApplication.getAdjustTracker().trackBidSuccess(getAd());
			// isTelevie ads also get a long toast after the bid.
			if (getAd().isTelevie()) {
				Toast.makeText(getActivity(), R.string.televie_place_bid_message, Toast.LENGTH_LONG).show();
			}
		}
    }

    /**
     * Every page receives the login event. Only the page whose ad id matches replays the bid, and
     * a missing amount defaults to 0.
     */
    public void onEvent(final LoginController.LoggedInEvent event) {
		if ("place_bid".equals(event.getStringExtra("reason_bid"))
				&& getAd().getAdId().equals(event.getStringExtra("ad_id"))) {
			onPlaceBidClick(event.getIntExtra("bid_amount", 0));
        }
    }

    public void onShowAllBidsClick() {
        final Intent intent = BidsActivity.forAd(getActivity(), getAd());
        startSubVipActivity(intent);
    }
    
    /**
     * The shared text is the title, price and link on three lines. An empty link is logged to
     * Crashlytics and nothing is shared or tracked.
     */
    private void shareAd () {
		final Ad ad = this.getAd();

		final Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
		sharingIntent.setType("text/plain");

		final String appName = getString(R.string.appName);
		sharingIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, getString(R.string.shouldNotMissEmailText, appName));

		final String adUrl = getShareAdUrl(ad);
		if (MpUiTextUtils.isEmpty(adUrl)) {
			@SuppressWarnings("ThrowableInstanceNeverThrown")
			final IllegalStateException crash = new IllegalStateException("Cannot share ad: url is empty");
			MpApplication.getCrashlytics().logException(crash);
		} else {

			@SuppressWarnings("StringBufferReplaceableByString")
			final StringBuilder shareText = new StringBuilder();
			shareText.append(ad.getAdTitle());
			shareText.append("\n");
			shareText.append(ad.getPriceString());
			shareText.append("\n");
			shareText.append(adUrl);
			sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareText.toString());
			getActivity().startActivity(Intent.createChooser(sharingIntent, getActivity().getString(R.string.share_via)));

			// Send event for onsite targeting purchase intention
			MpApplication.getEventBus().post(new SharePurchaseIntentionEvent(ad.getAdId()));
			MpApplication.getAdjustTracker().trackShareAd(getAd());
		}
	}

	/**
	 * Uri.EMPTY becomes an empty string. Any other link gets four utm query parameters added, in
	 * order: source, medium, campaign and content.
	 */
	private String getShareAdUrl(Ad ad) {
		Uri link = ad.buildUniversalLink();
		return Uri.EMPTY.equals(link) ? "" : link
				.buildUpon()
				.appendQueryParameter("utm_source", "android_social")
				.appendQueryParameter("utm_medium", "social")
				.appendQueryParameter("utm_campaign", "socialbuttons")
				.appendQueryParameter("utm_content", "app_android")
				.build()
				.toString();
	}

	/**
	 * The tag and ad index put in the bundle come back in the PositiveClickEvent handler, which
	 * uses them to decide which page deletes.
	 */
	private void showDeleteAdConfirmationDialog() {
		final Ad ad = getAd();
		final Bundle extra = new Bundle();
		extra.putString("tag", "delete_ad_on_vip");
		extra.putInt(EXTRA_AD_INDEX, getAdIndex());
		final GenericDialogFragment dialog = GenericDialogFragment.newInstance(
			getString(R.string.delete_one_ad),
			getString(R.string.delete_one_ad_confirmation, ad.getAdTitle()),
			getString(R.string.delete),
			getString(R.string.cancel), 
			extra
		);
		dialog.show(getActivity().getSupportFragmentManager(), "delete_ad_confirmation_dialog");
	}

	public void startSubVipActivity(final Intent intent) {
		startSubVipActivity(intent, ActivityInfo.NO_REQUEST_CODE);
	}

	/**
	 * The ad is published through the shared data model's vipAd for the started activity, and the
	 * host activity's extras are copied onto the intent. The activity starts it, so any result
	 * goes to the activity, not to this fragment.
	 */
	public void startSubVipActivity(final Intent intent, final int requestCode) {
		dataModel.vipAd = getAd();
		Bundle b = getActivity().getIntent().getExtras();
		
		if (b != null) {
			intent.putExtras(b);
		}
		
		getActivity().startActivityForResult(intent, requestCode);
	}

	/**
	 * A flat grey drawable with the given intrinsic size, so the image view is sized before the
	 * real image arrives.
	 */
	private Drawable newEmptyPlaceholder (final int width, final int height) {
		final PaintDrawable p = new PaintDrawable(getResources().getColor(R.color.grey_extra_light));
		p.setIntrinsicWidth(width);
		p.setIntrinsicHeight(height);
		return p;
	}

	/**
	 * The clickable blocks route to onClick. The buy-it-now button is cast and used without a null
	 * check, so the content layout must contain it.
	 */
	protected void setListeners(final View rootView) {
		UiUtils.setOnClickListener(
				this.pictureBlock, 
				this);
		UiUtils.setOnClickListener(
				rootView.findViewById(R.id.other_items_block),
				this);
		UiUtils.setOnClickListener(
				rootView.findViewById(R.id.website_on_profile_block),
				this);
		UiUtils.setOnClickListener(
				rootView.findViewById(R.id.map_container),
				this);
		UiUtils.setOnClickListener(
				rootView.findViewById(R.id.location_block),
				this);
		UiUtils.setOnClickListener(
				rootView.findViewById(R.id.phone_number_block),
				this);
		UiUtils.setOnClickListener(
				rootView.findViewById(R.id.user_main_info_block),
				this);
		final BuyItNowButton buyItNowButton = (BuyItNowButton) rootView.findViewById(R.id.buy_it_now);
		buyItNowButton.setListener(this.buyItNowListener);
	}

	@Override
	public void onTabSelected(final TabsWidget tabs, @Nullable final TabsWidget.TabsAdapter.TabInfo tab) {
		// A null tab is ignored.
		if (tab != null) {
			switchContent(tab);
			// Scroll (up) the scroll view to paste the selector at the bottom of the image.
			// This has to be done after the content is really visible, so as to
			// avoid it going too high when the contents are not yet in a good position.
			if (getView() != null) {
				final View contentView = getView().findViewById(R.id.content);
				// Example: content at y 600 and a title block at y 450 with height 200 give a
				// difference of 50, so the view scrolls up by 49.
				final int heightOfContent = Math.round(platformUtils.getY(contentView));
				final int heightOfImageAndTitle = Math.round(platformUtils.getY(this.titleBlock)) + this.titleBlock.getHeight();
				final int difference = (heightOfImageAndTitle - heightOfContent);
				
				if (difference > 0) {
					this.scrollView.smoothScrollBy(0, -(difference -1));
				}
			}
		}
	}
	
	/**
	 * Shows the flipper child for the tab. The bids tab also reports a bid start and posts a
	 * purchase-intention event, and the contact tab reports a contact.
	 */
	private void switchContent (final TabsWidget.TabsAdapter.TabInfo tab) {
		this.viewFlipper.setDisplayedChild(getFlipperChildPositionByTabId(tab.getId()));
		if (tab.getId() == TAB_ID_BIDS) {
			MpApplication.getGaTracker().sendEvent("VIP", "R2SBidBegin", String.valueOf(getAd().getAdId()), null);

			// Send event for onsite targeting purchase intention
			MpApplication.getEventBus().post(new BidPurchaseIntentionEvent(getAd().getAdId()));
		}
		if (tab.getId() == TAB_ID_CONTACT) {
			MpApplication.getGaTracker().sendEvent("VIP", "Contact", String.valueOf(getAd().getAdId()), null);
		}
	}

	/**
	 * Ids that are not recognized fall back to child 0, the details page.
	 */
	public static int getFlipperChildPositionByTabId(final int tabId) {
		final int childId;
		switch (tabId) {
		case TAB_ID_BIDS:
			childId = 2;
			break;
		case TAB_ID_CONTACT:
			childId = 1;
			break;
		case TAB_ID_DETAILS:
		default:
			childId = 0;
		}

		return childId;
	}
	
	/**
	 * Called by the {@link ObservableScrollView.OnScrollListener} 
	 * interface when the scroll position on the screen changes.
	 */
	@Override
	public void onScrollChanged (final int l, final int t) {
		// The l and t arguments are ignored; the scroll view's own scroll offset is read instead.
		final int currentScrollY = this.scrollView.getScrollY();
		// The picture moves by half the scroll distance, so it scrolls at half speed.
		platformUtils.setTranslationY(pictureBlock, currentScrollY/2);
		final int defaultToolbarHeight = Math.round(getResources().getDimension(R.dimen.actionBarHeight) );
		final int titleBlockTopInSv = this.titleBlock.getTop();
		final float marginAboveTitleBlock = titleBlockTopInSv - currentScrollY;
		
		// Example: toolbar 168, title top 700, scroll 600. The margin is 100, which is less than
		// 168, so the title moves down by 68 and its visible top stays at 168, just below the
		// toolbar.
		final boolean scrolledBehindToolBar = marginAboveTitleBlock < defaultToolbarHeight;
		
		if (scrolledBehindToolBar) {
			platformUtils.setTranslationY(this.titleBlock, -marginAboveTitleBlock+defaultToolbarHeight);
			// The gap strip is animated only for ads with pictures; ads without pictures fill it
			// once through fillGapImmediately.
			if (adHasPictures()) {
				fillGap(defaultToolbarHeight);
			}
		} else {
			platformUtils.setTranslationY(titleBlock, 0);

			if (adHasPictures()) {	
				unfillGap();
			}
		}
	}

	/**
	 * Animates the strip back to scale 1 only if it is currently filled, so a run of scroll events
	 * animates once.
	 */
	protected void unfillGap () {
		if (this.gapFilled) {
			platformUtils.animateSetScaleY(this.titleBlockExtension, 1f);
			this.gapFilled = false;
		}
	}

	/**
	 * Grows the strip from its bottom edge to the toolbar height plus one, once per transition,
	 * guarded by gapFilled.
	 */
	private void fillGap (final int defaultToolbarHeight) {
		if (!this.gapFilled) {
			platformUtils.setPivotY(titleBlockExtension, titleBlockExtension.getHeight());
			platformUtils.animateSetScaleY(this.titleBlockExtension, defaultToolbarHeight + 1);
			this.gapFilled = true;
		}
	}

    @Override
	public void onAttach (final Activity activity) {
    	super.onAttach(activity);
    	// Fails fast if the host activity does not implement AdHolder.
    	if (!(activity instanceof AdHolder)) {
    		throw new IllegalStateException("Activity " + activity.getClass().getName()
    				+ " must implement " + AdHolder.class.getName());
    	}
		this.adHolder = (AdHolder) activity;
	}

    @Override
    public void onSaveInstanceState(final Bundle outState) {
		super.onSaveInstanceState(outState);
		// Usually -2, unless a refresh is waiting to restore a tab.
		outState.putInt(EXTRA_TAB_ID_BEFORE_REFRESH, this.tabIdBeforeRefresh);
	}

    @Override
	public void onDetach () {
    	// After this, getAd returns Ad.nullAd().
    	this.adHolder = null;
		super.onDetach();
	}
    
    public void onEvent(final Ad.AdInvalidatedEvent event) {
    	if (getAd().getAdId().equals(event.getAdId())) {
            // A change to the favorite flag alone skips the full repaint, but the menu is still
            // rebuilt so the favorite icon updates.
            if (event.getPart() != Ad.Part.FLAG_FAVORITE) {
                updateUi(getView());
            }
			getActivity().supportInvalidateOptionsMenu();
    	}
    }

	protected void validateArguments () {
		// A missing bundle or key reads as -1 and is rejected, so an index of -1 is never
		// accepted.
		final int adIndex = (getArguments() != null) ? getArguments().getInt(EXTRA_AD_INDEX, -1) : -1;
		if (adIndex == -1) {
			throw new IllegalArgumentException("Ad index not found in arguments");
		}
	}

	/**
	 * Subclasses can override this to skip scrolling to the title after a content repaint.
	 */
	protected boolean isToScrollToTitleAfterRefresh() {
		return true;
	}

	public int getAdIndex () {
		// Returns -1 if the key is missing, although onCreate has already rejected that case.
		return getArguments().getInt(EXTRA_AD_INDEX, -1);
	}

	@NotNull
	public Ad getAd() {
		final Ad ad = adHolder == null ? Ad.nullAd() : adHolder.getAd(this);
		return ad == null ? Ad.nullAd() : ad;
	}

	@Override
	public int getMinBidInCents() {
		// Read by PlaceBidWidget through its callbacks.
		return getAd().getMinimumBid();
	}

	protected boolean adHasPictures() {
		// Only the first image decides whether the ad counts as having pictures.
		return getAd().getFirstImage() != null;
	}

	protected boolean adHasBids() {
		// Bids are shown when the ad allows bids or isTelevie.
		return getAd().isAllowBids() || getAd().isTelevie();
	}
	
	@Override
	public void onDestroyView() {
		// Paired with the ticker registration in putUiToContentState.
		Ticker.instance().unregisterListener(this);
		super.onDestroyView();
	}

	@Override
	public void onDestroy () {
		// Paired with the bus registration in onCreate.
		MpApplication.getEventBus().unregister(this);
		super.onDestroy();
	}
	
	/**
	 * Posted to the bus, so every registered page receives it. Only the page whose ad id matches
	 * checks the tab.
	 */
	public static void requestOpenTab(final int tabId, final String adId) {
		MpApplication.getEventBus().post(new OpenTabRequest(tabId, adId));
	}

	public void onEvent(final OpenTabRequest event) {
		if (getAd().getAdId().equals(event.adId)) {
			this.tabsView.checkTab(event.tabId);
			// Opening the bids tab also focuses the amount field and shows the keyboard.
			if (event.tabId == TAB_ID_BIDS) {
				final View bidAmount = this.placeBidWidget.findViewById(R.id.bid_amount);
				bidAmount.requestFocus();
				MpApplication.showKeyboard(bidAmount);
			}
		}
	}

	public void onEvent(final PurchaseIntentionEvent event) {
		// The DFP banner is reloaded with the event's key only for this ad's page.
		if (getAd().getAdId().equals(event.getAdId())) {
			viewsHelper.reloadDfpBannerAfterPurchaseIntention(getView(), event.getKey());
		}
	}

	/**
	 * The contract the host activity implements. Each call passes the fragment itself, so one
	 * holder can serve several pages.
	 */
	public interface AdHolder {
        Ad getAd(VipFragment vipFragment);

        void getAdDetails(VipFragment vipFragment);

        void deleteAd(VipFragment vipFragment);

        void favoriteAd(VipFragment vipFragment);

        void unfavoriteAd(VipFragment vipFragment);

        void editAd(VipFragment vipFragment);

        void startTopUpFlow(VipFragment vipFragment);

        void callSeller(VipFragment vipFragment);

        void invalidateAd(VipFragment vipFragment);

        void startBuyItNowFlow(VipFragment vipFragment, String adPaymentUrl);

		boolean isAdOnScreen(VipFragment vipFragment);
    }

	/**
	 * Installed on the buy-it-now button by setListeners. It starts the flow through the holder
	 * and shows errors as a short snackbar on the scroll view.
	 */
	BuyItNowButton.BuyItNowListener buyItNowListener = new BuyItNowButton.BuyItNowListener() {
		@Override
		public String getAdId() {
			return getAd().getAdId();
		}

		@Override
		public void onStartBuyItNowFlow(String buyItNowPaymentUrl) {
			adHolder.startBuyItNowFlow(VipFragment.this, buyItNowPaymentUrl);
		}

		@Override
		public void onError(final int userFriendlyErrorMessage) {
			MpApplication.getUiMessagesController().showSnackbar(scrollView, userFriendlyErrorMessage, Snackbar.LENGTH_SHORT);
		}
	};
	
	/**
	 * Whether titleBlockExtension is currently stretched. It is shared by fillGap,
	 * fillGapImmediately and unfillGap.
	 */
	boolean gapFilled = false;

	/**
	 * An {@link ImageViewTarget} needs a generic callback, we dont need anything but the
	 * success part: the other methods are left empty implementations.
	 *
	 */
	private static class CancelRequestsOnSuccessCallback implements ImageViewTarget.Callback {
		/**
		 * A weak reference, so the callback does not keep the image view alive.
		 */
		private WeakReference<ImageView> target;

		private CancelRequestsOnSuccessCallback(final ImageView imageView) {
			this.target = new WeakReference<>(imageView);
		}

		@Override
		public void onSuccess(Bitmap bitmap) {
		}

		@Override
		public void onSuccess() {
			// After a successful load, pending requests on the view are cancelled, if the view
			// still exists.
			final ImageView imageView = target.get();
			if (imageView != null) {
				MpApplication.getInstance().getImageManager().getPicasso().cancelRequest(imageView);
			}
		}

		@Override
		public void onError() { }

	}

	/**
	 * Bid positions index into the current ad's bids controller, looked up again on each call.
	 */
	private class BidPopupMenuCallbacks extends BidsFragment.BaseBidPopupMenuCallbacks {

		protected BidPopupMenuCallbacks(final Activity activity, final int adOwnerId) {
			// The base constructor takes the owner id first and the activity second.
			super(adOwnerId, activity);
		}

		@Override
		protected boolean isDeletable(final Bid bid) {
			final boolean deletable;
			// Once a isTelevie auction has ended, no bid can be deleted; otherwise the base rule
			// decides.
			if (getAd().isTelevie() && !DateTimeUtils.timeIsInFuture(getAd().getAuctionEndTime())) {
				deletable = false;
			} else {
				deletable = super.isDeletable(bid);
			}
			return deletable;
		}

		@Override
		public Bid getBidAtPosition(final int positionInList) {
			return getAd().getBidsController().getItem(positionInList);
		}

		@Override
		public void deleteBid(final int bidPositionInList) {
			getAd().getBidsController().deleteBid(bidPositionInList);
		}
	}

	/**
	 * Details and contact tabs, with details checked by default.
	 */
	private class TabsWithoutBidsAdapter implements TabsWidget.TabsAdapter {
		@Override
		public List<TabInfo> getTabs() {
			final List<TabInfo> tabs = new ArrayList<>();
			tabs.add(new TabInfo(TAB_ID_DETAILS, getString(R.string.tab_details)));
			tabs.add(new TabInfo(TAB_ID_CONTACT, getString(R.string.tab_contact)));
			return tabs;
		}

		@Override
		public int getDefaultCheckedTab() {
			return TAB_ID_DETAILS;
		}
	}

	private class TabsWithBidsAdapter extends TabsWithoutBidsAdapter {
		@Override
		public List<TabInfo> getTabs() {
			// Appends bids as the third tab, matching flipper child 2.
			final List<TabInfo> tabs = super.getTabs();
			tabs.add(new TabInfo(TAB_ID_BIDS, getString(R.string.tab_bids)));
			return tabs;
		}
	}

	/**
	 * Bus payload for requestOpenTab. The ad id lets each page decide whether the request is meant
	 * for it.
	 */
	private static class OpenTabRequest {
		final int tabId;
		final String adId;
		OpenTabRequest(final int tabId, final String adId) {
			this.tabId = tabId;
			this.adId = adId;
		}

	}
}
