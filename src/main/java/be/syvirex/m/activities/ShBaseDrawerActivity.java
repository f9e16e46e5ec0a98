/*
 * Drawer-based screen base: setContentView wraps a subclass layout in a frame with a left
 * main-menu drawer and a toolbar used as the action bar, plus an optional right-side log drawer. A
 * main menu selection sends an analytics event, then routes to its target activity, going through
 * login first for items that need a user. Each launch goes through SpringboardActivity, with the
 * target intent and a per-install launch token as extras. While the menu is open, the launch or
 * dialog waits in DrawerListener until the drawer has closed, and an event-bus listener resumes a
 * launch that was held back for login.
 */
package be.syvirex.m.activities;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import be.syvirex.m.Logger;
import be.syvirex.m.R;
import be.syvirex.m.controllers.LoginController;
import be.syvirex.m.fragments.MainMenuFragment;
import be.syvirex.m.fragments.dialogs.LogoutDialogFragment;
import be.syvirex.m.fragments.mainmenu.MainMenuItem;
import be.syvirex.m.model.User;
import be.syvirex.m.ulinks.ReferrerUtils;
import be.syvirex.m.util.platform.PlatformUtils;
import be.syvirex.m.widget.LogWidget;

import java.util.UUID;

import nl.brisabex.android.MpApplication;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Subclasses must call setContentView before onPostCreate, because drawerListener is created there
 * and is used without a null check in onPostCreate and onConfigurationChanged.
 */
