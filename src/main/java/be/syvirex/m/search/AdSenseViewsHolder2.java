/*
 * Holds one AdSense list row and avoids reloading it when it is bound again to the position it
 * already shows. The view tag keeps the position as a string, and adSenseLoaded is set by the ad
 * listener once an ad arrives; both must match for a position to count as loaded. Placeholder
 * binding resets the widget only for positions not yet loaded, and heavy binding then either
 * reveals the loaded ad or starts a new load.
 */
package be.syvirex.m.search;

import android.util.Log;
import android.view.View;

import be.syvirex.m.R;
import be.syvirex.m.ads.widget.AdSenseOnLrpWidget;

import com.google.android.gms.ads.AdListener;

import nl.brisabex.android.MpApplication;

import org.jetbrains.annotations.NotNull;

public class AdSenseViewsHolder2 extends TestableBannerViewsHolder {

    private final AdSenseOnLrpWidget adsenseView;
    private boolean adSenseLoaded = false;
    private final SearchSession searchSession;

    AdSenseViewsHolder2(View itemView, SearchSession searchSession) {
        super(itemView);
        this.searchSession = searchSession;
        adsenseView = (AdSenseOnLrpWidget) itemView.findViewById(R.id.adsense);
        adsenseView.addListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                adSenseLoaded = true;
            }
        });
    }

    @Override
    public void onBindViews(int position) {
    }

    @Override
    public void onBindHeavyViewsPlaceholders(int position) {
        super.onBindHeavyViewsPlaceholders(position);

        if (!loadedForPosition(position)) {
            adsenseView.recycle();
            adsenseView.showPlaceholder();
        }
    }

    @Override
    public void onBindHeavyViews(int position) {
        super.onBindHeavyViews(position);
        loadAdsenseAd(position);
    }

    private void loadAdsenseAd(int position) {
        if (loadedForPosition(position)) {
            adsenseView.hideAdSensePlaceholder(false);
        } else {
            // Cleared before loading so the previous ad's flag cannot mark the new position as
            // loaded; it becomes true again only through onAdLoaded.
            adSenseLoaded = false;
            if (!MpApplication.isTestRun()) {
                adsenseView.load(searchSession, position);
            } else {
                // In test runs no request is made: the position is recorded and the slot is marked
                // loaded at once.
                loadCalledForPosition = position;
                adSenseLoaded = true;
                Log.i("TWH", "wrote pos " + position);
            }
            adsenseView.setTag(String.valueOf(position));
        }
    }

    private boolean loadedForPosition(int position) {
        // The tag is compared as a string, so position 12 matches the tag "12".
        return adSenseLoaded && String.valueOf(position).equals(adsenseView.getTag());
    }

    @Override
    public
    @NotNull
    Object getItem(int position) {
        return new Object();
    }
}
