/** Stand-in for the old Google ads API (play-services-ads), no served version of which fits: only the members this app calls. */
package com.google.android.gms.ads.doubleclick;

import android.location.Location;
import android.os.Bundle;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/** The targeting of a banner request: keywords, per-network extras and a location. */
public final class PublisherAdRequest {

    private final Set<String> mKeywords;
    private final Map<Class<?>, Bundle> mNetworkExtras;
    private final Location mLocation;

    private PublisherAdRequest(Builder builder) {
        mKeywords = new LinkedHashSet<>(builder.mKeywords);
        mNetworkExtras = new HashMap<>(builder.mNetworkExtras);
        mLocation = builder.mLocation;
    }

    /** The extras added for that network, or null. */
    public Bundle getNetworkExtrasBundle(Class<?> adapterClass) {
        return mNetworkExtras.get(adapterClass);
    }

    public static final class Builder {

        private final Set<String> mKeywords = new LinkedHashSet<>();
        private final Map<Class<?>, Bundle> mNetworkExtras = new HashMap<>();
        private Location mLocation;

        public Builder addKeyword(String keyword) {
            mKeywords.add(keyword);
            return this;
        }

        public Builder addNetworkExtrasBundle(Class<?> adapterClass, Bundle extras) {
            mNetworkExtras.put(adapterClass, extras);
            return this;
        }

        public Builder setLocation(Location location) {
            mLocation = location;
            return this;
        }

        public PublisherAdRequest build() {
            return new PublisherAdRequest(this);
        }
    }
}
