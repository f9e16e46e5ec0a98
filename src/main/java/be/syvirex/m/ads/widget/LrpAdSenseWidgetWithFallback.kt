/*
 * Loads ads for a given position by building both an AdSense-for-shopping and an AdSense request
 * from the current SearchSession and handing them to the fallback base class. Whether the
 * session's category appears in a remotely configured list decides which kind loads first. The
 * other kind is tried only if that first one fails.
 */
package be.syvirex.m.ads.widget

import android.annotation.TargetApi
import android.content.Context
import android.os.Build.VERSION_CODES.LOLLIPOP
import android.util.AttributeSet
import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.LinearLayout
import be.syvirex.m.R
import be.syvirex.m.ads.request.AdSenseOnLrpRequestBuilder
import be.syvirex.m.ads.request.AdSenseRequestUtils
import be.syvirex.m.search.SearchSession
import nl.brisabex.android.MpApplication
import kotlin.math.roundToInt

class LrpAdSenseWidgetWithFallback: BaseAdSenseWidgetWithFallback<SearchSession> {

  @JvmOverloads
  constructor(context: Context?, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : super(context, attrs, defStyleAttr)

  @TargetApi(LOLLIPOP)
  constructor(context: Context?, attrs: AttributeSet?, defStyleAttr: Int, defStyleRes: Int) : super(context, attrs, defStyleAttr, defStyleRes)

  fun load(searchSession: SearchSession, position: Int) {
    val afshRequest = AdSenseRequestUtils.newAdForShoppingRequest(searchSession, resources)
    val afshUnitId = AdSenseWidgetUtils.getAdUnitIdForShopping(searchSession.searchParams, searchSession.getItems())
    // Uses the view's current width, which is 0 if the view has not been laid out yet.
    val adSenseRequest = AdSenseOnLrpRequestBuilder(searchSession, position, resources, width).build()
    val adSenseUnitId = MpApplication.config().adsenseOnLrpAdUnitId
    val asFirst = adSenseFirst(searchSession)
    load(afshRequest, afshUnitId, adSenseRequest, adSenseUnitId, asFirst)
  }

  /**
   * The getter returns a new lambda on each access, so the remote config list is read at the
   * moment of the call. A null categoryId is looked up as 0.
   */
  override val adSenseFirst: (SearchSession) -> Boolean
    get() = {
      MpApplication.getRemoteConfig().adsenseFirstCategoriesListLrp().contains(it.searchParams.categoryId ?: 0)
    }

  override fun newAdSenseWidget(parent: ViewGroup): BaseAdSenseWidget =
      AdSenseOnLrpWidget(parent.context).apply {
        layoutParams = LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply {
          // getDimension gives a float pixel size, which is rounded to whole pixels, for example
          // 16.5 becomes 17, and then applied to all four sides.
          val margin = resources.getDimension(R.dimen.margin_normal).roundToInt()
          topMargin = margin
          bottomMargin = margin
          leftMargin = margin
          rightMargin = margin
        }
      }

  override fun newAdSenseForShoppingWidget(parent: ViewGroup): BaseAdSenseForShoppingWidget {
    return AdSenseForShoppingOnLrpWidget(parent.context)
  }

}
