/*
 * Price entry field with a title line and a line for extra or error messages, reporting every edit
 * as an amount in cents. Child views are found and the text watcher is attached in
 * onFinishInflate. After that, each text change, including one made by setPriceValue, is parsed
 * and the cents are passed to the listener if one is set. The widget keeps no price of its own;
 * getPriceInCents parses the current text each time.
 */
package be.syvirex.m.widget;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.ColorStateList;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import be.syvirex.m.R;

import nl.brisabex.android.utils.DecimalDigitsInputFilter;
import nl.brisabex.android.utils.PriceUtils;

public class PriceWidget extends LinearLayout implements TextWatcher {
    public static final int INVALID_PRICE = Integer.MIN_VALUE;

    private TextView titleView;

    /**
     * View where extra information can go to, or error messages
     */
    private TextView extraMessageView;

    private View currencySignView;
    private EditText priceValueView;

    private ColorStateList priceValueViewTextColor;

    private OnPriceChangedListener listener;

    public PriceWidget(Context context) {
        super(context);

        init();
    }

    public PriceWidget(Context context, AttributeSet attrs) {
        super(context, attrs);

        init();
    }

    @TargetApi(11)
    public PriceWidget(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        init();
    }

    private void init() {
        inflate(getContext(), R.layout.widget_price, this);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        titleView = findViewById(R.id.title);
        extraMessageView = findViewById(R.id.extra);
        currencySignView = findViewById(R.id.currency_sign);
        priceValueView = findViewById(R.id.price_value);

        priceValueView.setFilters(new InputFilter[]{new DecimalDigitsInputFilter(2)});
        priceValueView.addTextChangedListener(this);

        priceValueViewTextColor = priceValueView.getTextColors();
    }

    public void setTitle(int title) {
        // Takes a string resource id and also makes the title visible.
        titleView.setText(title);
        titleView.setVisibility(View.VISIBLE);
    }

    public void setPriceValue(int priceInCents) {
        if (priceInCents < 0) {
            // A negative amount clears the field instead of showing a value. Clearing still fires
            // the watcher and so the listener.
            priceValueView.setText(null);
        } else {
            priceValueView.setText(PriceUtils.centsToString(priceInCents));
        }
    }

    public int getPriceInCents() {
        String enteredText = priceValueView.getText().toString();
        return PriceUtils.userInputToCents(enteredText);
    }

    public void setListener(OnPriceChangedListener listener) {
        this.listener = listener;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        // Runs on each edit, so the listener also receives intermediate values while the user is
        // still typing.
        int priceInCents = getPriceInCents();
        if (listener != null) {
            listener.onPriceChanged(priceInCents);
        }
    }

    public void setSelectAllOnFocus(boolean selectAllOnFocus) {
        priceValueView.setSelectAllOnFocus(selectAllOnFocus);
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        titleView.setEnabled(enabled);
        currencySignView.setEnabled(enabled);
        // The extra message view keeps its current enabled state.
        priceValueView.setEnabled(enabled);
    }

    public void showErrorMessage(String message) {
        extraMessageView.setText(message);
        // Visibility is set here because hideErrorMessage leaves the view invisible, so setting
        // the text alone would not show it.
        extraMessageView.setVisibility(View.VISIBLE);
    }

    public void hideErrorMessage() {
        // INVISIBLE rather than GONE keeps the message line's space, so the layout does not shift
        // when an error appears or disappears.
        extraMessageView.setVisibility(View.INVISIBLE);
    }

    public interface OnPriceChangedListener {
        void onPriceChanged(int priceInCents);
    }
}
