package be.syvirex.m.widget.syi;

import android.annotation.TargetApi;
import android.content.Context;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.widget.EditText;

import be.syvirex.m.R;

/**
 * Base for the form fields typed into an EditText (R.id.value). Subclasses react to the typed
 * text in afterTextChanged and say in sameValue whether a value is already shown, so that setValue
 * leaves the text, and the cursor, alone when nothing changes.
 */
public abstract class SyiEditTextWidget<T> extends SyiWidget<T> implements TextWatcher {

    protected EditText valueView;

    public SyiEditTextWidget(Context context) {
        super(context);
        init();
    }

    public SyiEditTextWidget(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public SyiEditTextWidget(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    @TargetApi(21)
    public SyiEditTextWidget(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    private void init() {
        // The layout supplies title, required and extra (used by the base class) and value.
        inflate(getContext(), R.layout.widget_syi_edit_text, this);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        valueView = (EditText) findViewById(R.id.value);
        valueView.addTextChangedListener(this);
    }

    /**
     * Shows the value as text; null clears the field. Setting the text calls afterTextChanged, so
     * the same value is not set again.
     */
    @Override
    public void setValue(T value) {
        if (!sameValue(value)) {
            valueView.setText(value == null ? "" : String.valueOf(value));
        }
    }

    /**
     * @return true when the field already shows the given value
     */
    protected abstract boolean sameValue(T newValue);

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }
}
