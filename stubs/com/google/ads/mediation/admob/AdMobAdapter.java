/** Stand-in for the old Google ads API (play-services-ads), no served version of which fits: only the members this app calls. */
package com.google.ads.mediation.admob;

/** Names the AdMob network, as the key of a request's extras bundle. */
public final class AdMobAdapter {

    private AdMobAdapter() {
    }
}
