/*
 * Loads a DFP banner for a single Ad, optionally with a purchase intention, and applies the same
 * eligibility rule as the AdSense widget for this placement.
 */
package be.syvirex.m.ads.widget;

import android.content.Context;
import android.util.AttributeSet;

import be.syvirex.m.ads.VipBannerRequest;
import be.syvirex.m.widget.BannerPanel;

import nl.brisabex.android.datamodel.Ad;

public class DfpOnVipWidget extends BaseDfpWidget {

	public DfpOnVipWidget(Context context) {
		super(context);
	}

	public DfpOnVipWidget(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public DfpOnVipWidget(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	public DfpOnVipWidget(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRest) {
		super(context, attrs, defStyleAttr, defStyleRest);
	}

	public void loadForAd(Ad ad) {
		loadForAd(ad, null);
	}

	public void loadForAd(Ad ad, String purchaseIntention) {
		BannerPanel.AdRequest request = new VipBannerRequest(ad, purchaseIntention);
		// The hash of the ad id serves as the position key, so calling again for the same ad
		// reuses the recorded result without a new request.
		loadForPosition(ad.getAdId().hashCode(), request);
	}

	public void destroyAdView() {
		removeAdView();
	}

	public static boolean isDfpOnVipEnabled(Ad ad) {
		return AdSenseOnVipWidget.isAdSenseOnVipEnabled(ad);
	}

}
