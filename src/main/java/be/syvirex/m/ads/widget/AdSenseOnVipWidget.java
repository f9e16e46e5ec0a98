/*
 * Loads a dynamic-height search ad for a single Ad under the configured ad unit id for this
 * placement, and decides whether such ads may be shown for a given Ad.
 */
package be.syvirex.m.ads.widget;

import android.content.Context;
import android.support.annotation.AttrRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.StyleRes;
import android.util.AttributeSet;

import be.syvirex.m.ads.request.AdSenseOnVipRequestBuilder;

import com.google.android.gms.ads.search.DynamicHeightSearchAdRequest;

import nl.brisabex.android.MpApplication;
import nl.brisabex.android.datamodel.Ad;

public class AdSenseOnVipWidget extends BaseAdSenseWidget {

	public AdSenseOnVipWidget(@NonNull Context context) {
		super(context);
	}

	public AdSenseOnVipWidget(@NonNull Context context, @Nullable AttributeSet attrs) {
		super(context, attrs);
	}

	public AdSenseOnVipWidget(@NonNull Context context, @Nullable AttributeSet attrs, @AttrRes int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	public AdSenseOnVipWidget(@NonNull Context context, @Nullable AttributeSet attrs,
							  @AttrRes int defStyleAttr, @StyleRes int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
	}

	/**
	 * Returns false when the logged-in user's id equals the uid of the ad's owner, or during a
	 * test run; every other case, including ads of other users, returns true.
	 */
	public static boolean isAdSenseOnVipEnabled(Ad ad) {
		boolean sameUser = MpApplication.getInstance().getLoggedInUserId() == ad.user.getUid();
		if (sameUser || MpApplication.isTestRun()) {
			return false;
		}
		return true;
	}

	public void load(Ad ad, int adWidth) {
		// Unlike AdSenseOnLrpWidget, the width comes from the caller rather than from getWidth(),
		// so it does not depend on this view having been laid out.
		DynamicHeightSearchAdRequest search =
				new AdSenseOnVipRequestBuilder(ad, adWidth, getResources()).build();
		load(search, MpApplication.config().getAdsenseOnVipAdUnitId());
	}

}
