/*
 * Pairs the presenter and view roles of the feature badges widget. The view forwards features and
 * clicks to the presenter, and the presenter calls back clear, showBadge and showAdFeaturesList.
 */
package be.syvirex.m.widget.featurebadgesview;

import android.support.annotation.Nullable;
import android.support.annotation.StringRes;

import be.syvirex.m.features.Feature;
import be.syvirex.m.widget.ChipWithNumber;

import nl.brisabex.android.datamodel.Features;

public class FeatureBadgesContract {
    public interface Presenter {
        void setFeatures(Features features);
        void clear();
        void onBuyMoreFeaturesClick();
        /**
         * Returns the index of the first active feature in the given group, or -1 when none
         * matches.
         */
        int findPositionIfActive(Feature.Group featureGroup);
    }

    public interface View {
        void clear();
        /**
         * position is the feature's index in Features, and it picks the badge slot.
         */
        void showBadge(int activeDays, @StringRes int activeText, int position);
        void setFeatures(Features features);
        @Nullable ChipWithNumber findBadgeFor(Feature.Group featureGroup);
        void showAdFeaturesList();

        interface Listener {
            void onBuyMoreFeaturesClick();
        }
    }
}
