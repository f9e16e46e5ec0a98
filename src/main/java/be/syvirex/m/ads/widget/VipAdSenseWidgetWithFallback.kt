/*
 * Supplies the two ad widgets that the fallback base class chooses between for a single Ad, and
 * decides per ad which one goes first. A caller hands the Ad to load, which builds both requests,
 * picks their unit ids from app config, and passes them to the base load along with the ordering
 * flag.
 */
package be.syvirex.m.ads.widget

import android.annotation.TargetApi
import android.content.Context
import android.os.Build
import android.util.AttributeSet
import android.view.ViewGroup
import android.widget.LinearLayout

import be.syvirex.m.R
import be.syvirex.m.ads.request.AdSenseOnVipRequestBuilder
import be.syvirex.m.ads.request.AdSenseRequestUtils

import nl.brisabex.android.MpApplication
import nl.brisabex.android.datamodel.Ad

class VipAdSenseWidgetWithFallback : BaseAdSenseWidgetWithFallback<Ad> {
    @JvmOverloads
    constructor(context: Context?, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : super(context, attrs, defStyleAttr)

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    constructor(context: Context?, attrs: AttributeSet?, defStyleAttr: Int, defStyleRes: Int)
            : super(context, attrs, defStyleAttr, defStyleRes)

    /**
     * The margin dimension is rounded to whole pixels and set as both the top and bottom margin.
     * The widget spans the full parent width.
     */
    override fun newAdSenseWidget(parent: ViewGroup): BaseAdSenseWidget {
        AdSenseOnVipWidget(parent.context).apply {
            layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
                val margin = Math.round(this@VipAdSenseWidgetWithFallback.resources.getDimension(R.dimen.margin_normal))
                topMargin = margin
                bottomMargin = margin
            }
        }.let { return it }
    }

    override fun newAdSenseForShoppingWidget(parent: ViewGroup)
            : BaseAdSenseForShoppingWidget = AdSenseForShoppingOnVipWidget(parent.context)

    /**
     * This is true when the remote-config category list contains the ad's category id. The list is
     * re-read on every call.
     */
    override val adSenseFirst: (Ad) -> Boolean = { ad ->
        MpApplication.getRemoteConfig()
                .adsenseFirstCategoriesListVip()
                .contains(ad.categoryId)
    }

    /**
     * width is this view's current width, so calling load before layout passes 0 into both request
     * builders.
     */
    fun load(ad: Ad) = load(
            AdSenseRequestUtils.newAdForShoppingOnVipRequest(ad, width, resources),
            MpApplication.config().adSenseForShoppingUnitIdVip,
            AdSenseOnVipRequestBuilder(ad, width, resources).build(),
            MpApplication.config().adsenseOnVipAdUnitId,
            adSenseFirst(ad)
    )
}
