/*
 * Places a DFP banner at a given list position, building the request from the search session's
 * parameters with the literal slot name "lrp-middle".
 */
package be.syvirex.m.ads.widget;

import android.content.Context;
import android.util.AttributeSet;

import be.syvirex.m.ads.LrpBannerRequest;
import be.syvirex.m.search.SearchSession;

public class DfpOnLrpWidget extends BaseDfpWidget {

	public DfpOnLrpWidget(Context context) {
		super(context);
	}

	public DfpOnLrpWidget(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public DfpOnLrpWidget(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	public DfpOnLrpWidget(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRest) {
		super(context, attrs, defStyleAttr, defStyleRest);
	}

	/**
	 * Hides the widget and destroys its ad view unless a result is already recorded for this
	 * position, so a banner loaded for another position is not left on screen.
	 */
	public void prepareForPosition(int position) {
		if (!loadedForPosition(position) && !failedForPosition(position)) {
			updateUiNotLoaded();
		}
	}

	public void loadForPosition(SearchSession searchSession, int position) {
		LrpBannerRequest request = new LrpBannerRequest("lrp-middle", searchSession.searchParams);
		loadForPosition(position, request);
	}

}
