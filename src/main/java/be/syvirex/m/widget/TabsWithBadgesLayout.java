package be.syvirex.m.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.annotation.NonNull;
import android.support.design.widget.TabLayout;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import be.syvirex.m.R;

public class TabsWithBadgesLayout extends TabLayout {
	public TabsWithBadgesLayout(Context context) {
		super(context);
	}

	public TabsWithBadgesLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public TabsWithBadgesLayout(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	@Override
	@NonNull
	public TabLayout.Tab newTab() {
		Tab tab = super.newTab();
		tab.setCustomView(R.layout.tab_view);
		return tab;
	}

	/**
	 * Call this method to update the badges on the tabs
	 * <p/>
	 * Number i is for the tab at position i; 0 removes the badge.
	 *
	 * @param badgeNumbers the numbers in the badges of the tabs
	 */
	public void updateBadges(int... badgeNumbers) {
		// badgeNumbers needs at least getTabCount() entries, or the loop throws. Tabs not made by
		// newTab have no custom view.
		for (int i = 0; i < getTabCount(); i++) {
			Tab tab = getTabAt(i);
			if (tab != null) {
				View view = tab.getCustomView();
				TextView textView = (TextView) view.findViewById(android.R.id.text1);
				int newBadgeNumber = badgeNumbers[i];
				if (newBadgeNumber == 0) {
					// Clears all compound drawables of the label, not only the badge.
					textView.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, 0, 0);
				}
				else {
					Drawable currentBadge = textView.getCompoundDrawables()[2]; // 0 = left, 2 = right
					// A new drawable is built only when no badge is shown yet or its number
					// differs.
					if (!(currentBadge instanceof BadgeDrawable) || ((BadgeDrawable) currentBadge).getNumber() != newBadgeNumber) {
						BadgeDrawable badge = BadgeDrawable.withDefaultColors(getContext(), newBadgeNumber);
						textView.setCompoundDrawablesRelativeWithIntrinsicBounds(null, null, badge, null);
					}
				}
			}
		}
	}
}
