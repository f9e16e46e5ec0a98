/*
 * Shows a list-valued property as a comma-separated summary of the chosen option titles, or as the
 * hint in secondary colour when nothing is chosen. Tapping the summary opens OptionsDialogFragment
 * with copies of all options and of the current choice. The result comes back as event-bus events,
 * which the widget receives only while it is attached to a window. Every such widget shares the
 * bus, so events are matched on the property id that setupWith stores in tag, and setupWith must
 * run before any event arrives.
 */
package be.syvirex.m.widget.syi;

import android.content.Context;
import android.support.v4.app.FragmentActivity;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import be.syvirex.m.R;
import be.syvirex.m.fragments.dialogs.OptionsDialogFragment;
import be.syvirex.m.model.OptionsProperty;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import nl.brisabex.android.MpApplication;
import nl.brisabex.android.datamodel.ValuePair;

public class SyiOptionsWidget extends SyiWidget<List<ValuePair>> {
	private TextView                 valueView;
	private View                     selectedOptionsView;
	/**
	 * Both lists start empty and are only ever replaced by read-only lists, never by null.
	 */
	private List<ValuePair>          options         = Collections.emptyList();
	private List<ValuePair>          selectedOptions = Collections.emptyList();
	private int                      maxPossibleValuesConstraint;
	protected OnOptionsSelectedListener listener;
	protected String hint;
	protected String tag;

	public SyiOptionsWidget(Context context) {
		super(context);
		init();
	}

	public SyiOptionsWidget(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public SyiOptionsWidget(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	public SyiOptionsWidget(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
		init();
	}

	protected void init() {
		inflate(getContext(), R.layout.widget_syi_options, this);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();

		valueView = (TextView) findViewById(R.id.value);

		selectedOptionsView = findViewById(R.id.selected_options_block);
		if (selectedOptionsView != null) {
			selectedOptionsView.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					showDialogWithAllOptions();
				}
			});
		}
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		// Registering here and unregistering in onDetachedFromWindow keeps detached widgets from
		// handling dialog results.
		MpApplication.getEventBus().register(this);
	}

	@Override
	protected void onDetachedFromWindow() {
		MpApplication.getEventBus().unregister(this);
		super.onDetachedFromWindow();
	}

	public void setupWith(OptionsProperty property) {
		this.tag = property.getId();
		this.maxPossibleValuesConstraint = property.getConstraints().getMaxPossibleValues();
		this.hint = property.getHint();
		titleView.setText(property.getTitle());
		requiredView.setVisibility(property.isRequired() ? View.VISIBLE : View.GONE);

	if (property.getConstraints() != null) {
		setOptions(property.getConstraints().getPossibleValues());
	}

	OptionsProperty optionsProperty = property;
		// The value is applied last so that setValue can show the hint set above when the property
		// has no value.
		setValue(optionsProperty.getValue());
	}

	private void setOptions(List<ValuePair> options) {
		if (options == null) {
			this.options = Collections.emptyList();
		}
		else {
			this.options = Collections.unmodifiableList(options);
		}
	}

	@Override
	public void setValue(List<ValuePair> options) {
		if (options == null || options.isEmpty()) {
			selectedOptions = Collections.emptyList();
			valueView.setText(hint);
			valueView.setTextColor(getResources().getColor(R.color.secondary_text));
		} else {
			selectedOptions = Collections.unmodifiableList(options);
			valueView.setText(selectedOptionsToString());
			valueView.setTextColor(getResources().getColor(R.color.primary_text));
		}
	}

	private String selectedOptionsToString() {
		int size = selectedOptions.size();
		if (size == 0) {
			return "";
		}

		// Example: the titles Red and Blue give "Red, Blue". A separator follows every item except
		// the last.
		StringBuffer opts = new StringBuffer();
		for (int i = 0; i < size; i++) {
			opts.append(selectedOptions.get(i).title);
			if (i < size - 1) {
				opts.append(", ");
			}
		}

		return opts.toString();
	}

	public void setListener(OnOptionsSelectedListener listener) {
		this.listener = listener;
	}

	private void showDialogWithAllOptions() {
		// The dialog gets new ArrayLists, so nothing it does with them touches this widget's
		// read-only lists.
		ArrayList<ValuePair> o = new ArrayList<>();
		o.addAll(options);

		ArrayList<ValuePair> so = new ArrayList<>();
		so.addAll(selectedOptions);

		OptionsDialogFragment dialog = OptionsDialogFragment.newInstance(titleView.getText().toString(), o, so, maxPossibleValuesConstraint, tag);

		// The listener is told before the dialog is shown.
		if (listener != null) {
			listener.onBeforeListOfOptionsShown(this);
		}

		// The widget's context must be a FragmentActivity, because the dialog is shown through
		// that activity's support fragment manager.
		FragmentActivity activity = (FragmentActivity) getContext();
		dialog.show(activity.getSupportFragmentManager(), null);
	}

	public void onEvent(OptionsDialogFragment.OnOptionsSelectedEvent event) {
		// Only events carrying this widget's tag apply, and the listener receives the same list
		// that was just displayed.
		if (tag.equals(event.getTag())) {
			setValue(event.getOptions());
			if (listener != null) {
				listener.onOptionsSelected(SyiOptionsWidget.this, event.getOptions());
			}
			notifyVisited();
		}
	}

	public void onEvent(OptionsDialogFragment.OnOptionsSelectionCanceledEvent event) {
		// Cancelling still counts as a visit, and validate then checks the value that was left
		// unchanged.
		if (tag.equals(event.getTag())) {
			notifyVisited();
			validate();
		}
	}

	public interface OnOptionsSelectedListener {
		void onBeforeListOfOptionsShown(SyiOptionsWidget widget);
		void onOptionsSelected(SyiOptionsWidget widget, List<ValuePair> selectedValues);
	}
}
