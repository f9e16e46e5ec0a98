/*
 * Keeps the current Features and turns each active one into a badge on the view, using the
 * feature's list index as the badge slot. It also tells the view which slot shows a given feature
 * group, and sends the buy-more click back to the view.
 */
package be.syvirex.m.widget.featurebadgesview;

import android.support.annotation.Nullable;
import android.support.annotation.StringRes;

import be.syvirex.m.features.Feature;

import nl.brisabex.android.datamodel.Features;

/**
 * Logic for {@link FeatureBadgesView}.
 *
 */
public class FeatureBadgesPresenter implements FeatureBadgesContract.Presenter {

    private FeatureBadgesContract.View view;
    @Nullable
    private Features features;

    public FeatureBadgesPresenter(FeatureBadgesContract.View view) {
        this.view = view;
    }

    @Override
    public void setFeatures(@Nullable Features features) {
        // Hiding every badge before drawing means that a feature which is no longer active, or a
        // null list, leaves no old badge on screen.
        view.clear();

        this.features = features;

        if (features != null) {
            for (int i = 0; i < features.size(); i++) {
                Feature feature = features.get(i);
                if (feature.isActive()) {
                    int activeDays = feature.getExpiresInDays();
                    @StringRes int activeText = feature.getBadgeTitleResId();
                    // The slot is the list index i, not a count of active features. With features
                    // [inactive, active], the badge goes to slot 1 and slot 0 stays hidden.
                    view.showBadge(activeDays, activeText, i);
                }
            }
        }
    }


    @Override
    public void clear() {
        // Only drops the stored list, so badges already shown stay visible. After this,
        // findPositionIfActive returns -1.
        features = null;
    }

    @Override
    public void onBuyMoreFeaturesClick() {
        view.showAdFeaturesList();
    }

    @Override
    public int findPositionIfActive(Feature.Group featureGroup) {
        if(features != null) {
            for (int i = 0; i < features.size(); i++) {
                Feature feature = features.get(i);
                // The first match wins, so a later feature of the same group is never returned.
                if (feature.getGroup() == featureGroup && feature.isActive()) {
                    return i;
                }
            }
        }

        return -1;
    }
}
