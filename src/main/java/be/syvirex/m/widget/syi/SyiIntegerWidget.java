/*
 * Edits an integer property as numeric text and turns each edit into an Integer for an optional
 * listener. Empty text gives null, and text that does not parse gives
 * IntegerProperty.MALFORMED_VALUE. setValue maps that same marker back to no value, so a malformed
 * entry is shown as an empty field rather than as the marker number.
 */
package be.syvirex.m.widget.syi;

import android.content.Context;
import android.support.annotation.VisibleForTesting;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.util.AttributeSet;

import be.syvirex.m.model.IntegerProperty;

public class SyiIntegerWidget extends SyiEditTextWidget<Integer> {
	private OnValueChangedListener    listener;

	public SyiIntegerWidget(Context context) {
		super(context);
	}

	public SyiIntegerWidget(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public SyiIntegerWidget(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	public SyiIntegerWidget(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();

		// The number input type restricts the keyboard, but the text is still parsed defensively
		// below.
		valueView.setInputType(InputType.TYPE_CLASS_NUMBER);
	}

	@Override
	public void setValue(Integer value) {
		if (value != null && IntegerProperty.MALFORMED_VALUE.equals(value)) {
			super.setValue(null);
		}
		else {
			super.setValue(value);
		}
	}

	@Override
	public void afterTextChanged(Editable s) {
		notifyVisited();
		// Every text change marks the widget as visited, whether or not a listener is registered.
		notifyValueChanged(s);
	}

	protected void notifyValueChanged(Editable editable) {
		if (listener != null) {
			String userInput = editable.toString();

			if (TextUtils.isEmpty(userInput)) {
				listener.onValueChanged(SyiIntegerWidget.this, null);
			} else {
				Integer newValue;
				try {
					// Example: "42" gives 42, while "99999999999" overflows int, lands in the
					// catch and is reported as MALFORMED_VALUE.
					newValue = Integer.parseInt(userInput);
				}
				catch (NumberFormatException e) {
					newValue = IntegerProperty.MALFORMED_VALUE;
				}

				listener.onValueChanged(SyiIntegerWidget.this, newValue);
			}
		}
	}

	@Override
	protected boolean sameValue(Integer newValue) {
		String currentValue = valueView.getText().toString();
		return sameValue(currentValue, newValue);
	}

	@VisibleForTesting
	public boolean sameValue(String currentValue, Integer newValue) {
		if (newValue == null) {
			return TextUtils.isEmpty(currentValue);
		} else {
			return String.valueOf(newValue).equals(currentValue);
		}
	}

	public void setOnValueChangeListener(OnValueChangedListener listener) {
		this.listener = listener;
	}

	public interface OnValueChangedListener {
		public void onValueChanged(SyiIntegerWidget widget, Integer value);
	}
}
