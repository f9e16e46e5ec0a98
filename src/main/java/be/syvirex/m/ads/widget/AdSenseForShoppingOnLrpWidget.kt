/*
 * Builds a shopping ad request from a search session and hands it, with an ad unit id picked from
 * the session's search parameters and items, to the inherited load, which sets up the ad view and
 * relays its events.
 */
package be.syvirex.m.ads.widget

import android.annotation.TargetApi
import android.content.Context
import android.support.annotation.AttrRes
import android.support.annotation.StyleRes
import android.util.AttributeSet

import be.syvirex.m.ads.request.AdSenseRequestUtils
import be.syvirex.m.search.SearchSession

class AdSenseForShoppingOnLrpWidget : BaseAdSenseForShoppingWidget {

    @JvmOverloads
    constructor(context: Context, attrs: AttributeSet? = null, @AttrRes defStyleAttr: Int = 0) : super(context, attrs, defStyleAttr) {}

    @TargetApi(value = android.os.Build.VERSION_CODES.LOLLIPOP)
    constructor(context: Context, attrs: AttributeSet?, @AttrRes defStyleAttr: Int, @StyleRes defStyleRes: Int) : super(context, attrs, defStyleAttr, defStyleRes) {}

    /**
     * Can be called again for a new search, but the inherited load drops the call while an earlier
     * request is still pending.
     */
    fun loadAd(searchSession: SearchSession) {
        val adRequest = AdSenseRequestUtils.newAdForShoppingRequest(searchSession, getResources())
        val adId = AdSenseWidgetUtils.getAdUnitIdForShopping(searchSession.searchParams, searchSession.items)

        load(adRequest, adId)
    }
}
