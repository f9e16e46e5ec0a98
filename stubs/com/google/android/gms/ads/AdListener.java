/** Stand-in for the old Google ads API (play-services-ads), no served version of which fits: only the members this app calls. */
package com.google.android.gms.ads;

/** Hears the outcome of an ad request; every method does nothing unless overridden. */
public abstract class AdListener {

    public void onAdLoaded() {
    }

    public void onAdFailedToLoad(int errorCode) {
    }

    public void onAdOpened() {
    }

    public void onAdLeftApplication() {
    }

    public void onAdClosed() {
    }
}
