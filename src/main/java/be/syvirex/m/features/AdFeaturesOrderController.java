/*
 * Tracks which option is selected per feature group for one ad and turns that selection into a
 * server order. createOrder queues a CreateAdFeaturesOrderRequest and moves to CREATING_ORDER; the
 * request's created or failed event, received only while this object is registered on the event
 * bus, moves it to ORDER_CREATED or ERROR. Every state change except reset posts an
 * InvalidatedEvent so the screen can re-read state, order and error. Callers consume the outcome
 * and then call reset to return to INITED.
 */
package be.syvirex.m.features;

import be.syvirex.m.network.requests.adfeature.CreateAdFeaturesOrderRequest;

import java.io.Serializable;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import nl.brisabex.android.MpApplication;

import org.jetbrains.annotations.NotNull;

/**
 * Controller used to generate an order for ad features.
 * <p/>
 * A suitable scenario for this to work as follows:
 * 1.) Keep an instance of this class (a member field in AdFeaturesListActivity for example)
 * 2.) Select features you want to purchase
 * 3.) Invoke createOrder() when the features should be paid for.
 * 4.) Listen for events from this class to determine whether ordering succeeded in order to progress to payment
 */
public class AdFeaturesOrderController {
    /**
     * INITED goes to CREATING_ORDER via createOrder, then to ORDER_CREATED or ERROR via the
     * request events, and back to INITED via reset.
     */
    public static enum State {
        INITED,
        CREATING_ORDER,
        ORDER_CREATED,
        ERROR
    }

    public static class AdFeaturesOrder implements Serializable {
        public final String adId;
        @NotNull public final Set<Feature.BuyableOption> options;
        public final String orderId;
        public final String paymentUrl;

        public AdFeaturesOrder(String adId, @NotNull Collection<Feature.BuyableOption> options, String orderId, String paymentUrl) {
            this.adId = adId;
            // The options are copied into an unmodifiable set, so later changes to the passed
            // collection do not affect the order and equal options collapse into one.
            this.options = Collections.unmodifiableSet(new HashSet<>(options));
            this.orderId = orderId;
            this.paymentUrl = paymentUrl;
        }
    }

    public static class InvalidatedEvent {}

    private State state = State.INITED;
    /**
     * Keyed by feature group, so the order holds at most one option per group.
     */
    @NotNull private Map<Feature.Group, Feature.BuyableOption> selectedFeatures = new HashMap<>();
    private final String adId;

    private AdFeaturesOrder order;
    private int lastErrorResId;

    AdFeaturesOrderController(String adId) {
        this.adId = adId;
    }

    void addToOrder(Feature.BuyableOption option) {
        selectedFeatures.put(option.getFeature().getGroup(), option);
    }

    void removeFromOrder(Feature feature) {
        selectedFeatures.remove(feature.getGroup());
    }

    /**
     * Returns the live map rather than a copy, so changes made through it change what createOrder
     * sends.
     */
    @NotNull
    public Map<Feature.Group, Feature.BuyableOption> getSelectedFeatures() {
        return selectedFeatures;
    }

    /**
     * Calls while a request is in flight are ignored, preventing duplicate orders; the request
     * takes the selected options as they are at this moment.
     */
    void createOrder() {
        if (state != State.CREATING_ORDER) {
            state = State.CREATING_ORDER;

            CreateAdFeaturesOrderRequest request = new CreateAdFeaturesOrderRequest(adId, selectedFeatures.values());
            MpApplication.getRequestQueue().add(request);

            notifyInvalidated();
        }
    }

    /**
     * The order is built from the server's response, and any earlier error is cleared.
     */
    public void onEvent(CreateAdFeaturesOrderRequest.AdFeaturesOrderCreatedEvent event) {
        order = new AdFeaturesOrder(event.adId, event.options, event.orderId, event.paymentUrl);
        lastErrorResId = 0;
        state = State.ORDER_CREATED;
        notifyInvalidated();
    }

    public void onEvent(CreateAdFeaturesOrderRequest.CreateAdFeaturesOrderRequestFailedEvent event) {
        // A string resource id, which the activity shows as a toast.
        lastErrorResId = event.getUserFriendlyMessage();
        order = null;
        state = State.ERROR;
        notifyInvalidated();
    }

    private void notifyInvalidated() {
        MpApplication.getEventBus().post(new InvalidatedEvent());
    }

    public State getState() {
        return state;
    }

    public AdFeaturesOrder getOrder() {
        return order;
    }

    public int getLastErrorResId() {
        return lastErrorResId;
    }

    /**
     * The selection map is kept and no InvalidatedEvent is posted.
     */
    public void reset() {
        state = State.INITED;
        order = null;
        lastErrorResId = 0;
    }
}
