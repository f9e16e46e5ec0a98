/*
 * Shows a title, a summary line and a two-thumb seek bar. The bar's positions are indices into a
 * list of Value objects, so the bar only holds ints from 0 to the list size minus one. Callers
 * supply the list with setValues and then a selection with setSelectedRange. Each thumb move is
 * mapped back to the Values at those indices and redraws the summary through a replaceable
 * formatter; a finished move is also passed to an optional listener. The child views are found in
 * onFinishInflate, so the setters need that to have run.
 */
package be.syvirex.m.widget;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.support.annotation.StringRes;
import android.support.annotation.VisibleForTesting;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.TextView;

import be.syvirex.m.R;

import com.yahoo.mobile.client.android.util.RangeSeekBar;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.NotNull;

public class RefinementRangeWidget extends FrameLayout implements RangeSeekBar.OnRangeSeekBarChangeListener {
	private RangeSeekBar rangeView;
	private TextView titleView;
	private TextView summaryView;
	private List<Value> values;
	private OnRangeChangedListener listener;

	@StringRes
	protected int summaryFormatNoMinMax = R.string.no_refinement;

	@StringRes
	protected int summaryFormatNormal = R.string.from_to_format;

	@NotNull
	private SummaryFormatter summaryFormatter = new SummaryFormatter() {
		@Override
		public String format(RefinementRangeWidget widget, Value min, Value max) {
			Value[] range = widget.getRangeValues();
			if (min.equals(range[0]) && max.equals(range[1])) {
				return getString(summaryFormatNoMinMax);
			} else {
				return getString(summaryFormatNormal, min, max);
			}
		}
	};

	public RefinementRangeWidget(Context context) {
		super(context);
		init();
	}

	public RefinementRangeWidget(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public RefinementRangeWidget(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	public RefinementRangeWidget(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
		init();
	}

	private void init() {
		// Inflates the widget layout into this frame; the child views are fetched later in
		// onFinishInflate.
		LayoutInflater.from(getContext()).inflate(R.layout.refinement_range_widget, this);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		titleView = (TextView) findViewById(R.id.title);
		summaryView = (TextView) findViewById(R.id.summary);
		rangeView = (RangeSeekBar) findViewById(R.id.range);
		rangeView.setOnRangeSeekBarChangeListener(this);
	}
	public void setTitle(String title) {
		titleView.setText(title);
	}

	/**
	 * Copies the list, so later adds or removes on the caller's list do not reach the widget. The
	 * bar's range is set to the index span. The list must be non-empty for getRangeValues and the
	 * summary to work.
	 */
	public void setValues(List<Value> values) {
		this.values = new ArrayList<>(values);
		rangeView.setRangeValues(0, values.size() - 1);
	}

	@VisibleForTesting
	public List<Value> getValues() {
		return Collections.unmodifiableList(values);
	}

	/**
	 * Unknown Values fall back to the ends. With values 10, 20, 30, setSelectedRange(20, 99)
	 * selects indices 1 and 2. The summary is refreshed directly here.
	 */
	public void setSelectedRange(Value min, Value max) {
		final int minRangeValue = getMinRangeValue(min);
		final int maxRangeValue = getMaxRangeValue(max);
		rangeView.setSelectedMinValue(minRangeValue);
		rangeView.setSelectedMaxValue(maxRangeValue);
		updateSummaryView(minRangeValue, maxRangeValue);
	}

	public Value[] getSelectedValues() {
		final int min = rangeView.getSelectedMinValue();
		final int max = rangeView.getSelectedMaxValue();
		return new Value[]{values.get(min), values.get(max)};
	}

	public Value[] getRangeValues() {
		return new Value[]{values.get(0), values.get(values.size() - 1)};
	}

	protected int getMaxRangeValue(Value max) {
		int maxRangeValue = values.lastIndexOf(max);
		if (maxRangeValue == -1) {
			maxRangeValue = values.size() - 1;
		}
		return maxRangeValue;
	}

	protected int getMinRangeValue(Value min) {
		// lastIndexOf matches by int through Value.equals. With duplicates the last copy wins, for
		// the minimum as well as the maximum.
		int minRangeValue = values.lastIndexOf(min);
		if (minRangeValue == -1) {
			minRangeValue = 0;
		}
		return minRangeValue;
	}

	public void setOnRangeChangedListener(OnRangeChangedListener listener) {
		this.listener = listener;
	}

	@Override
	public void onRangeSeekBarValuesChanged(RangeSeekBar bar, int minValue, int maxValue) {
		updateSummaryView(minValue, maxValue);
		if (listener != null) {
			listener.onRangeChanged(this, values.get(minValue), values.get(maxValue));
		}
	}

	@Override
	public void onRangeSeekBarValuesSeeking(RangeSeekBar bar, int minValue, int maxValue) {
		updateSummaryView(minValue, maxValue);
	}

	public void setSummaryFormatter(@NotNull SummaryFormatter summaryFormatter) {
		this.summaryFormatter = summaryFormatter;
	}

	private void updateSummaryView(int min, int max) {
		summaryView.setText(summaryFormatter.format(this, values.get(min), values.get(max)));
	}

	protected String getString(int resId, Object... values) {
		return getContext().getResources().getString(resId, values);
	}

	/**
	 * Equality and hash both use only the int, so two separate instances with the same number
	 * count as the same list entry. Changing a stored Value with setValue changes which lookups it
	 * matches.
	 */
	public static class Value {
		protected int value;
		public Value(int value) {
			this.value = value;
		}

		public int getValue() {
			return value;
		}

		public void setValue(int value) {
			this.value = value;
		}

		@Override
		public boolean equals(Object o) {
			return (o instanceof Value) && ((Value)o).getValue() == value;
		}

		@Override
		public int hashCode() {
			return value;
		}

		@Override
		public String toString() {
			return String.valueOf(value);
		}
	}

	public interface SummaryFormatter {
		String format(RefinementRangeWidget widget, Value min, Value max);
	}

	public interface OnRangeChangedListener {
		void onRangeChanged(RefinementRangeWidget view, Value min, Value max);
	}
}
