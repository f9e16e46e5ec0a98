/*
 * Base activity for the app's screens, tying the Android lifecycle to crash-log breadcrumbs, a
 * locale refresh and screen-view reports to several trackers, and giving the action bar a title
 * from getActivityTitle plus an up arrow. onStart reports a page view each time the screen becomes
 * visible, but the intent's data URI goes along only with the first report. The intentLinkReported
 * flag is saved in onSaveInstanceState and read back in onCreate, so a recreated screen does not
 * send the link again. A delayed callback posted in onCreate later calls
 * onEnterAnimationCompleteCompat for subclasses.
 */
package be.syvirex.m.activities;

import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import be.syvirex.m.R;
import be.syvirex.m.tracking.CustomDimensionInfo;

import nl.brisabex.android.MpApplication;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class ShBaseActivity extends AppCompatActivity {

	/**
	 * Delay in milliseconds after onCreate before onEnterAnimationCompleteCompat runs.
	 */
	public static final int ENTER_TRANSITION_DURATION_MS = 500;

	/**
	 * Bundle key under which intentLinkReported survives recreation.
	 */
	private static final String EXTRA_INTENT_LINK_REPORTED = "intent_link_reported";

	/**
	 * Shared zero-length array, so the no-argument reportPageView passes an empty varargs array
	 * rather than null.
	 */
	private static final CustomDimensionInfo[] EMPTY_CUSTOM_DIMENSIONS = new CustomDimensionInfo[0];

	/**
	 * Becomes true once the intent's data URI has been sent with a page view, and stays true for
	 * the life of this screen, recreation included.
	 */
	private boolean intentLinkReported = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		MpApplication.getCrashlytics().log(getClass().getSimpleName() + ": onCreate()");
		MpApplication.updateAppLocaleFromSettings();
		// savedInstanceState is null on a fresh start, so the flag stays false and the first
		// onStart sends the link.
		if (savedInstanceState != null) {
			intentLinkReported = savedInstanceState.getBoolean(EXTRA_INTENT_LINK_REPORTED);
		}
		// Runs onEnterAnimationCompleteCompat after ENTER_TRANSITION_DURATION_MS, whether or not a
		// transition actually played.
		postDelayed(new Runnable() {

			@Override
			public void run() {
				onEnterAnimationCompleteCompat();
			}
		}, ENTER_TRANSITION_DURATION_MS);
		MpApplication.getGaTracker().setReferrer(this);
	}

	/**
	 * Empty hook for subclasses, called from the runnable posted in onCreate, 500 ms after it.
	 */
	protected void onEnterAnimationCompleteCompat() {
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		ActionBar actionBar = getSupportActionBar();
		// getSupportActionBar returns null when no action bar is present, so the title and up
		// arrow are set only when one exists.
		if(actionBar != null) {
			actionBar.setTitle(getActivityTitle());
			actionBar.setDisplayHomeAsUpEnabled(true);
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		// The screen name is set before the view is sent; since onStart runs on every return to
		// the foreground, each return counts as a new page view.
		MpApplication.getGaTracker().setScreenName(getGaScreenName());
		reportPageView();
	}

	protected void reportPageView() {
		reportPageView(getIntent().getData(), EMPTY_CUSTOM_DIMENSIONS);
	}

	protected void reportPageView(@Nullable CustomDimensionInfo... customDimensions) {
		reportPageView(getIntent().getData(), customDimensions);
	}

	/**
	 * Example: the first onStart after launch sends the intent's URI and sets the flag; after a
	 * rotation the restored flag is true, so only the dimensions go out. The other two trackers
	 * are called on every report either way.
	 */
	private void reportPageView(@Nullable Uri universalLink, @Nullable CustomDimensionInfo... customDimensions) {
		if (intentLinkReported) {
			// do not forward intent link on screen rotation
			MpApplication.getGaTracker().sendAppView(customDimensions);
		} else {
			MpApplication.getGaTracker().sendAppView(universalLink, customDimensions);
			intentLinkReported = true;
		}
		MpApplication.getGemiusTracker().reportScreenView(this);
		MpApplication.getApptentiveTracker().onStart(this);
	}

	protected abstract String getActivityTitle();

	@NotNull
	protected String getGaScreenName() {
		// Defaults to the simple class name, e.g. "SearchActivity"; subclasses may override.
		return getClass().getSimpleName();
	}

	@Override
	protected void onResume() {
		super.onResume();
		MpApplication.getCrashlytics().log(getClass().getSimpleName() + ": onResume()");
		MpApplication.getAdjustTracker().onResume();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		boolean result = super.onCreateOptionsMenu(menu);
		// findItem returns null when the inflated menu has no search item; the result from super
		// is then kept unchanged.
		MenuItem searchMenuItem = menu.findItem(R.id.menu_search);
		if (searchMenuItem != null) {
			// unspecified search menu item
			MpApplication.getPlatformUtils().prepareSearchView(this, searchMenuItem);
			// Returning true tells Android to display the menu.
			result = true;
		}
		return result;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result;
		switch (item.getItemId()) {
			// The up arrow enabled in onPostCreate simply finishes this activity.
			case android.R.id.home:
				finish();
				result = true;
				break;

			default:
				result = super.onOptionsItemSelected(item);
				break;
		}
		return result;
	}

	public void postDelayed(final Runnable r, long delayInMillis) {
		// All delayed work in this class goes through MpApplication.runInUiThread, not through a
		// handler owned by this activity.
		MpApplication.runInUiThread(r, delayInMillis);
	}

	/**
	 * Show the given message after the given delay.
	 * Note that this enqueues a Runnable: if the Activity stops in between, it will be run anyway!
	 * @param delayMs the delay in milliseconds
	 */
	public void showMessageDelayed(final View view, final int msgRes, final int delayMs) {
		postDelayed(new Runnable() {

			@Override
			public void run() {
				MpApplication.getUiMessagesController().showSnackbar(view, msgRes, Snackbar.LENGTH_SHORT);
			}
		}, delayMs);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Read back in onCreate when the activity is recreated.
		outState.putBoolean(EXTRA_INTENT_LINK_REPORTED, intentLinkReported);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MpApplication.getCrashlytics().log(getClass().getSimpleName() + ": onPause()");
		MpApplication.getAdjustTracker().onPause();
	}

	@Override
	protected void onStop() {
		// Tracker stop is called before super.onStop, matching the onStart call made in
		// reportPageView.
		MpApplication.getApptentiveTracker().onStop(this);
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		MpApplication.getCrashlytics().log(getClass().getSimpleName() + ": onDestroy()");
		super.onDestroy();
	}

}
