/*
 * Shows a yes/no property as a compound button that repeats the widget title as its label. Each
 * checked change goes to an optional listener and then to notifyVisited. A tap anywhere in the
 * switcher layout toggles the button, so it takes the same onCheckedChanged path as a tap on the
 * button itself. The view references are set only in onFinishInflate, so setTitle and setValue
 * must not run before inflation has finished.
 */
package be.syvirex.m.widget.syi;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.CompoundButton;

import be.syvirex.m.R;
import be.syvirex.m.model.SyiAd;

import java.util.Observable;

import org.jetbrains.annotations.Nullable;

public class SyiBooleanWidget extends SyiWidget<Boolean> implements CompoundButton.OnCheckedChangeListener {
	private CompoundButton          valueView;
	private OnValueChangedListener  listener;
	private SyiWidgetValidator			validator;

	public SyiBooleanWidget(Context context) {
		super(context);
		init();
	}

	public SyiBooleanWidget(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public SyiBooleanWidget(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	public SyiBooleanWidget(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
		init();
	}

	private void init() {
		// Inflating with this view as root attaches the layout's children to the widget, so
		// onFinishInflate can find them by id.
		inflate(getContext(), R.layout.widget_syi_boolean, this);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();

		valueView = (CompoundButton) findViewById(R.id.value_boolean);
		View switcherLayout = findViewById(R.id.switcher_layout);

		switcherLayout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// toggle flips the checked state, which fires onCheckedChanged just as a direct
				// tap on the button does.
				valueView.toggle();
			}
		});

		valueView.setOnCheckedChangeListener(this);
	}

	public void setOnValueChangedListener(OnValueChangedListener listener) {
		this.listener = listener;
	}

	@Override
	public void setRequired(boolean required) {
		if (required) {
			requiredView.setVisibility(View.VISIBLE);
		} else {
			requiredView.setVisibility(View.GONE);
		}
	}

	@Override
	public void setTitle(String title) {
		titleView.setText(title);
		// The title is shown twice, in the title view and as the button's own label.
		valueView.setText(title);
	}

	@Override
	public void setTitle(int title) {
		titleView.setText(title);
		valueView.setText(title);
	}

	@Override
	public void setValue(Boolean value) {
		// A null value is shown as unchecked. setChecked fires the change listener when the state
		// actually changes, so a value set from code also reaches the listener and notifyVisited.
		if (value == null) {
			valueView.setChecked(false);
		} else {
			valueView.setChecked(value);
		}
	}

	@Override
	public void setValidator(@Nullable SyiWidgetValidator validator) {
		this.validator = validator;
	}

	@Override
	public void setUiState(final SyiAd.Validation state) {}

	@Override
	public void update(Observable observable, Object data) {}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		if (listener != null) {
			listener.onValueChanged(SyiBooleanWidget.this, isChecked);
		}

		notifyVisited();
	}

	public interface OnValueChangedListener {
		public void onValueChanged(SyiBooleanWidget widget, boolean value);
	}
}
