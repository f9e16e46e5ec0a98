/** Stand-in for the old Google ads API (play-services-ads), no served version of which fits: only the members this app calls. */
package com.google.android.gms.ads.search;

import android.os.Bundle;

/** A search ad request. Every option set on the builder is kept in the extras bundle, under its name. */
public final class DynamicHeightSearchAdRequest {

    private final Bundle mExtras;

    private DynamicHeightSearchAdRequest(Bundle extras) {
        mExtras = new Bundle(extras);
    }

    /** The request's options; the same bundle whatever network is asked for, never null. */
    public Bundle getNetworkExtrasBundle(Class<?> adapterClass) {
        return mExtras;
    }

    public String getQuery() {
        return mExtras.getString("query");
    }

    public static final class Builder {

        private final Bundle mExtras = new Bundle();

        public Builder setQuery(String query) {
            mExtras.putString("query", query);
            return this;
        }

        public Builder setChannel(String channel) {
            mExtras.putString("channel", channel);
            return this;
        }

        public Builder setHostLanguage(String language) {
            mExtras.putString("hl", language);
            return this;
        }

        public Builder setAdTest(boolean adTest) {
            mExtras.putBoolean("adtest", adTest);
            return this;
        }

        public Builder setNumber(int number) {
            mExtras.putInt("number", number);
            return this;
        }

        public Builder setPage(int page) {
            mExtras.putInt("adPage", page);
            return this;
        }

        public Builder setAdvancedOptionValue(String name, String value) {
            mExtras.putString(name, value);
            return this;
        }

        public Builder setColorTitleLink(String color) {
            mExtras.putString("colorTitleLink", color);
            return this;
        }

        public Builder setColorText(String color) {
            mExtras.putString("colorText", color);
            return this;
        }

        public Builder setIsTitleBold(boolean bold) {
            mExtras.putBoolean("titleBold", bold);
            return this;
        }

        public Builder setFontSizeDescription(int size) {
            mExtras.putInt("fontSizeDescription", size);
            return this;
        }

        public Builder setFontSizeDomainLink(int size) {
            mExtras.putInt("fontSizeDomainLink", size);
            return this;
        }

        public Builder setFontSizeTitle(int size) {
            mExtras.putInt("fontSizeTitle", size);
            return this;
        }

        public DynamicHeightSearchAdRequest build() {
            return new DynamicHeightSearchAdRequest(mExtras);
        }
    }
}