public abstract class ShBaseDrawerActivity
		extends ShBaseActivity
		implements MainMenuFragment.MainMenuHost {

	/**
	 * Extra keys put on the springboard intent in startActivity; the token key also names the
	 * settings entry that stores the token.
	 */
	public static final String EXTRA_INTENT_ACTIVITY_TO_LAUNCH = "activity_to_launch";
	protected static final String EXTRA_REQUEST_CODE_OF_ACTIVITY_TO_LAUNCH = "request_code_of_activity_to_launch";
	public static final String EXTRA_ACTIVITY_INFO_TO_LAUNCH = "activity_info_to_launch";
	public static final String EXTRA_LAUNCH_TOKEN = "launch_token";

	/**
	 * Registered in onCreate and unregistered in onDestroy.
	 */
	@NotNull private Object eventListener = new EventListener();
	/**
	 * These views and the listener are assigned in setContentView and stay null until it runs,
	 * which is why isMainMenuOpen, closeMainMenu and onStop check for null.
	 */
	protected ViewGroup contentView;
	protected DrawerLayout drawerLayout;
	protected Toolbar toolbar;
	protected DrawerListener drawerListener;
	
	protected PlatformUtils platformUtils = MpApplication.getPlatformUtils();

	/**
	 * Created only when the "verbose_ga" setting is on and the default frame is used; otherwise it
	 * stays null.
	 */
	private LogWidget logWidget;
	private Drawable actionbarBackground;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		MpApplication.getEventBus().register(eventListener);
	}

	@Override
	public void onBackPressed() {
		// Back closes an open drawer first, left before right, and leaves the activity only when
		// neither is open.
		if (isMainMenuOpen()) {
			closeMainMenu();
		} else if (drawerLayout.isDrawerOpen(Gravity.RIGHT)) {
			drawerLayout.closeDrawer(Gravity.RIGHT);
		} else {
			super.onBackPressed();
		}
	}

	@Override
	public void setContentView(int layoutResID) {
		// The given layout is not set directly: the frame layout becomes the content and the
		// subclass layout is inflated into its frame_content view.
		super.setContentView(getFrameLayoutId());
		contentView = (ViewGroup) findViewById(R.id.frame_content);
		drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
		toolbar = (Toolbar) findViewById(R.id.toolbar);

		// A custom getFrameLayoutId must supply all three ids, or this throws.
		if (contentView == null || drawerLayout == null || toolbar == null) {
			throw new IllegalArgumentException("Necessary views not found");
		}

		setSupportActionBar(toolbar);
		
		// Inflating with contentView as the root attaches the subclass views to it.
		getLayoutInflater().inflate(layoutResID, contentView);
		// Created here so that syncState in onPostCreate and onConfigurationChanged have a
		// listener to forward to.
		drawerListener = new DrawerListener(drawerLayout, isReplaceUpNavigation());
		drawerLayout.setDrawerListener(drawerListener);
		addLogWidgetIfEnabled();

		if (isLockMainMenuClosed()) {
			drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
		}
	}

	private void addLogWidgetIfEnabled() {
		boolean logConsoleEnabled = MpApplication.getSettings().getBoolean("verbose_ga", false);
		// Added as a full-size child with right gravity, so DrawerLayout treats it as a right-edge
		// drawer.
		if (logConsoleEnabled && getFrameLayoutId() == R.layout.frame_with_main_menu) {
			logWidget = new LogWidget(this);
			logWidget.setId(R.id.log_widget);
			DrawerLayout.LayoutParams params = new DrawerLayout.LayoutParams(DrawerLayout.LayoutParams.MATCH_PARENT, DrawerLayout.LayoutParams.MATCH_PARENT);
			params.gravity = Gravity.RIGHT;
			drawerLayout.addView(logWidget, params);
		}
	}

	/**
	 * Lets the content start at the top of its parent behind a transparent toolbar; it needs
	 * setContentView to have run first.
	 */
	protected void enableToolbarOverlayMode() {
		RelativeLayout.LayoutParams contentLayoutParams = null;
		ViewGroup.LayoutParams layoutParams = contentView.getLayoutParams();
		if (layoutParams instanceof RelativeLayout.LayoutParams) {
			contentLayoutParams = (RelativeLayout.LayoutParams) layoutParams;
		}
		// if content is a direct child of the RelativeLayout, let it overlay the toolbar
		if (contentLayoutParams != null) {
			// Zeroing the BELOW rule removes the anchor that kept the content under the toolbar.
			contentLayoutParams.getRules()[RelativeLayout.BELOW] = 0;
			toolbar.setBackgroundColor(getResources().getColor(R.color.transparent));
		} else {
			Logger.w("TWH", "Cannot enable overlay mode for toolbar on " + getClass().getSimpleName() + " because content is not a direct child of RelativeLayout.");
		}
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result;
		// With replace-up navigation, the home button toggles the drawer instead of reaching the
		// base class, which would finish the activity.
		if (!isReplaceUpNavigation()) {
			result = super.onOptionsItemSelected(item);
		} else {
			switch (item.getItemId()) {
				case android.R.id.home:
					if (isMainMenuOpen()) {
						closeMainMenu();
					} else {
						openMainMenu();
					}
					result = true;
					break;
				default:
					result = super.onOptionsItemSelected(item);
					break;
			}
		}
		return result;
	}

	/**
	 * Called when one of the main menu items has been selected. E.g. "My Ads" was selected. It is responsible for starting the corresponding activity.
	 */
	@Override
	public boolean onMainMenuItemSelected(MainMenuItem item) {
		boolean result;

		// Each case sends an event named after its item and then launches; items that need a user
		// go through closeMainMenuAndLoginAndStartActivity, PLACE_AD sends no event here, and
		// unknown items return false.
		switch (item) {
			case HOME:
				MpApplication.getGaTracker().sendEvent(getGaScreenName(), "Homepage", null, null);
				result = closeMainMenuAndStartActivity(new ActivityInfo(SpringboardActivity.class));
				break;

			case SEARCH:
				MpApplication.getGaTracker().sendEvent(getGaScreenName(), "Search", null, null);
				result = closeMainMenuAndStartActivity(new ActivityInfo(SearchActivity.class));
				break;

			case BROWSE:
				MpApplication.getGaTracker().sendEvent(getGaScreenName(), "Browse", null, null);
				result = closeMainMenuAndStartActivity(new ActivityInfo(CategoriesActivity.class));
				break;

			case MY_ADS:
				MpApplication.getGaTracker().sendEvent(getGaScreenName(), "MyAds", null, null);
				result = closeMainMenuAndLoginAndStartActivity(ActivityInfo.myAds());
				break;

			case MY_BIDS:
				MpApplication.getGaTracker().sendEvent(getGaScreenName(), "MyBids", null, null);
				result = closeMainMenuAndLoginAndStartActivity(ActivityInfo.myBids());
				break;

			case MY_FAVORITES:
				MpApplication.getGaTracker().sendEvent(getGaScreenName(), "MyFavorites", null, null);
				result = closeMainMenuAndLoginAndStartActivity(ActivityInfo.myFavorites());
				break;

			case MY_SAVED_SEARCHES:
				MpApplication.getGaTracker().sendEvent(getGaScreenName(), "MySavedSearches", null, null);
				result = closeMainMenuAndLoginAndStartActivity(ActivityInfo.mySavedSearches());
				break;

			case SETTINGS:
				MpApplication.getGaTracker().sendEvent(getGaScreenName(), "Settings", null, null);
				result = closeMainMenuAndStartActivity(new ActivityInfo(SettingsActivity.class));
				break;

			case PLACE_AD:
				result = closeMainMenuAndLoginAndStartActivity(ActivityInfo.syiFromMainMenu());
				break;

			case INBOX:
				MpApplication.getGaTracker().sendEvent(getGaScreenName(), "Inbox", null, null);
				result = closeMainMenuAndLoginAndStartActivity(new ActivityInfo(InboxActivity.class));
				break;
			case LOGOUT:
				MpApplication.getGaTracker().sendEvent(getGaScreenName(), "Logout", null, null);
				result = closeMainMenuAndShowDialog(new LogoutDialogFragment(), "logout_dialog");
				break;
			default:
				result = false;
				break;

		}
		return result;
	}

	/**
	 * Always returns true. With no logged-in user, the target travels as the login "reason" and
	 * EventListener starts it after login.
	 */
	protected boolean closeMainMenuAndLoginAndStartActivity(ActivityInfo activityInfo) {
		User user = MpApplication.getInstance().getLoggedInUser();
		if (user == null) {
			closeMainMenuAndStartLoginActivity(activityInfo);
		} else {
			closeMainMenuAndStartActivity(activityInfo);
		}
		return true;
	}

	protected boolean closeMainMenuAndStartActivity(final ActivityInfo activityInfo) {
		// Picking the current screen only closes the menu, instead of starting another copy of it.
		if (getClass().equals(activityInfo.activity)) {
			closeMainMenu();
		} else if (!isMainMenuOpen()) {
			startActivity(activityInfo, true);
		} else {
			// first move the current content out of the way, then start the target activity without animation
			platformUtils.animateViewAway(contentView);
			closeMainMenuAndRun(new Runnable() {
				@Override
				public void run() {
					startActivity(activityInfo, false);
				}
			});
		}
		return true;
	}

	/**
	 * A random secret of this installation, kept in the settings. The app's own launches through
	 * SpringboardActivity carry it; another app can't know it, so the springboard opens no activity
	 * that another app names.
	 */
	public static String launchToken() {
		String token = MpApplication.getSettings().getString(EXTRA_LAUNCH_TOKEN, null);
		// The first call creates and stores a random UUID string; later calls return the stored
		// value.
		if (token == null) {
			token = UUID.randomUUID().toString();
			MpApplication.getSettings().putString(EXTRA_LAUNCH_TOKEN, token);
		}
		return token;
	}

	protected void startActivity(final ActivityInfo activityInfo, boolean forwardTransition) {
		Intent newActivity = activityInfo.buildIntent(this);
		// Without the forward transition, both this flag and overridePendingTransition(0, 0)
		// suppress animation, since the content has already been moved away.
		if (!forwardTransition) {
			newActivity.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
		}
		// The target intent is nested as an extra of a springboard intent; CLEAR_TOP with
		// SINGLE_TOP reuses an existing springboard in the task and removes the activities above
		// it, rather than stacking a new one.
		Intent springboard = new Intent(this, SpringboardActivity.class);
		springboard.setData(activityInfo.universalLink);
		springboard.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
								| Intent.FLAG_ACTIVITY_SINGLE_TOP);
		springboard.putExtra(EXTRA_INTENT_ACTIVITY_TO_LAUNCH, newActivity);
		springboard.putExtra(EXTRA_REQUEST_CODE_OF_ACTIVITY_TO_LAUNCH, activityInfo.requestCode);
		springboard.putExtra(EXTRA_LAUNCH_TOKEN, launchToken());

		// The referrer of this activity is copied onto the springboard intent.
		Uri referrer = ReferrerUtils.getReferrer(this);
		ReferrerUtils.putReferrer(springboard, referrer);
		startActivity(springboard);
		if (!forwardTransition) {
			overridePendingTransition(0, 0);
		}
	}

	private boolean closeMainMenuAndStartLoginActivity(@Nullable final ActivityInfo reason) {
		// EventListener looks up these same two keys, "reason" and "caller", in the login event's
		// extras; caller is the fully qualified class name.
		final Bundle extras = new Bundle();
		extras.putParcelable("reason", reason);
		extras.putString("caller", getClass().getName());
		closeMainMenuAndRun(new Runnable() {
			@Override
			public void run() {
				LoginActivity.start(ShBaseDrawerActivity.this, extras);
			}
		});
		return true;
	}

	private boolean closeMainMenuAndShowDialog(final DialogFragment dialog, final String transactionTag) {
		// The dialog is shown only after the drawer has closed, or right away if it was not open.
		closeMainMenuAndRun(new Runnable() {
			@Override
			public void run() {
				dialog.show(getSupportFragmentManager(), transactionTag);
			}
		});
		return true;
	}

	public void closeMainMenuAndRun(@Nullable Runnable actionToRunWhenClosed) {
		// Only one pending action is kept, so a second call while the menu is still open replaces
		// the first; a null action with the menu closed does nothing.
		if (isMainMenuOpen()) {
			drawerListener.setRunWhenClosed(actionToRunWhenClosed);
			closeMainMenu();
		} else if (actionToRunWhenClosed != null) {
			actionToRunWhenClosed.run();
		}
	}

	private boolean isMainMenuOpen() {
		// False before setContentView, when there is no drawer yet.
		return drawerLayout == null ? false : drawerLayout.isDrawerOpen(Gravity.LEFT);
	}

	@Override
	public void openMainMenu() {
		drawerLayout.openDrawer(Gravity.LEFT);
	}

	@Override
	public void closeMainMenu() {
		// No drawer yet before setContentView: SpringboardActivity handles its intent first, and a
		// home-page link that starts the app asks it to close the menu then.
		if (drawerLayout != null) drawerLayout.closeDrawer(Gravity.LEFT);
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// Runs after super.onPostCreate and lines the toggle's icon up with whether the drawer is
		// open, e.g. after a restore.
		drawerListener.syncState();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		drawerListener.onConfigurationChanged(newConfig);
	}

	@Override
	protected void onStop() {
		// contentView is null if setContentView never ran. Any animation from animateViewAway is
		// cancelled and the view is restored, so it is in place when the user comes back.
		if (contentView != null) {
			platformUtils.cancelAnimation(contentView);
			platformUtils.restoreViewAfterAnimatedAway(contentView);
		}
		super.onStop();
	}

	// extension points below

	protected boolean isReplaceUpNavigation() {
		// Subclasses return true to make the toolbar home button open and close the main menu;
		// setContentView reads this to build the toggle, and onOptionsItemSelected reads it on
		// each press.
		return false;
	}
	
	protected boolean isLockMainMenuClosed() {
		// Returning true locks the left drawer closed; checked once, at the end of setContentView.
		return false;
	}

	/** @return the layout id of the content frame. Default is {@link R.layout#frame_with_main_menu} */
	protected int getFrameLayoutId() {
		return R.layout.frame_with_main_menu;
	}

	protected void onDrawerOpened(View drawerView) {
		// The keyboard is hidden when the main menu opens, and the log drawer refreshes its list
		// each time it opens.
		switch (drawerView.getId()) {
			case R.id.main_menu:
				MpApplication.hideKeyboard(getWindow());
				break;

			case R.id.log_widget:
				if (logWidget != null) {
					logWidget.notifyDataSetChanged();
				}
				break;
		}
	}

	protected void onDrawerClosed(View drawerView) { switch (drawerView.getId()) { case R.id.main_menu: break; }; }

	/**
	 * Forwards drawer callbacks to the activity hooks and, when one exists, to the toggle, and
	 * holds one runnable for the next close.
	 */
	private class DrawerListener implements DrawerLayout.DrawerListener {

		@Nullable
		private ActionBarDrawerToggle drawerToggle;

		@Nullable
		private Runnable runWhenClosed;

		private DrawerListener(DrawerLayout drawer, boolean isReplaceUpNavigation) {
			if(isReplaceUpNavigation) {
				// Passes 0 for both content-description string resources; the toggle exists only
				// with replace-up navigation, which is why every forward checks for null.
				drawerToggle = new ActionBarDrawerToggle(
						ShBaseDrawerActivity.this, drawer, toolbar,
						0, 0);
			}
		}
		
		@Override
		public void onDrawerSlide(View drawerView, float slideOffset) {
			if (drawerToggle != null) {
				drawerToggle.onDrawerSlide(drawerView, slideOffset);
			}
		}

		@Override
		public void onDrawerOpened(View drawerView) {
			ShBaseDrawerActivity.this.onDrawerOpened(drawerView);
			if (drawerToggle != null) {
				drawerToggle.onDrawerOpened(drawerView);
			}
		}

		@Override
		public void onDrawerClosed(View drawerView) {
			ShBaseDrawerActivity.this.onDrawerClosed(drawerView);
			if (drawerToggle != null) {
				drawerToggle.onDrawerClosed(drawerView);
			}
			// Cleared after running so it fires only once; it runs when any drawer closes, left or
			// right.
			if (runWhenClosed != null) {
				runWhenClosed.run();
				runWhenClosed = null;
			}
		}

		@Override
		public void onDrawerStateChanged(int newState) {
			if (drawerToggle != null) {
				drawerToggle.onDrawerStateChanged(newState);
			}
		}

		public void setRunWhenClosed(@Nullable Runnable runWhenClosed) {
			this.runWhenClosed = runWhenClosed;
		}

		public void syncState() {
			if(drawerToggle != null) {
				drawerToggle.syncState();
			}
		}

		public void onConfigurationChanged(Configuration newConfig) {
			if (drawerToggle != null) {
				drawerToggle.onConfigurationChanged(newConfig);
			}
		}
	}

	// Public: unlike Android's, the JVM's reflection lets EventBus call onEvent only in a public class.
	@SuppressWarnings("UnusedDeclaration")
	public class EventListener {
		@SuppressWarnings("UnusedDeclaration")
		public void onEvent(LoginController.LoggedInEvent event) {
			Bundle extras = event.getExtras();
			if (extras != null) {
				String caller = extras.getString("caller");
				// Only the activity whose class started the login resumes the launch; other drawer
				// activities registered on the bus ignore the event.
				if (ShBaseDrawerActivity.this.getClass().getName().equals(caller)) {
					ActivityInfo activityInfo = extras.getParcelable("reason");
					if (activityInfo != null) {
						// The target opens through the springboard with its normal transition.
						startActivity(activityInfo, true);
					}
				}
			}
		}
	}

	@Override
	protected void onDestroy() {
		// Pairs with the register call in onCreate.
		MpApplication.getEventBus().unregister(eventListener);
		super.onDestroy();
	}
	
	@Nullable
	public Toolbar getToolbar() {
		return toolbar;
	}
}
