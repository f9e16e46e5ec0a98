/*
 * Factory methods for the tutorial helpers, plus the shared layout for the overlay's button.
 */
package be.syvirex.m.util.showcase;

import android.app.Activity;
import android.os.Build;
import android.widget.RelativeLayout;

import be.syvirex.m.R;
import be.syvirex.m.activities.BaseVipSwipeActivity;

public class ShowcaseHelpers {

	private ShowcaseHelpers() {}

    public static TopUpOnVipShowcaseHelper forTopUpOnVip(BaseVipSwipeActivity homepage) {
        return new TopUpOnVipShowcaseHelper(homepage);
    }

	public static ContactFabOnVipShowcaseHelper forContactFabOnVip(BaseVipSwipeActivity activity) {
		return new ContactFabOnVipShowcaseHelper(activity);
	}

	/**
	 * Places the button at bottom left with margin_normal on every side. From API 21 the bottom
	 * margin is the action bar height instead. getDimension returns float pixels, which are
	 * rounded to ints.
	 */
	public static RelativeLayout.LayoutParams getButtonPosition(Activity activity) {
		RelativeLayout.LayoutParams lps = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        lps.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        lps.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        int margin = Math.round(activity.getResources().getDimension(R.dimen.margin_normal));
		int bottomMargin = Build.VERSION.SDK_INT < 21 ? margin : Math.round(activity.getResources().getDimension(R.dimen.actionBarHeight));
		lps.setMargins(margin, margin, margin, bottomMargin);
		return lps;
	}

}
