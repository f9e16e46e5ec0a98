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
 * extends MultipageItemsController that knows how to work with Ads.
 */
public abstract class MultipageAdsController extends MultipageItemsController<Ad> {

    protected MultipageAdsController(@Nullable final Comparator<Ad> adComparator) {
        super(adComparator);
    }

    protected MultipageAdsController() {
        super();
    }

    /**
     * Call this to fetch details for this ad. A response will arrive after the details are fetched.
     *
     * @param ad          The Ad to fetch the details for.
     */
    public void getAdDetails(final Ad ad) {
        MpApplication.getAdController().getAdDetails(ad.getAdId());
    }

    public void onEvent(final AdDetailsRequest.AdDetailsUpdatedEvent event) {
        // forEachItem matches by equals() against the event's ad. The callback runs once per
        // matching cached ad, and there may be several.
        final boolean updated = forEachItem(event.getAd(), new MultipageItemsController2.RunnableForEachItem<Ad>() {
            @Override
            public void run(Ad ad, int index) {
                updateAdDetails(index, ad, event.getAd());
            }
        });

        if (updated) {
            // Listeners are invalidated only when at least one cached ad matched, so details for
            // ads not in this list cause no event.
            MpApplication.getEventBus().post(new Ad.AdInvalidatedEvent(event.getAd().getAdId(), event.getPart()));
        }
    }

    /**
     * The freshly loaded details object replaces the list item at position. First it gets the
     * values only the list copy holds.
     */
    protected void updateAdDetails(int position, Ad ad, Ad details) {
        // Keep the distance in memory, if we have one, d'oh
        int distance = ad.getDistanceInMeters();
        // -1 means the list copy has no distance, and then details keeps its own value.
        if (distance != -1) {
            details.setDistanceInMeters(distance);
        }

        // Keep the ad's top-ad status
        details.is_top_ad = ad.is_top_ad;

        // Keep additional information of the ad, if the detail ad doesn't have it
        mergeFeatures(ad, details);

        items.set(position, details);
    }

    /**
     * If the ad object in memory has more features than the details object, copy its features to
     * the details object.
     */
    private void mergeFeatures(Ad detailsToMergeInto, Ad detailsToMergeFrom) {
        // Features go from the first argument (the list copy) into the second (details). This
        // happens only when the list copy has strictly more, so equal sizes keep the details' set.
        if (detailsToMergeInto.getFeatures().size() > detailsToMergeFrom.getFeatures().size()) {
            detailsToMergeFrom.setFeatures(detailsToMergeInto.getFeatures());
        }
    }

    public void onEvent(final AdDetailsRequest.AdDetailsRequestFailedEvent event) {
        final boolean updated = forEachItem(event.getAd(), new MultipageItemsController2.RunnableForEachItem<Ad>() {
            @Override
            public void run(Ad ad, int index) {
                // index comes from forEachItem's copy of the list. It points at the same item as
                // long as the list is not resized meanwhile.
                getItems().get(index).setState(Ad.State.ERROR);
                getItems().get(index).setUserFriendlyErrorMessage(event.getUserFriendlyMessage());
            }
        });

        if (updated) {
            final Ad.AdInvalidatedEvent invalidEvent = new Ad.AdInvalidatedEvent(event.getAd().getAdId());
            MpApplication.getEventBus().post(invalidEvent);
        }
    }

    // Functionality for remembering that an ad just bought some features.

    /**
     * Handles the event posted when features were bought for an ad.
     */
    public void onEvent(final AdFeaturesPaymentFlowController.AdFeaturesBoughtEvent event) {
        // Remember this for later, in case the ad is reloaded immediately after the features were bought.
        pendingFeatures.put(event.adId, event.features);

        // A bare Ad built from the id is only a probe for forEachItem's equals() match.
        final boolean updated = forEachItem(new Ad(event.adId), new MultipageItemsController2.RunnableForEachItem<Ad>() {
            @Override
            public void run(Ad ad, int index) {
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
    public void reset() {
        super.reset();
        pendingFeatures.clear();
    }

    @Override
    public void addItem(int location, Ad ad) {
        // Features are activated before super.addItem() sorts and posts the invalidated event, so
        // listeners see them.
        activatePendingFeatures(ad);
        super.addItem(location, ad);
    }

    @Override
    public void addItems(@Nullable List<? extends Ad> itemList) {
        // A null list has nothing to activate. super.addItems() still creates the list and
        // notifies.
        if (itemList != null) {
            for (Ad ad : itemList) {
                activatePendingFeatures(ad);
            }
        }
        super.addItems(itemList);
    }

    /**
     * if there are any pending features for the passed-in Ad, apply them to the ad.
     */
    private void activatePendingFeatures(Ad ad) {
        Set<Feature> features = pendingFeatures.get(ad.getAdId());
        if (features != null) {
            ad.activateFeatures(features);
        }
    }
}
