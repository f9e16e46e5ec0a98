/** Stand-in for the old Google ads API (play-services-ads), no served version of which fits: only the members this app calls. */
package com.google.android.gms.ads.doubleclick;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.FrameLayout;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdSize;

/**
 * A banner view that stays empty: no ad server is reachable, so every loadAd ends, on the main
 * thread after loadAd has returned, in onAdFailedToLoad(3), "no fill".
 */
public class PublisherAdView extends FrameLayout {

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
    private String mAdUnitId;
    private AdSize[] mAdSizes;
    private AdListener mAdListener;

    public PublisherAdView(Context context) {
        super(context);
    }

    public void setAdUnitId(String adUnitId) {
        mAdUnitId = adUnitId;
    }

    public String getAdUnitId() {
        return mAdUnitId;
    }

    public void setAdSizes(AdSize... adSizes) {
        mAdSizes = adSizes;
    }

    public void setAdListener(AdListener listener) {
        mAdListener = listener;
    }

    public void loadAd(PublisherAdRequest request) {
        mHandler.removeCallbacks(mNoFill);
        mHandler.post(mNoFill);
    }

    /** Nothing runs while idle, so there is nothing to pause. */
    public void pause() {
    }

    public void resume() {
    }

    /** Drops a pending answer, so the listener hears nothing more. */
    public void destroy() {
        mHandler.removeCallbacks(mNoFill);
    }
}
