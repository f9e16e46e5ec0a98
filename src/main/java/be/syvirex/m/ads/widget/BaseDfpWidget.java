/*
 * Shows one DFP banner in a vertical layout that starts hidden and becomes visible only after an
 * ad loads. Subclasses call loadForPosition with a position key and a BannerPanel.AdRequest. The
 * widget remembers the last requested position with loaded and failed flags, so a repeated call
 * for that position reapplies the outcome instead of requesting again. A private AdListener
 * updates visibility and the flags, and each visibility change is reported to an optional
 * VisibilityListener.
 */
package be.syvirex.m.ads.widget;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import be.syvirex.m.Logger;
import be.syvirex.m.widget.BannerPanel;
import be.syvirex.m.widget.LogWidget;

import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.doubleclick.PublisherAdRequest;
import com.google.android.gms.ads.doubleclick.PublisherAdView;

import nl.brisabex.android.MpApplication;

public abstract class BaseDfpWidget extends LinearLayout {

	/**
	 * Sizes the ad server may choose from for this slot, including a fixed 320x480 size and FLUID.
	 */
	private static final AdSize[] SUPPORTED_BANNER_SIZES = new AdSize[] {
		new AdSize(320, 480),
		AdSize.BANNER,
		AdSize.LARGE_BANNER,
		AdSize.MEDIUM_RECTANGLE,
		AdSize.FLUID
	};

	private PublisherAdView adView;
	private FrameLayout adViewContainer;

	private VisibilityListener visibilityListener;

	/**
	 * Position key of the latest request; -1 before any request, and removing the ad view leaves
	 * it unchanged.
	 */
	private int position = -1;

	/**
	 * Outcome for the current position, set by the ad listener and cleared when a new request
	 * starts; at most one of the two is true.
	 */
	private boolean failed = false;
	private boolean loaded = false;

	public BaseDfpWidget(Context context) {
		super(context);

		init();
	}

	public BaseDfpWidget(Context context, AttributeSet attrs) {
		super(context, attrs);

		init();
	}

	public BaseDfpWidget(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);

		init();
	}

	public BaseDfpWidget(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRest) {
		super(context, attrs, defStyleAttr, defStyleRest);

		init();
	}

	public boolean loadedForPosition(int position) {
		return loaded && position == this.position;
	}

	public boolean failedForPosition(int position) {
		return failed && position == this.position;
	}

	private void init() {
		setOrientation(LinearLayout.VERTICAL);
		setGravity(Gravity.CENTER_HORIZONTAL);
		setVisibility(GONE);
		setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

		adViewContainer = newAdViewContainer();

		addView(adViewContainer);
	}

	protected void updateUiLoaded() {
		setVisibility(VISIBLE);
		notifyVisibilityChanged();
	}

	protected void updateUiNotLoaded() {
		setVisibility(GONE);
		removeAdView();
		notifyVisibilityChanged();
	}

	private PublisherAdView newAdView(String adUnitId) {
		PublisherAdView adView = new PublisherAdView(getContext());
		adView.setAdUnitId(adUnitId);

		adView.setAdSizes(SUPPORTED_BANNER_SIZES);

		adView.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

		adView.setAdListener(new VisibilityChangingAdListener());

		return adView;
	}

	/**
	 * Example: the first call with position 3 creates a view and requests an ad; after onAdLoaded,
	 * a second call with 3 only makes the widget visible again, while a call with 5 sends a new
	 * request and reuses the view when the unit id matches.
	 */
	protected void loadForPosition(int position, BannerPanel.AdRequest adRequest) {
		if (loadedForPosition(position)) {
			updateUiLoaded();
		} else if (failedForPosition(position)) {
			updateUiNotLoaded();
		} else {
			// A new view is built only when none exists or the unit id differs; updateUiNotLoaded
			// first destroys the old view and hides the widget until the new ad loads.
			if (!bannerViewCanBeReused(adRequest)) {
				updateUiNotLoaded();
				adView = newAdView(adRequest.adUnitId());
				adViewContainer.addView(adView);
			}
			this.position = position;
			failed = false;
			loaded = false;

			PublisherAdRequest publisherAdRequest = adRequest.newRequest();
			adView.loadAd(publisherAdRequest);
		}
	}

	protected void removeAdView() {
		if (adView != null) {
			adView.pause();
			adView.destroy();
			adViewContainer.removeView(adView);
			adView = null;
			loaded = false;
		}
	}

	/**
	 * A view without a unit id counts as reusable for any request.
	 */
	private boolean bannerViewCanBeReused(BannerPanel.AdRequest request) {
		if (adView == null) {
			return false;
		}
		if (TextUtils.isEmpty(adView.getAdUnitId())) {
			return true;
		} else {
			return request.adUnitId().equals(adView.getAdUnitId());
		}
	}

	public void setVisibilityListener(VisibilityListener listener) {
		setVisibilityListener(listener, true);
	}

	/**
	 * Passing true reports the current visibility at once, so a listener set late still learns
	 * whether a banner is showing.
	 */
	public void setVisibilityListener(VisibilityListener listener, boolean notifyOfCurrentState) {
		visibilityListener = listener;

		if (notifyOfCurrentState) {
			notifyVisibilityChanged();
		}
	}

	private void notifyVisibilityChanged() {
		if (visibilityListener != null) {
			visibilityListener.onVisibilityChanged(getVisibility());
		}
	}

	public void pause() {
		if (adView != null) {
			adView.pause();
		}
	}

	public void resume() {
		if (adView != null) {
			adView.resume();
		}
	}

	public interface VisibilityListener {
		void onVisibilityChanged(int visibility);
	}

	/**
	 * An {@link AdListener} that also listens for Ad loading result.
	 * If ad hasn't been loaded then this view will be made invisible.
	 */
	private class VisibilityChangingAdListener extends AdListener {
		/**
		 * updateUiNotLoaded runs before the flags are set, so a visibility listener that queries
		 * failedForPosition during this callback sees the previous values; the ad view is also
		 * destroyed here, so the next request builds a fresh one.
		 */
		@Override
		public void onAdFailedToLoad(int errorCode) {
			MpApplication.getCrashlytics().log("DFP failed to loaded");
			super.onAdFailedToLoad(errorCode);
			updateUiNotLoaded();
			failed = true;
			loaded = false;
		}

		@Override
		public void onAdLoaded() {
			MpApplication.getCrashlytics().log("DFP loaded");
			super.onAdLoaded();
			updateUiLoaded();
			failed = false;
			loaded = true;
		}
	}

	@NonNull
	private FrameLayout newAdViewContainer() {
		FrameLayout frameLayout = new FrameLayout(getContext());
		frameLayout.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		return frameLayout;
	}

	/**
	 * Collects the unit id and each key and value of the request's AdMob network extras into one
	 * multi-line text, sent to the debug log and the log widget.
	 */
	private void logRequest(String adUnitId, PublisherAdRequest publisherAdRequest) {
		StringBuilder sb = new StringBuilder("DFP");
		sb.append("\n    unit id : ").append(adUnitId);
		Bundle adMobExtras = publisherAdRequest.getNetworkExtrasBundle(AdMobAdapter.class);
		for (String key : adMobExtras.keySet()) {
			sb.append("\n    ").append(key).append(" : ").append(adMobExtras.get(key));
		}
		Logger.d("TWH-ga", sb.toString());
		LogWidget.addMessage(sb.toString());
	}

}
