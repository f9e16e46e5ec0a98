/*
 * Wraps a compound button in a row with a title and an optional description; a tap anywhere on the
 * row toggles the button. Every checked-state change that actually flips the button passes through
 * onCheckedChanged, whether it comes from a tap or from setChecked. That method first writes the
 * new boolean to the app settings under the preference key, if one is set, and then tells the
 * external listener. Views are found and wired in onFinishInflate, so the setters need that to
 * have run.
 */
package be.syvirex.m.widget;

import android.content.Context;
import android.support.annotation.StringRes;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.TextView;

import be.syvirex.m.R;

import nl.brisabex.android.MpApplication;

import org.jetbrains.annotations.Nullable;

public class SwitcherPreference extends FrameLayout
		implements CompoundButton.OnCheckedChangeListener {

	private TextView titleView;
	private CompoundButton switcher;
	private View rootView;
	private TextView descriptionView;

	public interface OnCheckedChangeListener {
		void onCheckedChanged(SwitcherPreference view, boolean isChecked);
	}

	@Nullable private String preferenceKey = null;
	@Nullable private OnCheckedChangeListener externalListener = null;

	/**
	 * Guards init so the layout is inflated into this view at most once per instance.
	 */
	private boolean inited = false;

	public SwitcherPreference(Context context) {
		super(context);
		init();
	}

	public SwitcherPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public SwitcherPreference(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	public SwitcherPreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
		init();
	}

	private void init()
	{
		if (!inited) {
			inflate(getContext(), R.layout.widget_switcher_preference, this);
			inited = true;
		}

	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		rootView = findViewById(R.id.root);
		switcher = (CompoundButton) findViewById(R.id.switcher);
		this.titleView = (TextView) findViewById(R.id.title);
		this.descriptionView = (TextView) findViewById(R.id.description);
		// Routes row taps to the switcher, so they reach the same checked-change path as a direct
		// tap on the button.
		rootView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				switcher.toggle();
			}
		});
		switcher.setOnCheckedChangeListener(this);
	}


	public void setPreferenceKey(@Nullable String key)
	{
		this.preferenceKey = key;
	}

	public void setOnCheckedChangeListener(@Nullable OnCheckedChangeListener listener)
	{
		externalListener = listener;
	}

	public void setChecked(boolean newValue)
	{
		switcher.setChecked(newValue);
	}

	public boolean isChecked()
	{
		return switcher.isChecked();
	}


	public void setTitle(@StringRes int title)
	{
		this.titleView.setText(title);
	}

	/**
	 * Setting a description also makes its view visible; nothing here hides it again.
	 */
	public void setDescription(String description)
	{
		this.descriptionView.setText(description);
		this.descriptionView.setVisibility(View.VISIBLE);
	}

	public void setDescription(@StringRes int description)
	{
		this.descriptionView.setText(description);
		this.descriptionView.setVisibility(View.VISIBLE);
	}

	public void setTitle(String title)
	{
		this.titleView.setText(title);
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// A null or empty key skips persistence, so the widget then acts as a plain switch that
		// only notifies the external listener.
		if (!TextUtils.isEmpty(preferenceKey)) {
			// Only boolean settings are stored here.
			MpApplication.getSettings().putBoolean(preferenceKey, switcher.isChecked());
		}

		if (externalListener != null)
		{
			externalListener.onCheckedChanged(this, switcher.isChecked());
		}
	}
}
