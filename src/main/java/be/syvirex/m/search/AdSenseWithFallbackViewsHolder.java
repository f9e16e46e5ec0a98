/*
 * Holds one list row with an AdSense-with-fallback banner and requests a banner for a position
 * only once while the widget still carries that position as its tag. Light binding does nothing,
 * and heavy binding loads the banner or, in test runs, records the position instead.
 */
package be.syvirex.m.search;

import android.support.annotation.NonNull;
import android.view.View;

import be.syvirex.m.R;
import be.syvirex.m.ads.widget.LrpAdSenseWidgetWithFallback;

import nl.brisabex.android.MpApplication;

import org.jetbrains.annotations.NotNull;

class AdSenseWithFallbackViewsHolder extends TestableBannerViewsHolder {

    private final SearchSession searchSession;
    private final LrpAdSenseWidgetWithFallback bannerWidget;

    AdSenseWithFallbackViewsHolder(View rootView, SearchSession searchSession) {
        super(rootView);
        this.searchSession = searchSession;
        this.bannerWidget = (LrpAdSenseWidgetWithFallback) rootView.findViewById(R.id.adsense_with_fallback);
    }

    @NonNull
    @NotNull
    @Override
    public Object getItem(int position) {
        return new Object();
    }

    @Override
    public void onBindViews(int position) {
        // noop
    }

    @Override
    public void onBindHeavyViews(int position) {
        loadBanner(position);
    }

    private void loadBanner(int position) {
        // The tag is set when the load is requested, not when it finishes, so a rebind to the same
        // position never requests again; a missing widget skips loading.
        if (bannerWidget != null && !alreadyLoaded(position)) {
            if (MpApplication.isTestRun()) {
                loadCalledForPosition = position;
            } else {
                bannerWidget.load(searchSession, position);
            }
            bannerWidget.setTag(position);
        }
    }

    private boolean alreadyLoaded(int position) {
        Object tag = bannerWidget.getTag();
        // The tag holds a boxed Integer, so equals against the autoboxed position matches 7 with
        // 7.
        return tag != null
                && tag.equals(position);
    }
}
