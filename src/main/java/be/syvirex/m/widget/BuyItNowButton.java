/*
 * Turns a button into the trigger for a buy-it-now request. A click shows a checking text,
 * disables the button and queues a BuyItNowRequest for the listener's ad id. While attached to a
 * window, the button is registered on the application event bus, whose success and failure events
 * carry an ad id. Only events whose ad id equals the listener's reach the listener, yet every
 * event received returns the button to its initial text and enabled state. Until setListener is
 * called, a no-op listener with ad id "0" is used.
 */
package be.syvirex.m.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;

import be.syvirex.m.R;
import be.syvirex.m.network.requests.BuyItNowRequest;

import nl.brisabex.android.MpApplication;

import org.jetbrains.annotations.NotNull;

/**
 * Button that requests the buy-it-now payment url for the ad of its listener
 * and reports the result back to that listener.
 */
public class BuyItNowButton extends Button implements OnClickListener {

    /**
     * Sub class this interface and register it with {@link BuyItNowButton#setListener(BuyItNowListener)}
     */
    public interface BuyItNowListener {

        public String getAdId();
        public void onStartBuyItNowFlow(String buyItNowPaymentUrl);
        public void onError(int userFriendlyErrorMessage);

    }

    /**
     * Default listener, so that listener is never null before setListener; its callbacks do
     * nothing.
     */
    private static final BuyItNowListener EMPTY_LISTENER = new BuyItNowListener() {
        @Override
        public String getAdId() {
            return "0";
        }

        @Override
        public void onStartBuyItNowFlow(String buyItNowPaymentUrl) {
            // empty
        }

        @Override
        public void onError(int userFriendlyErrorMessage) {
            // empty
        }
    };

    public BuyItNowButton(Context context) {
        super(context);
        init();
    }

    public BuyItNowButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public BuyItNowButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    public BuyItNowButton(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    private void init() {
        reset();
        setOnClickListener(this);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Paired with unregister in onDetachedFromWindow, so results arrive only while attached; a
        // result that comes in while detached leaves the button disabled with the checking text.
        MpApplication.getEventBus().register(this);
    }

    public void onEvent(BuyItNowRequest.BuyItNowRequestSucceededEvent event) {
        if (event.adId.equals(listener.getAdId())) {
            listener.onStartBuyItNowFlow(event.buyItNowPaymentUrl);
        }
        reset();
    }

    public void onEvent(BuyItNowRequest.BuyItNowRequestFailedEvent event) {
        if (event.adId.equals(listener.getAdId())) {
            listener.onError(event.getUserFriendlyMessage());
        }
        reset();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        MpApplication.getEventBus().unregister(this);
    }

    public void reset() {
        setText(R.string.buy_it_now);
        setEnabled(true);
    }

    @Override
    public void onClick(View v) {
        setText(R.string.checking);
        // Disabling blocks further clicks until an event resets the button, so each button queues
        // one request at a time through clicks.
        setEnabled(false);
        callApi();
    }

    private void callApi() {
        BuyItNowRequest request = new BuyItNowRequest(listener.getAdId());
        MpApplication.getRequestQueue().add(request);
    }

    public void setListener(@NotNull BuyItNowListener listener) {
        this.listener = listener;
    }

    @NotNull private BuyItNowListener listener = EMPTY_LISTENER;

}
