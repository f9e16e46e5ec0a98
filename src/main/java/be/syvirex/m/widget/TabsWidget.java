/*
 * A horizontal radio group built from a TabsAdapter, with one weighted tab per TabInfo and the
 * tab's id used as the button id. currentTabId holds the tab that should be checked. That is the
 * adapter's default, a value restored from saved state, or the last id reported by the group.
 * Every layout pass re-checks currentTabId. Each real change of the checked id updates it and
 * passes the matching TabInfo to the OnTabSelectedListener.
 */
package be.syvirex.m.widget;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import be.syvirex.m.Logger;
import be.syvirex.m.R;

import java.util.List;

import nl.brisabex.android.MpApplication;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class TabsWidget extends RadioGroup implements
		RadioGroup.OnCheckedChangeListener {

	/**
	 * Differs from View.NO_ID (-1), which RadioGroup.check treats as clearing the selection.
	 */
	public static final int NO_TAB_ID = -2;

	private int tabBackgroundResId;
	private int tabTextColorStateListResId;
	private float textSize;
	private int tabPadding;
	@Nullable
	private OnTabSelectedListener listener;
	private int currentTabId = NO_TAB_ID;
	@Nullable private TabsAdapter adapter;
	private boolean tabTextAllCaps = false;

	public TabsWidget(Context context) {
		super(context);
		init();
	}

	public TabsWidget(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Only this constructor reads styled attributes. The one-argument constructor keeps zero
		// resource ids and a textSize of 0, which createTabView skips.
		precessAttributes(context, attrs);
		init();
	}

	private void precessAttributes(Context context, AttributeSet attrs) {
		TypedArray a = context.getTheme().obtainStyledAttributes(
				attrs,
				R.styleable.TabsWidget,
				0, 0);

		try {
			// Read by index into R.styleable.TabsWidget. A resource id of 0 or a size of -1 means
			// not set, and createTabView then leaves that property alone.
			tabBackgroundResId = a.getResourceId(0, 0);
			tabTextColorStateListResId = a.getResourceId(2, 0);
			tabTextAllCaps = a.getBoolean(1, false);
			textSize = a.getDimensionPixelSize(3, -1);
		} catch (Exception e) {
			Logger.e("TWH", "Cannot read attributes", e);
		} finally {
			a.recycle();
		}

	}

	private void init() {
		// The margin_small dimension is rounded to whole pixels and used as the left and right
		// padding of each tab.
		tabPadding = Math.round(getResources().getDimension(R.dimen.margin_small));
		setOrientation(HORIZONTAL);
		setGravity(Gravity.CENTER_VERTICAL);
		setOnCheckedChangeListener(this);
	}

	public void setTabsAdapter(TabsAdapter adapter) {
		this.adapter = adapter;
		// check(NO_TAB_ID) unchecks the old button, and through onCheckedChanged it moves
		// currentTabId to NO_TAB_ID. Checking the default tab in populateTabs then counts as a
		// change and is reported to the listener.
		this.currentTabId = adapter.getDefaultCheckedTab();
		check(NO_TAB_ID);
		populateTabs();
	}

	public int getCheckedTabId() {
		return getCheckedRadioButtonId();
	}

	public void checkTab(int tabId) {
		check(tabId);
	}

	@Override
	protected Parcelable onSaveInstanceState() {
		TabsWidgetSavedState savedState = new TabsWidgetSavedState(super
				.onSaveInstanceState());
		// Stores the checked button id; on restore it goes into currentTabId and is applied on the
		// next layout pass.
		savedState.currentTabId = getCheckedRadioButtonId();
		return savedState;
	}

	@Override
	protected void onRestoreInstanceState(Parcelable state) {
		if (state instanceof TabsWidgetSavedState) {
			Parcelable superState = ((TabsWidgetSavedState) state).getSuperState();
			super.onRestoreInstanceState(superState);
			currentTabId = ((TabsWidgetSavedState) state).currentTabId;
			// Forces a layout so that onLayout checks the restored tab once the buttons exist.
			requestLayout();
			invalidate();
		} else {
			super.onRestoreInstanceState(state);
		}
	}

	private void setCheckedRadioButton(int tabId) {
		check(tabId);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		// Runs after every layout. If the id is already checked, RadioGroup.check returns early,
		// so this does not re-notify.
		setCheckedRadioButton(currentTabId);
	}

	private void populateTabs() {
		// Rebuilds from scratch; without an adapter the group is left empty.
		removeAllViews();
		if (adapter != null) {
			for (TabsAdapter.TabInfo tab : adapter.getTabs()) {
				RadioButton tabView = createTabView(tab);
				addView(tabView);
			}
			setCheckedRadioButton(adapter.getDefaultCheckedTab());
		}
	}

	protected RadioButton createTabView(TabsAdapter.TabInfo tab) {
		LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.MATCH_PARENT);
		// Weight 1 shares the group's spare width equally among the tabs.
		params.weight = 1;
		RadioButton tabView = new RadioButton(getContext());
		tabView.setText(tab.getTitle());
		tabView.setPadding(tabPadding, 0, tabPadding, 0);
		tabView.setId(tab.id);
		tabView.setLayoutParams(params);
		tabView.setGravity(Gravity.CENTER);
		// Replaces the radio circle with an empty drawable so each tab shows only its text and
		// background.
		tabView.setButtonDrawable(R.drawable.empty);

		if (textSize > 0) {
			tabView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
		}

		if (tabBackgroundResId != 0) {
			tabView.setBackgroundResource(tabBackgroundResId);
		}

		if (tabTextColorStateListResId != 0) {
			ColorStateList colorStates = getResources().getColorStateList(tabTextColorStateListResId);
			tabView.setTextColor(colorStates);
		}

		MpApplication.getPlatformUtils().setAllCaps(tabView, tabTextAllCaps);

		return tabView;
	}

	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		// Repeats of the current id are ignored, so the listener sees only real changes. Ids with
		// no matching tab, such as NO_TAB_ID, are reported with a null TabInfo.
		if (currentTabId != checkedId) {
			currentTabId = checkedId;

			if (listener != null) {
				listener.onTabSelected(this, findTabById(currentTabId));
			}
		}
	}

	@Nullable
	private TabsAdapter.TabInfo findTabById(int tabId) {
		if (adapter != null)
		{
			List<TabsAdapter.TabInfo> tabs = adapter.getTabs();
			for (TabsAdapter.TabInfo info : tabs) {
				if (info.getId() == tabId) {
					return info;
				}
			}
		}
		return null;
	}

	public interface TabsAdapter {

		class TabInfo {
			private final int id;
			@NotNull
			private final String title;

			public TabInfo(int id, @NotNull String title) {
				this.id = id;
				this.title = title;
			}

			@NotNull
			public String getTitle() {
				return title;
			}

			public int getId() {
				return id;
			}
		}

		int getDefaultCheckedTab();
		List<TabsAdapter.TabInfo> getTabs();
	}

	static class TabsWidgetSavedState extends View.BaseSavedState {
		private int currentTabId = NO_TAB_ID;

		/**
		 * Reads in the same order writeToParcel writes: base state first, then the tab id.
		 */
		public TabsWidgetSavedState(Parcel source) {
			super(source);
			currentTabId = source.readInt();
		}

		public TabsWidgetSavedState(Parcelable superState) {
			super(superState);
		}

		@Override
		public void writeToParcel(Parcel dest, int flags) {
			super.writeToParcel(dest, flags);
			dest.writeInt(currentTabId);
		}

		public static final Parcelable.Creator<TabsWidgetSavedState> CREATOR = new Parcelable.Creator<TabsWidgetSavedState>() {
			@Override
			public TabsWidgetSavedState createFromParcel(Parcel source) {
				return new TabsWidgetSavedState(source);
			}

			@Override
			public TabsWidgetSavedState[] newArray(int size) {
				return new TabsWidgetSavedState[size];
			}
		};
	}

	public interface OnTabSelectedListener {
		void onTabSelected(TabsWidget tabsWidget, @Nullable TabsAdapter.TabInfo selectedTab);
	}

	public void setOnTabSelectedListener(OnTabSelectedListener listener) {
		this.listener = listener;
	}
}
