/*
 * Runs the payment for an ad features order, either by launching PaymentActivity for a result or
 * through a top-up phone-call dialog, and turns each outcome into event-bus events. The host
 * activity must forward onActivityResult for the request code used in startPaymentFlow to
 * onPaymentFlowFinished. On completion each option's feature expiration is updated, then an
 * AdFeaturesBoughtEvent and an AdFeaturesPaymentCompletedEvent are posted in that order; a failure
 * or cancel posts an AdFeaturesPaymentFailedEvent.
 */
package be.syvirex.m.features;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.FragmentManager;

import be.syvirex.m.activities.PaymentActivity;
import be.syvirex.m.fragments.dialogs.TopUpAdDialogFragment;
import be.syvirex.m.util.Caller;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import nl.brisabex.android.MpApplication;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Controller used to unify the flow of payments for purchasing ad features.
 * This includes both the payment through PaymentActivity and the payment by phone call.
 *
 * The outcome of a payment is posted on the event bus.
 */
public class AdFeaturesPaymentFlowController {
    public static final int RESULT_CODE_PAYMENT_COMPLETED = 346;
    public static final int RESULT_CODE_PAYMENT_FAILED = 8;
    public static final int RESULT_CODE_PAYMENT_CANCELLED_BY_USER = 7;

    /**
     * Carries the distinct features of the paid options; the list activity uses it to finish with
     * a result.
     */
    public static class AdFeaturesPaymentCompletedEvent {
        public final String adId;
        @NotNull public final Set<Feature> features;

        public AdFeaturesPaymentCompletedEvent(String adId, @NotNull Collection<Feature.BuyableOption> options) {
            this.adId = adId;
            features = new HashSet<>();
            for(Feature.BuyableOption option: options) {
                features.add(option.getFeature());
            }
        }
    }

    /**
     * Built from the same ad id and options as the completed event and posted just before it.
     */
    public static class AdFeaturesBoughtEvent {
        public final String adId;
        @NotNull public final Set<Feature> features;

        public AdFeaturesBoughtEvent(String adId, @NotNull Collection<Feature.BuyableOption> options) {
            this.adId = adId;
            features = new HashSet<>();
            for(Feature.BuyableOption option: options) {
                features.add(option.getFeature());
            }
        }
    }

    public static class AdFeaturesPaymentFailedEvent {
        public final String adId;
        public final boolean isCancelledByUser;

        public AdFeaturesPaymentFailedEvent(String adId, boolean isCancelledByUser) {
            this.adId = adId;
            this.isCancelledByUser = isCancelledByUser;
        }
    }

    /**
     * In the phone-call path any call is treated as a purchase of the single omhoog1x option, with
     * an empty order id and payment URL.
     */
    private class TopUpCallListener implements Caller.CallListener {
        private final String adId;

        private TopUpCallListener(String adId) {
            this.adId = adId;
        }

        @Override
        public void onCall(String phoneNumber) {
            HashSet<Feature.BuyableOption> features = new HashSet<>();
            features.add(Feature.BuyableOption.omhoog1x());
            final AdFeaturesOrderController.AdFeaturesOrder omhoogOrder = new AdFeaturesOrderController.AdFeaturesOrder(adId, features, "", "");

            //Post the event in the UI thread, some time from now
            MpApplication.runInUiThread(new Runnable() {
                @Override
                public void run() {
                    onPaymentCompleted(omhoogOrder);
                }
            }, 750L);
        }

    }

    public AdFeaturesPaymentFlowController() {
    }

    /**
     * The request code 1236 is what the list activity checks before forwarding the result here.
     */
    void startPaymentFlow(Activity activity, AdFeaturesOrderController.AdFeaturesOrder order) {
        Intent paymentActivity = PaymentActivity.forOrder(activity, order);

        activity.startActivityForResult(paymentActivity,
                1236);
    }

    void onPaymentFlowFinished(int resultCode, Intent data) {
        // A result without data is treated as a user cancel with no order; result codes other than
        // the three handled below post no event.
        if (data == null) {
            onPaymentFailed(null, true);
        } else {
            // The order comes back from PaymentActivity in the "extra_info" extra.
            AdFeaturesOrderController.AdFeaturesOrder order = (AdFeaturesOrderController.AdFeaturesOrder) data.getSerializableExtra("extra_info");
            if (resultCode == RESULT_CODE_PAYMENT_COMPLETED) {
                onPaymentCompleted(order);
            } else if (resultCode == RESULT_CODE_PAYMENT_FAILED) {
                onPaymentFailed(order, false);
            } else if (resultCode == RESULT_CODE_PAYMENT_CANCELLED_BY_USER) {
                onPaymentFailed(order, true);
            }
        }
    }


    /**
     * Expiration times are updated before either event is posted; the bought event precedes the
     * completed event, which is the one that makes the list activity finish.
     */
    private void onPaymentCompleted(AdFeaturesOrderController.AdFeaturesOrder order) {
        for (Feature.BuyableOption option: order.options) {
            option.updateFeatureExpirationTime();
        }
        AdFeaturesBoughtEvent event = new AdFeaturesBoughtEvent(order.adId, order.options);
        MpApplication.getEventBus().post(event);

        AdFeaturesPaymentCompletedEvent completedEvent = new AdFeaturesPaymentCompletedEvent(order.adId, order.options);
        MpApplication.getEventBus().post(completedEvent);
    }

    private void onPaymentFailed(@Nullable AdFeaturesOrderController.AdFeaturesOrder order, boolean isCancelledByUser) {
        AdFeaturesPaymentFailedEvent event = new AdFeaturesPaymentFailedEvent(
                order == null ? "-1" : order.adId,
                isCancelledByUser);
        MpApplication.getEventBus().post(event);
    }

    /**
     * The dialog receives a TopUpCallListener for this ad, so a call made from it leads to
     * onPaymentCompleted.
     */
    void startPhoneCallFlow(String adId, FragmentManager fragmentManager, String startedFrom) {
        TopUpAdDialogFragment topUpAdDialogFragment = TopUpAdDialogFragment.withParams(adId, startedFrom);
        topUpAdDialogFragment.setCallListener(new TopUpCallListener(adId));
        topUpAdDialogFragment.show(fragmentManager, null);
    }
}
