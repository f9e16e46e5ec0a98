package be.syvirex.m.controllers;

import be.syvirex.m.features.AdFeaturesPaymentFlowController;
import be.syvirex.m.features.Feature;
import be.syvirex.m.network.requests.AdDetailsRequest;

import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import nl.brisabex.android.MpApplication;
import nl.brisabex.android.datamodel.Ad;

import org.jetbrains.annotations.Nullable;

/**
 * extends {@link MultipageItemsController2} with Ad-specific functionality.
 */
public abstract class MultipageAdsController2 extends MultipageItemsController2<Ad> {

    /**
     * {@inheritDoc}
     */
    protected MultipageAdsController2(@Nullable final Comparator<Ad> adComparator) {
        super(adComparator);
    }

    /**
     * {@inheritDoc}
     */
    protected MultipageAdsController2() {
    }

    /**
     * Call this to fetch details for this ad. A response will arrive after the details are fetched.
     *
     * @param ad The Ad to fetch the details for.
     */
    public void getAdDetails(final Ad ad) {
        MpApplication.getAdController().getAdDetails(ad.getAdId());
    }

    @SuppressWarnings("unused")
    public void onEvent(final AdDetailsRequest.AdDetailsUpdatedEvent event) {
        // The callback runs for every cached ad equal to the event's ad. updated is false when
        // none matched, and then no event is posted.
        final boolean updated = forEachItem(event.getAd(), new RunnableForEachItem<Ad>() {
            @Override
            public void run(Ad ad, int position) {
                updateAdDetails(position, ad, event.getAd());
            }
        });

        if (updated) {
            MpApplication.getEventBus().post(new Ad.AdInvalidatedEvent(event.getAd().getAdId(), event.getPart()));
        }
    }

    // Subclass can override to do extra ad-specific stuff with the newly loaded ad.
    // Default implementation carries over some things from the cache that are not available in the new ad.
    protected void updateAdDetails(final int position, Ad ad, Ad details) {
        // Keep the distance in memory, if we have one, d'oh
        int distance = ad.getDistanceInMeters();
        // -1 means the list copy has no distance, and then details keeps its own value.
        if (distance != -1) {
            details.setDistanceInMeters(distance);
        }

        // Keep the ad's top-ad status
        details.is_top_ad = ad.is_top_ad;

        // carry over the extra info that was in the ad previously
        details.setExtraInfo(ad.getExtraInfo());

        // Keep additional information of the ad, if the detail ad doesn't have it
        mergeFeatures(ad, details);

        // position comes from forEachItem's copy. setItem() neither sorts nor posts an event; the
        // caller posts AdInvalidatedEvent.
        setItem(position, details);
    }

    /**
     * If the ad object in memory has more features than the details object, copy its features to
     * the details object.
     */
    private void mergeFeatures(Ad detailsToMergeInto, Ad detailsToMergeFrom) {
        // Features go from the first argument (the list copy) into the second (details). This
        // happens only when the list copy has strictly more.
        if (detailsToMergeInto.getFeatures().size() > detailsToMergeFrom.getFeatures().size()) {
            detailsToMergeFrom.setFeatures(detailsToMergeInto.getFeatures());
        }
    }

    @SuppressWarnings("unused")
    public void onEvent(final AdDetailsRequest.AdDetailsRequestFailedEvent event) {
        final boolean updated = forEachItem(event.getAd(), new RunnableForEachItem<Ad>() {
            @Override
            public void run(Ad ad, int position) {
                // The error goes on the cached ad itself, and the event tells listeners to redraw
                // it.
                getItems().get(position).setState(Ad.State.ERROR);
                getItems().get(position).setUserFriendlyErrorMessage(event.getUserFriendlyMessage());
            }
        });

        if (updated) {
            final Ad.AdInvalidatedEvent invalidEvent = new Ad.AdInvalidatedEvent(event.getAd().getAdId());
            MpApplication.getEventBus().post(invalidEvent);
        }
    }

    // Functionality for remembering that an ad just bought some features.

    @SuppressWarnings("unused")
    /**
     * Handles the event posted when features were bought for an ad.
     */
    public void onEvent(final AdFeaturesPaymentFlowController.AdFeaturesBoughtEvent event) {
        // Remember this for later, in case the ad is reloaded immediately after the features were bought.
        pendingFeatures.put(event.adId, event.features);

        // A bare Ad built from the id is only a probe for forEachItem's equals() match.
        final boolean updated = forEachItem(new Ad(event.adId), new RunnableForEachItem<Ad>() {
            @Override
            public void run(Ad ad, int position) {
                ad.activateFeatures(event.features);
            }
        });

        if (updated) {
            final Ad.AdInvalidatedEvent invalidEvent = new Ad.AdInvalidatedEvent(event.adId);
            MpApplication.getEventBus().post(invalidEvent);
        }
    }

    /**
     * Maps ad id to the features bought for it. Entries stay until reset(), so every later add of
     * that ad activates them again.
     */
    private Map<String, Set<Feature>> pendingFeatures = new HashMap<String, Set<Feature>>();

    @Override
    public MultipageItemsController2<Ad> reset() {
        // super.reset() keeps the items, so items already in the list keep their activated
        // features while the pending record is dropped.
        pendingFeatures.clear();
        return super.reset();
    }

    @Override
    public MultipageItemsController2<Ad> addItem(int position, Ad ad) {
        // Features are activated before super.addItem() sorts the list. No invalidated event is
        // posted here.
        activatePendingFeatures(ad);
        return super.addItem(position, ad);
    }

    @Override
    public MultipageItemsController2<Ad> addItems(@Nullable List<? extends Ad> itemList) {
        // A null list has nothing to activate, and super.addItems() also ignores it.
        if (itemList != null) {
            for (Ad ad : itemList) {
                activatePendingFeatures(ad);
            }
        }
        return super.addItems(itemList);
    }

    /**
     * if there are any pending features for the passed-in {@link Ad}, apply them to the ad.
     */
    private void activatePendingFeatures(Ad ad) {
        Set<Feature> features = pendingFeatures.get(ad.getAdId());
        if (features != null) {
            ad.activateFeatures(features);
        }
    }
}
