/*
 * Screen where the user picks feature options for one ad and pays for them. It reads the ad id and
 * Features from the launching intent built by forAd, lists them through an anonymous
 * AdFeaturesAdapter whose preselection comes from the order controller's selection map, and pushes
 * every selection change back into that controller. The proceed button asks the controller to
 * create an order; the controller's InvalidatedEvent refreshes the UI and, once the order exists,
 * hands it to AdFeaturesPaymentFlowController, whose completed and failed events either finish the
 * screen with a result or report the failure. The order controller is retained across
 * configuration changes and stays on the event bus until the activity finishes, while analytics
 * begin, attempt, success, fail and cancel events are sent along the way.
 */
package be.syvirex.m.features;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Toast;

import be.syvirex.m.R;
import be.syvirex.m.activities.ShBaseDrawerActivity;
import be.syvirex.m.widget.AdFeaturesPicturesView;
import be.syvirex.m.widget.ButtonBarWidget;

import java.io.Serializable;

import nl.brisabex.android.MpApplication;
import nl.brisabex.android.datamodel.Ad;
import nl.brisabex.android.datamodel.Features;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Acts as the adapter's selection listener and as the click listener of the proceed button.
 */
public class AdFeaturesListActivity extends ShBaseDrawerActivity implements AdFeaturesAdapter.OnAdFeatureOptionSelectedListener,
        View.OnClickListener {

    public static final int REQUEST_CODE = 994;
    /**
     * Result code used with setResult once payment completes; the result intent carries the ad id
     * and the bought features.
     */
    public static final int RESULT_CODE_FEATURES_BOUGHT = 9;

    private static final String STATE_CONTROLLER_STATE = "controller_state";
    public static final String EXTRA_AD_ID = "ad_id";
    public static final String EXTRA_FEATURES = "features";
    public static final String EXTRA_STARTED_FROM = "started_from";
    /**
     * Saved with the instance state so a cancel already reported is not reported again after
     * recreation.
     */
    private static final String STATE_CANCEL_REPORTED = "cancel_reported";

    /**
     * Both the ad id and the features extras are required: onCreate throws if either is missing.
     */
    public static Intent forAd(Context context, Ad ad, String startedFrom) {
        Intent activity = new Intent(context, AdFeaturesListActivity.class);
        activity.putExtra(EXTRA_AD_ID, ad.getAdId());
        activity.putExtra(EXTRA_FEATURES, ad.getFeatures());
        activity.putExtra(EXTRA_STARTED_FROM, startedFrom);
        return activity;
    }

    private String adId;
    private String startedFrom;
    private AdFeaturesOrderController orderController;
    private AdFeaturesPaymentFlowController paymentFlowController;

    private RecyclerView featuresView;
    private AdFeaturesPicturesView picturesView;
    private ButtonBarWidget buttons;
    /**
     * Set when a user-cancelled payment has been reported, so onBackPressed does not send a second
     * cancel.
     */
    private boolean cancelReported = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ad_features_list);

        this.adId = getIntent().getStringExtra(EXTRA_AD_ID);
        Features features = (Features) getIntent().getSerializableExtra(EXTRA_FEATURES);
        if (adId == null || features == null) {
            throw new IllegalArgumentException("Ad id or features not found in arguments");
        }
        this.startedFrom = getIntent().getStringExtra(EXTRA_STARTED_FROM);

        // Reusing the retained controller keeps an in-flight order and the current selections
        // across a rotation.
        orderController = (AdFeaturesOrderController) getLastCustomNonConfigurationInstance();
        if (orderController == null) {
            orderController = new AdFeaturesOrderController(adId);
            MpApplication.getEventBus().register(orderController);
        }
        // The payment flow controller has no fields of its own, so a fresh instance per creation
        // is enough.
        paymentFlowController = new AdFeaturesPaymentFlowController();
        featuresView = (RecyclerView) findViewById(R.id.features);
        picturesView = (AdFeaturesPicturesView) findViewById(R.id.feature_pictures);
        buttons = (ButtonBarWidget) findViewById(R.id.button_bar);

        boolean picturesVisible = getResources().getBoolean(R.bool.ad_features_pictures_visible);
        picturesView.setVisibility(picturesVisible ? View.VISIBLE : View.GONE);
        // Button slot 2 is the proceed button, wired to this activity's onClick; slot 1 is hidden.
        buttons.setButton(2, 0, R.string.go_further, this);
        buttons.setButtonVisible(1, false);

        featuresView.setLayoutManager(new LinearLayoutManager(this));
        // Preselection reads the controller's map by feature group, so after recreation the
        // spinners show the retained choices.
        featuresView.setAdapter(new AdFeaturesAdapter(this, features, this) {
            @Override
            @Nullable
            protected Feature.BuyableOption getSelectedOption(Feature feature) {
                return orderController.getSelectedFeatures().get(feature.getGroup());
            }
        });
        picturesView.setFeatures(features, getSupportFragmentManager());

        updateSummaryView();
        updateUi();

        // Must run after orderController is assigned, since it compares the saved state with the
        // controller's current state.
        checkForMissedStateChange(savedInstanceState);

        // The retained controller stays registered across recreation; a newly built one is
        // registered above. "begin" is tracked only on first creation.
        if (savedInstanceState == null) {
            MpApplication.getGaTracker().sendBegin(startedFrom, "FeatureAd", "Adyen", null);
        } else {
            cancelReported = savedInstanceState.getBoolean(STATE_CANCEL_REPORTED, false);
        }
        // The activity registers last, after the views and controllers it reacts to are set up.
        MpApplication.getEventBus().register(this);
    }


    /**
     * While the activity was being recreated, the old instance was unregistered in onDestroy and
     * the new one registers only at the end of onCreate, so an InvalidatedEvent posted in between
     * is missed. A saved CREATING_ORDER state compared with the current state replays it: for
     * example saved CREATING_ORDER and now ORDER_CREATED starts the payment flow.
     */
    private void checkForMissedStateChange(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            AdFeaturesOrderController.State oldState = (AdFeaturesOrderController.State) savedInstanceState.getSerializable
                    (STATE_CONTROLLER_STATE);
            if (oldState == AdFeaturesOrderController.State.CREATING_ORDER) {
                AdFeaturesOrderController.State currentState = orderController.getState();
                if (currentState == AdFeaturesOrderController.State.ORDER_CREATED) {
                    onOrderCreated();
                } else if (currentState == AdFeaturesOrderController.State.ERROR) {
                    onError();
                }
            }
        }
    }

    /**
     * Posted by the controller on every state change; the button state is refreshed each time, and
     * the two outcome states trigger payment or an error message.
     */
    public void onEvent(AdFeaturesOrderController.InvalidatedEvent event) {
        updateUi();
        AdFeaturesOrderController.State state = orderController.getState();
        if (state == AdFeaturesOrderController.State.ORDER_CREATED) {
            onOrderCreated();
        } else if (state == AdFeaturesOrderController.State.ERROR) {
            onError();
        }
    }

    /**
     * The order must be read before reset, which clears it; resetting returns the controller to
     * INITED so the same order is not handed off twice and a new createOrder is accepted.
     */
    private void onOrderCreated() {
        paymentFlowController.startPaymentFlow(this, orderController.getOrder());
        orderController.reset();
    }

    /**
     * The error resource id is read before reset clears it to 0.
     */
    private void onError() {
        Toast.makeText(this, orderController.getLastErrorResId(), Toast.LENGTH_SHORT).show();
        orderController.reset();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 1236 is the request code startPaymentFlow passes to startActivityForResult, so only that
        // result goes to the payment flow controller.
        if (requestCode == 1236) {
            paymentFlowController.onPaymentFlowFinished(resultCode, data);
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    public void onEvent(final AdFeaturesPaymentFlowController.AdFeaturesPaymentCompletedEvent event) {
        // Payment events go to every bus subscriber, so only events for this screen's ad are
        // handled.
        if (adId.equals(event.adId)) {
            MpApplication.getGaTracker().sendSuccess(startedFrom, "FeatureAd", "Adyen", null);

            Intent data = new Intent();
            data.putExtra(EXTRA_AD_ID, event.adId);
            data.putExtra(EXTRA_FEATURES, (Serializable) event.features);
            setResult(RESULT_CODE_FEATURES_BOUGHT, data);
            finish();
        }
    }

    /**
     * A failure keeps the screen open; a user cancel is reported once and remembered, any other
     * failure shows a toast and reports a fail.
     */
    public void onEvent(AdFeaturesPaymentFlowController.AdFeaturesPaymentFailedEvent event) {
        if (adId.equals(event.adId)) {
            if (event.isCancelledByUser) {
                MpApplication.getGaTracker().sendCancel(startedFrom, "FeatureAd", "Adyen", null);
                cancelReported = true;
            } else {
                Toast.makeText(this, R.string.error_message_payment_failed, Toast.LENGTH_SHORT).show();
                MpApplication.getGaTracker().sendFail(startedFrom, "FeatureAd", "Adyen", null);
            }
        }
    }

    /**
     * While an order is being created the proceed slot shows a progress bar; the button is enabled
     * only when at least one option is selected.
     */
    private void updateUi() {
        if (buttons != null) {
            if (orderController.getState() == AdFeaturesOrderController.State.CREATING_ORDER) {
                putUiIntoWaitingState();
            } else {
                putUiIntoContentState();
            }

            buttons.setButtonEnabled(2, !orderController.getSelectedFeatures().isEmpty());
        }
    }


    private void putUiIntoContentState() {
        buttons.removeCustomView(2);
    }

    private void putUiIntoWaitingState() {
        buttons.setCustomView(2, R.layout.progress_bar);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        return orderController;
    }

    /**
     * The controller state saved here is what checkForMissedStateChange compares against after
     * recreation.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable(STATE_CONTROLLER_STATE, orderController.getState());
        outState.putBoolean(STATE_CANCEL_REPORTED, cancelReported);
    }

    /**
     * The activity always leaves the bus, but the controller only when finishing, because on a
     * configuration change it is retained and reused by the next instance.
     */
    @Override
    protected void onDestroy() {
        MpApplication.getEventBus().unregister(this);
        if (isFinishing()) {
            MpApplication.getEventBus().unregister(orderController);
        }
        super.onDestroy();
    }

    @Override
    protected String getActivityTitle() {
        return getString(R.string.buy_ad_features_button_text);
    }

    /**
     * The controller keys selections by group, so picking an option replaces any earlier option of
     * the same group.
     */
    @Override
    public void onAdFeatureOptionSelected(@NonNull Feature.BuyableOption option) {
        orderController.addToOrder(option);
        picturesView.showPictureFor(option.getFeature());
        updateSummaryView();
        updateUi();
    }

    @Override
    public void onAdFeatureUnselected(@NotNull Feature feature) {
        orderController.removeFromOrder(feature);
        updateSummaryView();
        updateUi();
    }

    /**
     * Posted by the pictures view; starts the phone-call purchase path for this ad.
     */
    public void onEvent(AdFeaturesPicturesView.StartTopUpCallRequestEvent event) {
        paymentFlowController.startPhoneCallFlow(adId, getSupportFragmentManager(), getGaScreenName());
    }

    public AdFeaturesOrderController getOrderController() {
        return orderController;
    }

    private void updateSummaryView() {
    }

    /**
     * The only click source is the proceed button; createOrder ignores repeated calls while an
     * order is already being created.
     */
    @Override
    public void onClick(View v) {
        MpApplication.getGaTracker().sendAttempt(startedFrom, "FeatureAd", "Adyen", null);
        orderController.createOrder();
    }

    @Override
    public void onBackPressed() {
        // Back press counts as a cancel unless a user-cancelled payment was already reported.
        if (!cancelReported) {
            MpApplication.getGaTracker().sendCancel(startedFrom, "FeatureAd", "Adyen", null);
        }
        super.onBackPressed();
    }
}
