/*
 * Static helpers for AdSense widgets: one picks an ad unit id from the search parameters and the
 * current ad list, the other creates a SearchAdView with SEARCH size and a given unit id.
 */
package be.syvirex.m.ads.widget;

import android.content.Context;
import android.text.TextUtils;

import be.syvirex.m.search.SearchParams;

import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.search.SearchAdView;

import java.util.List;

import nl.brisabex.android.MpApplication;
import nl.brisabex.android.datamodel.Ad;

import org.jetbrains.annotations.NotNull;

public final class AdSenseWidgetUtils {

	private AdSenseWidgetUtils() {
	}

	public static String getAdUnitIdForShopping(SearchParams searchParams, List<Ad> ads) {
		String adUnitId;

		// With ads present, a non-empty search term selects the SRP unit and an empty one the LRP
		// unit; a null or empty list always gives the SRP unit without reading searchParams.
		if (ads != null && !ads.isEmpty()) {
			boolean isSrp = !TextUtils.isEmpty(searchParams.getSearchTerm());
			adUnitId = isSrp ? MpApplication.config().getAdSenseForShoppingUnitIdSrp()
							: MpApplication.config().getAdSenseForShoppingUnitIdLrp();
		} else {
			adUnitId = MpApplication.config().getAdSenseForShoppingUnitIdSrp();
		}

		return adUnitId;
	}

	@NotNull
	static SearchAdView newSearchAdView(Context context, String adUnitId) {
		SearchAdView searchAdView = new SearchAdView(context);
		searchAdView.setAdSize(AdSize.SEARCH);
		searchAdView.setAdUnitId(adUnitId);
		return searchAdView;
	}

}
