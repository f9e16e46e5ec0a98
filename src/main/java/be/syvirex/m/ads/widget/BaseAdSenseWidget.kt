/*
 * Shows a search ad in a frame that first holds an inflated placeholder view, which fades out once
 * an ad arrives. load creates the SearchAdView lazily on first use, attaches a listener that keeps
 * only a weak reference back to the widget, and starts the request. That listener clears the
 * loading flag and forwards each result to every registered AdListener. recycle detaches and
 * destroys the ad view, so the next load builds a fresh one.
 */
package be.syvirex.m.ads.widget

import android.annotation.TargetApi
import android.content.Context
import android.os.Build.VERSION_CODES.LOLLIPOP
import android.support.annotation.AttrRes
import android.support.annotation.StyleRes
import android.support.v4.content.res.ResourcesCompat
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.FrameLayout
import be.syvirex.m.R
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.search.DynamicHeightSearchAdRequest
import com.google.android.gms.ads.search.SearchAdView
import java.lang.ref.WeakReference

/**
 * Base View class for AdSense widgets
 */
abstract class BaseAdSenseWidget : FrameLayout, AdSenseHost {

  private val adPlaceholder: View
  private var adView: SearchAdView? = null
  /**
   * Set by load and cleared by either ad callback or by recycle; while it is true, further load
   * calls are ignored, so a second load before the first result does nothing.
   */
  private var loading = false
  private var placeholderAlpha = 1f

  /**
   * A set, so registering the same listener twice still delivers each callback to it only once.
   */
  private val listeners: MutableSet<AdListener> = mutableSetOf()

  @JvmOverloads
  constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : super(context, attrs, defStyleAttr) {
    layoutParams = LayoutParams(MATCH_PARENT, WRAP_CONTENT)
    setBackgroundColor(ResourcesCompat.getColor(resources, R.color.white, context.theme))
    adPlaceholder = LayoutInflater.from(context).inflate(R.layout.adsense_placeholder, this, false)
    addView(adPlaceholder)
  }

  @TargetApi(LOLLIPOP)
  constructor(context: Context, attrs: AttributeSet?, @AttrRes defStyleAttr: Int, @StyleRes defStyleRes: Int) : super(context, attrs, defStyleAttr, defStyleRes) {
    layoutParams = LayoutParams(MATCH_PARENT, WRAP_CONTENT)
    setBackgroundColor(ResourcesCompat.getColor(resources, R.color.white, context.theme))
    adPlaceholder = LayoutInflater.from(context).inflate(R.layout.adsense_placeholder, this, false)
    addView(adPlaceholder)
  }

  override fun load(request: DynamicHeightSearchAdRequest, unitId: String) {
    if(!loading) {
      loading = true
      // Builds and attaches a view only when none exists, so a load after a failed one reuses the
      // same SearchAdView, because failure clears loading but keeps adView.
      this.adView ?: newSearchAdView(unitId).also {
        adView = it
        it.adListener = PlaceholderHandlingAdListener(this)
        addView(it)
      }
      adView?.loadAd(request)
    }
  }

  protected fun newSearchAdView(unitId: String): SearchAdView {
    return AdSenseWidgetUtils.newSearchAdView(context, unitId)
  }

  /**
   * Clearing the ad listener first keeps callbacks from the destroyed view away from this widget,
   * and resetting loading lets the next load start.
   */
  override fun recycle() {
    adView?.apply {
      adListener = null
      this@BaseAdSenseWidget.removeView(this)
      destroy()
      adView = null
    }
    loading = false
  }

  fun showPlaceholder() {
    placeholderAlpha = 1f
    adPlaceholder.alpha = placeholderAlpha
  }

  fun hideAdSensePlaceholder(animate: Boolean) {
    // With animate the placeholder fades to transparent over 250 ms; otherwise the zero duration
    // applies the change at once.
    val duration = if(animate) 250L else 0L
    adPlaceholder.animate().alpha(0f).setDuration(duration).start()
    placeholderAlpha = 0f
  }

  override fun addListener(listener: AdListener) {
    listeners += listener
  }

  override fun removeListener(listener: AdListener) {
    listeners -= listener
  }

  override fun getView(): View {
    return this
  }

  class PlaceholderHandlingAdListener(widget: BaseAdSenseWidget): AdListener() {

    /**
     * Because the reference is weak, a pending ad request does not keep a discarded widget alive,
     * and callbacks that arrive after the widget is collected are dropped.
     */
    private val widgetReference = WeakReference(widget)

    override fun onAdFailedToLoad(error: Int) {
      widgetReference.get()?.run {
        loading = false
        listeners.forEach { it.onAdFailedToLoad(error) }
      }
    }

    override fun onAdLoaded() {
      widgetReference.get()?.run {
        hideAdSensePlaceholder(true)
        loading = false
        listeners.forEach { it.onAdLoaded() }
      }
    }
  }

}
