/*
 * Shows a tutorial overlay on an activity once and records that in settings and analytics.
 * Subclasses supply the target view, texts, settings key, analytics category and showcase click
 * behaviour. showOnce builds the overlay unless one is visible or the key is already set. The
 * button or a hide call hides it. Once hidden, it is detached from its parent and the reference is
 * cleared, so isShowing turns false.
 */
package be.syvirex.m.util.showcase;

import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

import be.syvirex.m.R;
import be.syvirex.m.activities.BaseVipSwipeActivity;

import com.github.amlcurran.showcaseview.OnShowcaseEventListener;
import com.github.amlcurran.showcaseview.ShowcaseView;
import com.github.amlcurran.showcaseview.targets.Target;

import nl.brisabex.android.MpApplication;

import org.jetbrains.annotations.Nullable;

public abstract class BaseShowcaseHelper {
	
	protected final BaseVipSwipeActivity activity;
	protected ShowcaseView showcaseView;

	public BaseShowcaseHelper(BaseVipSwipeActivity activity) {
		this.activity = activity;
	}
	
	/**
	 * Defers showOnce through the activity, so its checks run when the delay ends, not at call
	 * time.
	 */
	public void showOnce(int millis) {
		activity.postDelayed(new Runnable() {
			@Override
			public void run() {
				showOnce();
			}
		}, millis);
	}

	public void showOnce() {
		if (showcaseView != null && showcaseView.isShowing()) return;
		// Once storeShot below has set the key, every later call returns here.
		if (hasShot()) return;
		ShowcaseView.Builder builder = new ShowcaseView.Builder(activity, true);
		builder.setTarget(getTarget())
		        .setContentTitle(getTitle())
		        .setContentText(getMessage())
		        .setStyle(R.style.CustomShowcaseTheme)
		        .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        finish();
                    }
		        })
		        .setOnShowcaseClickListener(getShowcaseClickListener())
		        .setShowcaseEventListener(new OnShowcaseEventListener() {
                    @Override
                    public void onShowcaseViewShow(ShowcaseView showcaseView) {
                        // no opt
                    }

                    @Override
                    public void onShowcaseViewHide(ShowcaseView showcaseView) {
                        // no opt
                    }

                    @Override
                    public void onShowcaseViewDidHide(ShowcaseView showcaseView) {
                        // Detaches the hidden view and clears the field, so isShowing reports
                        // false.
                        removeFromViewHierarchy(showcaseView);
                    }
		        })
		;
		showcaseView = builder.build();
		showcaseView.setButtonPosition(ShowcaseHelpers.getButtonPosition(activity));
		storeShot();
		MpApplication.getGaTracker().sendEvent(getGaCategory(), "shown", null, null);
	}
	
	private void storeShot() {
		// Keyed by shotId, so each subclass keeps its own shown flag.
		MpApplication.getSettings().putBoolean(shotId(), true);
	}
	
	private boolean hasShot() {
		return MpApplication.getSettings().getBoolean(shotId(), false);
	}

	protected String getString(int stringId) {
		return activity.getString(stringId);
	}

	private void removeFromViewHierarchy(ShowcaseView showcaseView) {
		ViewParent parentView = showcaseView.getParent();
		if (parentView instanceof ViewGroup)
			((ViewGroup) parentView).removeView(showcaseView);
		this.showcaseView = null;
	}
	
	public boolean isShowing() { return showcaseView != null && showcaseView.isShowing(); }
	
	public void cancel() { hideViewAndReport("cancelled"); }
	
	/**
	 * A null or empty action sends no analytics event, which subclass click handlers use to hide
	 * without reporting. The view is hidden only if it exists.
	 */
	protected void hideViewAndReport(@Nullable String action) {
		if (!TextUtils.isEmpty(action))
			MpApplication.getGaTracker().sendEvent(getGaCategory(), action, null, null);
		if (showcaseView != null)
			showcaseView.hide();
	}

	protected abstract String getGaCategory();
	
	protected abstract Target getTarget();
	
	protected abstract String getTitle();
	
	protected abstract String getMessage();

	protected abstract String shotId();

	protected abstract ShowcaseView.OnShowcaseClickListener getShowcaseClickListener();

	private void finish() { hideViewAndReport("finished"); }
	
	private interface ShowcaseListener extends View.OnClickListener, ShowcaseView.OnShowcaseClickListener, OnShowcaseEventListener {
	}

}
