/*
 * Text input whose message line below the field doubles as a length counter: it shows "length /
 * max" in the secondary color and switches to the error color only while a validation message is
 * shown. Each edit marks the widget visited, refreshes the counter and passes the new text to
 * OnValueChangedListener.
 */
package be.syvirex.m.widget.syi;

import android.content.Context;
import android.text.Editable;
import android.util.AttributeSet;
import android.view.View;

/**
 * A widget that handles editable text input
 */
public class SyiTextWidget extends SyiEditTextWidget<String> {

    /**
     * Zero means no counter; the counter only displays the limit, and this class does not block
     * longer text.
     */
    public static final int MAX_LENGTH_NO_LIMIT = 0;

    private int maxLength = MAX_LENGTH_NO_LIMIT;
    private OnValueChangedListener listener;

    public SyiTextWidget(Context context) {
        super(context);
    }

    public SyiTextWidget(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SyiTextWidget(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public SyiTextWidget(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        errorMessageView.setTextColor(textColorNormalSecondary);
        // Kept visible at all times so the counter always has its line; hideErrorMessage only
        // restores the color.
        errorMessageView.setVisibility(View.VISIBLE);
    }

    public void setMaxLength(int maxLength) {
        this.maxLength = maxLength;

        updateCounterView();
    }

    @Override
    public void afterTextChanged(Editable editable) {
        notifyVisited();
        updateCounterView();
        notifyValueChanged(editable);
    }

    @Override
    public void showErrorMessage(String message) {
        errorMessageView.setTextColor(textColorError);
        super.showErrorMessage(message);
    }

    @Override
    public void hideErrorMessage() {
        // The base hideErrorMessage is not called and the text is left in place, so the counter
        // line stays; the next edit or setMaxLength rewrites it.
        errorMessageView.setTextColor(textColorNormalSecondary);
    }

    void updateCounterView() {

        if (maxLength == MAX_LENGTH_NO_LIMIT) {
            errorMessageView.setText(null);
        } else {
            // For example, 12 characters with a max of 40 show "12 / 40"; the count may go past
            // the max.
            int length = valueView.getText().length();
            errorMessageView.setText(length + " / " + maxLength);
        }
    }

    protected void notifyValueChanged(Editable editable) {
        if (listener != null) {
            listener.onValueChanged(this, editable.toString());
        }
    }

    public void setOnValueChangedListener(OnValueChangedListener listener) {
        this.listener = listener;
    }

    @Override
    protected boolean sameValue(String newValue) {
        // Null compares as empty text, so setting null on a blank field counts as the same value.
        newValue = newValue == null ? "" : newValue;

        String oldValue = valueView.getText().toString();

        return oldValue.equals(newValue);
    }


    public static interface OnValueChangedListener<T> {

        public void onValueChanged(SyiTextWidget widget, CharSequence value);
    }
}
