/** Stand-in for the old Google ads API (play-services-ads), no served version of which fits: only the members this app calls. */
package com.google.android.gms.ads.search;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.FrameLayout;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdSize;

/**
 * A search ad view that stays empty: no ad server is reachable, so every loadAd ends, on the main
 * thread after loadAd has returned, in onAdFailedToLoad(3), "no fill".
 */
public class SearchAdView extends FrameLayout {

    private static final int ERROR_CODE_NO_FILL = 3;

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final Runnable mNoFill = new Runnable() {
        @Override
        public void run() {
            if (mAdListener != null) {
                mAdListener.onAdFailedToLoad(ERROR_CODE_NO_FILL);
            }
        }
    };
    private AdSize mAdSize;
    private String mAdUnitId;
    private AdListener mAdListener;

    public SearchAdView(Context context) {
        super(context);
    }

    public void setAdSize(AdSize adSize) {
        mAdSize = adSize;
    }

    public void setAdUnitId(String adUnitId) {
        mAdUnitId = adUnitId;
    }

    public AdListener getAdListener() {
        return mAdListener;
    }

    public void setAdListener(AdListener listener) {
        mAdListener = listener;
    }

    public void loadAd(DynamicHeightSearchAdRequest request) {
        mHandler.removeCallbacks(mNoFill);
        mHandler.post(mNoFill);
    }

    /** Drops a pending answer, so the listener hears nothing more. */
    public void destroy() {
        mHandler.removeCallbacks(mNoFill);
    }
}
