/*
 * Hosts a scrollable, changeable list of property widgets and passes Observer notifications on to
 * each of them. Children are added to an inner container that is looked up after inflation, so
 * adding, looking up and removing widgets all need onFinishInflate to have run. Lookups scan only
 * the container's direct children and skip any that are not a SyiWidget.
 */
package be.syvirex.m.widget.syi;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import be.syvirex.m.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

public class SyiDynamicPropertiesWidget extends LinearLayout implements Observer {

	private ViewGroup container;
	private ScrollView scrollView;

	public SyiDynamicPropertiesWidget(Context context) {
		super(context);
		init();
	}

	public SyiDynamicPropertiesWidget(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public SyiDynamicPropertiesWidget(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();

		container = (ViewGroup) findViewById(R.id.container);
		scrollView = (ScrollView) findViewById(R.id.scroll_view);
	}

	private void init() {
		inflate(getContext(), R.layout.windget_syi_dynamic_properties, this);
	}

	public void addWidget(View widget) {
		container.addView(widget);
	}

	/**
	 * Returns the first SyiWidget child whose view tag equals the given tag, or null when none
	 * matches. The tag must not be null, because equals is called on it.
	 */
	public SyiWidget getWidgetWithTag(Object tag) {
		SyiWidget widget = null;

		for (int i = 0; i < container.getChildCount(); i++) {
			View child = container.getChildAt(i);
			if (tag.equals(child.getTag()) && (child instanceof SyiWidget)) {
				widget = (SyiWidget) child;
				break;
			}
		}

		return widget;
	}

	public List<SyiWidget> getAllWidgets() {
		// The child count is only an upper bound for the capacity, because non-SyiWidget children
		// are skipped.
		List<SyiWidget> widgets = new ArrayList<>(container.getChildCount());
		for (int i = 0; i < container.getChildCount(); i++) {
			View widget = container.getChildAt(i);
			if (widget instanceof SyiWidget) {
				widgets.add((SyiWidget) widget);
			}
		}
		return widgets;
	}

	public void removeAllWidgets() {
		container.removeAllViews();
	}

	public void scrollToBottom() {
		// Posting runs the scroll on a later turn of the UI thread, after the current work, such
		// as adding widgets, has finished.
		scrollView.post(new Runnable() {
			@Override
			public void run() {
				scrollView.fullScroll(FOCUS_DOWN);
			}
		});
	}

	@Override
	public void update(Observable observable, Object data) {
		// Each notification is passed on unchanged to every SyiWidget child, in container order.
		List<SyiWidget> widgets = getAllWidgets();
		for (int i = 0; i < widgets.size(); i++) {
			widgets.get(i).update(observable, data);
		}
	}


}
