/*
 * Extends AdViewsHolder for ad rows with bids, payment state and feature badges. fillWithMyAd
 * records adId and fills the shared fields. It then shows the first of the ad's highest bids as a
 * label and euro amount. For ads awaiting payment it shows payment texts and hides the overflow.
 * Last it sets the badges, hides the extra-info area, and disables the row while payment is
 * pending. animateNewFeatures wiggles the badges of given features.
 */
package be.syvirex.m.util;

import android.view.View;
import android.view.animation.CycleInterpolator;

import be.syvirex.m.R;
import be.syvirex.m.api.model.Bid;
import be.syvirex.m.features.Feature;
import be.syvirex.m.widget.featurebadgesview.FeatureBadgesContract;
import be.syvirex.m.widget.featurebadgesview.FeatureBadgesView;

import java.util.List;
import java.util.Set;

import nl.brisabex.android.MpApplication;
import nl.brisabex.android.datamodel.Ad;
import nl.brisabex.android.utils.PriceUtils;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class MyAdViewsHolder extends AdViewsHolder {

    private final FeatureBadgesView featureBadgesView;
    /**
     * Stays "-1" until fillWithMyAd runs and is never null.
     */
    @NotNull
    public String adId = "-1";

    public MyAdViewsHolder(View view) {
        super(view);
        featureBadgesView = (FeatureBadgesView) view.findViewById(R.id.feature_badges);
        // Clears the row background when the layout has a view with id row.
        View actualAdRootView = view.findViewById(R.id.row);
        if (actualAdRootView != null)
            MpApplication.getPlatformUtils().setBackground(actualAdRootView, null);
    }

    public void fillWithMyAd(Ad ad, final int position,
                             int itemsCount,
                             OnOverflowMenuClickListener overflowClickListener,
                             @Nullable final OnBuyFeaturesClickListener buyFeaturesClickListener) {
        this.adId = ad.getAdId();
        fillCommonFields(ad, position, overflowClickListener);

        List<Bid> highestBids = ad.getHighestBids();
        // A null or empty list means no bid. From a list [a, b], only a is shown.
        Bid highestBid = (highestBids == null || highestBids.isEmpty()) ? null : highestBids.get(0);

        // Hides both right-hand lines so a reused row does not keep a previous ad's bid.
        if (highestBid == null) {
            UiUtils.setVisibility(extraLine1RightView, View.GONE);
            UiUtils.setVisibility(extraLine2RightView, View.GONE);
        }
        else {
            fillHighestBidOnMyAdItem(highestBid);
        }

        // Only AWAITING_PAYMENT shows these texts and hides the overflow menu.
        if (ad.getState() == Ad.State.AWAITING_PAYMENT) {
            UiUtils.setText(extraLine1LeftView, MpApplication.getAppContext().getString(R.string.waiting_for_payment));
            UiUtils.setText(extraLine2LeftView, MpApplication.getAppContext().getString(R.string.click_to_refresh));

            UiUtils.setVisibility(extraLine1LeftView, View.VISIBLE);
            UiUtils.setVisibility(extraLine2LeftView, View.VISIBLE);

            UiUtils.setVisibility(overflowView, View.GONE);
        }

        fillFeatures(ad);

        if (buyFeaturesClickListener != null) {
            setOnBuyFeaturesClickListener(position, buyFeaturesClickListener);
        }

        UiUtils.setVisibility(extraInfoRootView, View.GONE);
        // The row, badges and root view are disabled exactly when the ad awaits payment.
        setRowEnabled(ad.getState() != Ad.State.AWAITING_PAYMENT);
    }

    private void fillHighestBidOnMyAdItem(Bid highestBid) {
        // The amount is formatted from cents into a euro string, shown under the highest-bid
        // label.
        String bidAmount = PriceUtils.centsToEuroString(highestBid.amount);
        String highestBidText = parentLayout.getResources().getString(R.string.highest_bid);

        UiUtils.setText(extraLine1RightView, highestBidText);
        UiUtils.setText(extraLine2RightView, bidAmount);

        UiUtils.setVisibility(extraLine1RightView, View.VISIBLE);
        UiUtils.setVisibility(extraLine2RightView, View.VISIBLE);
    }

    private void setOnBuyFeaturesClickListener(final int position, @NotNull final OnBuyFeaturesClickListener buyFeaturesClickListener) {
        featureBadgesView.setListener(new FeatureBadgesContract.View.Listener() {
            @Override
            public void onBuyMoreFeaturesClick() {
                buyFeaturesClickListener.onBuyFeaturesClick(position);
            }
        });
    }

    private void fillFeatures(Ad ad) {
        featureBadgesView.setFeatures(ad.getFeatures());
    }

    public void animateNewFeatures(Set<Feature> features) {
        for (Feature feature : features) {
            View badgeView = featureBadgesView.findBadgeFor(feature.getGroup());
            if (badgeView != null) {
                // Rotates by 8 degrees with a two-cycle interpolator over 250 ms, so the badge
                // rocks twice and ends where it began. Features without a badge view are skipped.
                badgeView.animate().rotationBy(8.0f).setInterpolator(new CycleInterpolator(2)).setDuration(250).start();
            }
        }
    }

    @Override
    protected void setRowEnabled(boolean enabled) {
        super.setRowEnabled(enabled);

        UiUtils.setEnabled(featureBadgesView, enabled);
        UiUtils.setEnabled(rootView, enabled);
    }
}
