/*
 * Builds a dynamic-height search ad request from a search session and a list position, then hands
 * it to the inherited load method together with the configured ad unit id for this placement.
 */
package be.syvirex.m.ads.widget;

import android.content.Context;
import android.util.AttributeSet;

import be.syvirex.m.ads.request.AdSenseOnLrpRequestBuilder;
import be.syvirex.m.search.SearchSession;

import com.google.android.gms.ads.search.DynamicHeightSearchAdRequest;

import nl.brisabex.android.MpApplication;

public class AdSenseOnLrpWidget extends BaseAdSenseWidget {

	public AdSenseOnLrpWidget(Context context) {
		super(context);
	}

	public AdSenseOnLrpWidget(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public AdSenseOnLrpWidget(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public AdSenseOnLrpWidget(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRest) {
		super(context, attrs, defStyleAttr, defStyleRest);
	}

	public void load(SearchSession searchSession, int position) {
		// getWidth() is the view's current laid-out width, which is 0 until layout has happened,
		// so the width given to the builder depends on when load is called.
		DynamicHeightSearchAdRequest request =
				new AdSenseOnLrpRequestBuilder(searchSession, position, getResources(), getWidth()).build();
		load(request, MpApplication.config().getAdsenseOnLrpAdUnitId());
	}

}
