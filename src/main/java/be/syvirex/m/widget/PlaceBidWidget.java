/*
 * Lets the user type a bid amount and submit it with either the button or the keyboard's Done
 * action. The host supplies the minimum bid and receives the amount in cents through
 * PlaceBidCallbacks. Until the host sets callbacks, a no-op instance with a minimum of 0 is used,
 * so the code never has to check for null. Child views are looked up in onFinishInflate; after
 * that, every invalidate, text change and setEnabled call recomputes the hint or the button's
 * enabled state.
 */
package be.syvirex.m.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import be.syvirex.m.R;

import nl.brisabex.android.utils.DecimalDigitsInputFilter;
import nl.brisabex.android.utils.PriceUtils;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PlaceBidWidget extends FrameLayout implements TextWatcher, EditText.OnEditorActionListener, View.OnClickListener {

    /**
     * Fallback used when no callbacks, or null, are given. Its minimum of 0 makes the hint show
     * the generic text.
     */
    private static final PlaceBidCallbacks EMPTY_CALLBACKS = new PlaceBidCallbacks() {
        @Override
        public int getMinBidInCents() {
            return 0;
        }

        @Override
        public void onPlaceBidClick(int amountInCents) {
        }
    };

    @NotNull
    private PlaceBidCallbacks callbacks = EMPTY_CALLBACKS;

    private EditText bidAmountView;
    private Button placeBidView;

    /**
     * Guards invalidate, which can run before onFinishInflate has found the child views.
     */
    private boolean isInflated = false;



    public PlaceBidWidget(Context context) {
        super(context);
        init();
    }

    public PlaceBidWidget(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public PlaceBidWidget(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        // Removes any existing children before inflating, so the layout's views become the only
        // children.
        removeAllViews();
        inflate(getContext(), R.layout.widget_place_bid, this);
    }

    @SuppressLint("WrongViewCast")
    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        bidAmountView = findViewById(R.id.bid_amount);
        placeBidView = findViewById(R.id.placeBidButton);

        bidAmountView.setFilters(new InputFilter[]{new DecimalDigitsInputFilter(2)});
        bidAmountView.addTextChangedListener(this);
        bidAmountView.setOnEditorActionListener(this);

        placeBidView.setOnClickListener(this);

        isInflated = true;
    }

    @Override
    protected void dispatchSaveInstanceState(SparseArray<Parcelable> container) {
        super.dispatchSaveInstanceState(container);
    }

    @Override
    public void invalidate() {
        super.invalidate();

        // Each invalidate refreshes the hint from the current minimum bid and, while the widget is
        // enabled, the button state, so new callbacks take effect without further calls.
        if (isInflated) {
            updateMinBidText();
            if (isEnabled()) {
                afterTextChanged(bidAmountView.getText());
            }
        }
    }

    @Override
    public void onClick(View v) {
        callbacks.onPlaceBidClick(getEnteredBidAmount());
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        // update the "Place bid" button enabled state
        String enteredText = bidAmountView.getText().toString();
        int bidAmountInCents = PriceUtils.userInputToCents(enteredText);

        // The button is enabled only for a positive amount at or above the minimum. With a minimum
        // of 500, an entry worth 499 cents disables it and 500 enables it. A zero amount is
        // refused even when the minimum is 0.
        if (bidAmountInCents < callbacks.getMinBidInCents() || bidAmountInCents == 0) {
            placeBidView.setEnabled(false);
        } else {
            placeBidView.setEnabled(true);
        }
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // Returning true consumes the Done action. Other actions, or Done while the button is
        // disabled, fall through to default handling.
        if (actionId == EditorInfo.IME_ACTION_DONE && placeBidView.isEnabled()) {
            // call onPlaceBidClick
            callbacks.onPlaceBidClick(getEnteredBidAmount());
            return true;
        } else {
            return false;
        }
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        // The input field follows the widget's state. When enabling, the button is re-evaluated
        // from the text; when disabling, it is forced off.
        bidAmountView.setEnabled(enabled);
        if (enabled) {
            afterTextChanged(bidAmountView.getText());
        } else {
            placeBidView.setEnabled(false);
        }
    }

    public void setBidAmountText(String text) {
        bidAmountView.setText(text);
    }

    private int getEnteredBidAmount() {
        return PriceUtils.userInputToCents(bidAmountView.getText().toString());
    }

    /**
     * Sets the listener and forces the hint text to be refreshed.
     *
     * @param callbacks Callbacks
     */
    public void setCallbacks(@Nullable PlaceBidCallbacks callbacks) {
        if (callbacks == null) {
            this.callbacks = EMPTY_CALLBACKS;
        } else {
            this.callbacks = callbacks;
        }

        // Goes through the invalidate override, which updates the hint and the button for the new
        // minimum.
        invalidate();
    }

    private void updateMinBidText() {
        // set hint for entering bid
        if (callbacks.getMinBidInCents() == 0) {
            bidAmountView.setHint(getContext().getString(R.string.bids_hint));
        } else {
            String minimumBidText = PriceUtils.centsToEuroString(callbacks.getMinBidInCents());
            bidAmountView.setHint(getContext().getString(R.string.bid_from, minimumBidText));
        }
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        Parcelable superState = super.onSaveInstanceState();
        PlaceBidWidgetState widgetState = new PlaceBidWidgetState(superState);
        // Only the typed text is saved; the callbacks are not part of the saved state.
        widgetState.bidAmountText = bidAmountView.getText().toString();
        return widgetState;
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        if (state instanceof PlaceBidWidgetState) {
            PlaceBidWidgetState widgetState = (PlaceBidWidgetState) state;
            super.onRestoreInstanceState(widgetState.getSuperState());
            // Setting the text fires afterTextChanged, which re-evaluates the button against the
            // current callbacks.
            bidAmountView.setText(widgetState.bidAmountText);
        } else {
            super.onRestoreInstanceState(state);
        }
    }

    public interface PlaceBidCallbacks {
        int getMinBidInCents();

        void onPlaceBidClick(int amountInCents);
    }

    /**
     * Saved state that carries the bid text alongside the parent's state.
     */
    public static class PlaceBidWidgetState extends BaseSavedState {

        @Nullable
        private String bidAmountText;

        public PlaceBidWidgetState(Parcelable superState) {
            super(superState);
        }

        public PlaceBidWidgetState(Parcel source) {
            super(source);
            bidAmountText = source.readString();
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            super.writeToParcel(dest, flags);
            // Null is written as an empty string, so a state restored from a parcel always has
            // non-null text.
            dest.writeString(bidAmountText == null ? "" : bidAmountText);
        }

        /**
         * Required by Parcelable so the framework can rebuild this state from a parcel.
         */
        public static final Creator<PlaceBidWidgetState> CREATOR = new Creator<PlaceBidWidgetState>() {
            @Override
            public PlaceBidWidgetState createFromParcel(Parcel source) {
                return new PlaceBidWidgetState(source);
            }

            @Override
            public PlaceBidWidgetState[] newArray(int size) {
                return new PlaceBidWidgetState[size];
            }
        };
    }
}
