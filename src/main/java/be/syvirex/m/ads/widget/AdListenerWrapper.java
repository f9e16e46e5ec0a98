/*
 * Relays the five AdListener callbacks it overrides (loaded, closed, failed to load, left
 * application, opened) to an optional external listener, and drops each one when no listener was
 * given.
 */
package be.syvirex.m.ads.widget;

import com.google.android.gms.ads.AdListener;

/**
 * A wrapper for {@link AdListener}.
 */
class AdListenerWrapper extends AdListener {

	private final AdListener externalAdListener;

	/**
	 * A null listener is allowed; every callback checks for it and then does nothing.
	 */
	AdListenerWrapper(AdListener externalAdListener) {
		this.externalAdListener = externalAdListener;
	}

	@Override
	public void onAdLoaded() {
		if (externalAdListener != null) {
			externalAdListener.onAdLoaded();
		}
	}

	@Override
	public void onAdClosed() {
		if (externalAdListener != null) {
			externalAdListener.onAdClosed();
		}
	}

	@Override
	public void onAdFailedToLoad(int errorCode) {
		if (externalAdListener != null) {
			externalAdListener.onAdFailedToLoad(errorCode);
		}
	}

	@Override
	public void onAdLeftApplication() {
		if (externalAdListener != null) {
			externalAdListener.onAdLeftApplication();
		}
	}

	@Override
	public void onAdOpened() {
		if (externalAdListener != null) {
			externalAdListener.onAdOpened();
		}
	}

}
