/*
 * Shows one ad widget at a time in a vertical layout and, when the first choice fails to load,
 * swaps in the other kind of widget. load tears down any current widget and picks AdSense or
 * AdSense-for-shopping first according to asFirst. It gives that widget's WidgetAdapter a callback
 * that builds the other kind. The replacement adapter gets the default empty callback, so each
 * load allows at most one fallback.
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
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.search.DynamicHeightSearchAdRequest

abstract class BaseAdSenseWidgetWithFallback<T: Any>: LinearLayout {

  private var widgetAdapter: WidgetAdapter? = null

  /**
   * Not read in this class, which takes the order from load's asFirst argument; subclasses
   * override it to compute that flag.
   */
  open val adSenseFirst: (T) -> Boolean = { false }

  @JvmOverloads
  constructor(context: Context?, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : super(context, attrs, defStyleAttr) {
    layoutParams = LayoutParams(MATCH_PARENT, WRAP_CONTENT)
    orientation = VERTICAL
  }

  @TargetApi(LOLLIPOP)
  constructor(context: Context?, attrs: AttributeSet?, defStyleAttr: Int, defStyleRes: Int) : super(context, attrs, defStyleAttr, defStyleRes) {
    layoutParams = LayoutParams(MATCH_PARENT, WRAP_CONTENT)
    orientation = VERTICAL
  }

  protected fun load(
      afshRequest: DynamicHeightSearchAdRequest,
      afshUnitId: String,
      adSenseRequest: DynamicHeightSearchAdRequest,
      adSenseUnitId: String,
      asFirst: Boolean
  ) {
    // The old adapter is unsubscribed and its host recycled before views are cleared, so a late
    // result from the previous widget cannot start a fallback.
    widgetAdapter?.let { it.host.removeListener(it); it.host.recycle() }
    removeAllViews()
    widgetAdapter = when (asFirst) {
      true -> WidgetAdapter(newAdSenseWidget(this), adSenseRequest, adSenseUnitId) {
        replaceWithAdSenseForShopping(afshRequest, afshUnitId)
      }
      false -> WidgetAdapter(newAdSenseForShoppingWidget(this), afshRequest, afshUnitId) {
        replaceWithAdSense(adSenseRequest, adSenseUnitId)
      }
    }
    widgetAdapter?.load()
  }

  private fun replaceWithAdSense(adSenseRequest: DynamicHeightSearchAdRequest, asUnitId: String) {
    removeAllViews()
    widgetAdapter = WidgetAdapter(newAdSenseWidget(this), adSenseRequest, asUnitId)
    widgetAdapter?.load()
  }

  private fun replaceWithAdSenseForShopping(afshRequest: DynamicHeightSearchAdRequest, afshUnitId: String) {
    removeAllViews()
    widgetAdapter = WidgetAdapter(newAdSenseForShoppingWidget(this), afshRequest, afshUnitId)
    widgetAdapter?.load()
  }

  protected abstract fun newAdSenseWidget(parent: ViewGroup): BaseAdSenseWidget
  protected abstract fun newAdSenseForShoppingWidget(parent: ViewGroup): BaseAdSenseForShoppingWidget

  /**
   * Constructing one subscribes it to its host in init, so a discarded adapter has to be removed
   * with removeListener. On failure it unsubscribes and recycles the host before replace runs;
   * replace then clears all views and loads the other widget.
   */
  private inner class WidgetAdapter(
      val host: AdSenseHost,
      val request: DynamicHeightSearchAdRequest,
      val unitId: String,
      val replace: () -> Unit = {}
  ): AdListener() {

    init {
      host.addListener(this)
    }

    fun load() {
      addView(host.getView())
      host.load(request, unitId)
    }

    override fun onAdFailedToLoad(error: Int) {
      host.removeListener(this)
      host.recycle()
      replace.invoke()
    }

  }
}
