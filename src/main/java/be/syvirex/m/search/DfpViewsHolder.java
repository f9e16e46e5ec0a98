/*
 * Holds one DFP banner row of the list. The widget's visibility listener mirrors each visibility
 * change onto the whole row and its two shadow views, so the row is hidden together with its
 * banner. Placeholder binding prepares the widget for the position, and heavy binding loads the ad
 * for it or, in test runs, only records the position.
 */
package be.syvirex.m.search;

import android.support.annotation.NonNull;
import android.view.View;

import be.syvirex.m.R;
import be.syvirex.m.ads.widget.BaseDfpWidget;
import be.syvirex.m.ads.widget.DfpOnLrpWidget;
import be.syvirex.m.util.UiUtils;

import nl.brisabex.android.MpApplication;

class DfpViewsHolder extends TestableBannerViewsHolder {

    private DfpOnLrpWidget dfpAdWidget;
    private View shadow1;
    private View shadow2;
    private final SearchSession searchSession;

    DfpViewsHolder(View rootView, SearchSession searchSession) {
        super(rootView);
        this.searchSession = searchSession;
        dfpAdWidget = (DfpOnLrpWidget) rootView.findViewById(R.id.dfp_view);
        shadow1 = rootView.findViewById(R.id.shadow_1);
        shadow2 = rootView.findViewById(R.id.shadow_2);

        dfpAdWidget.setVisibilityListener(new BaseDfpWidget.VisibilityListener() {
            @Override
            public void onVisibilityChanged(int visibility) {
                itemView.setVisibility(visibility);
                UiUtils.setVisibility(shadow1, visibility);
                UiUtils.setVisibility(shadow2, visibility);
            }
        });
    }

    @Override
    public void onBindViews(int position) {
    }

    @Override
    public void onBindHeavyViewsPlaceholders(int position) {
        dfpAdWidget.prepareForPosition(position);
    }

    @Override
    public void onBindHeavyViews(int position) {
        loadDfpAd(position);
    }

    private void loadDfpAd(int position) {
        // Unlike the AdSense holders there is no already-loaded check here, so each heavy bind
        // calls loadForPosition again.
        if (MpApplication.isTestRun()) {
            loadCalledForPosition = position;
        } else {
            dfpAdWidget.loadForPosition(searchSession, position);
        }
    }

    @NonNull
    @Override
    public Object getItem(int position) {
        return new Object();
    }
}
