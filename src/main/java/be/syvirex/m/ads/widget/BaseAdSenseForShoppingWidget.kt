/*
 * A vertical LinearLayout that hosts one SearchAdView below a hidden title and passes the ad's
 * load events on to registered listeners. load first tears down any previous view through recycle,
 * then creates a new one, appends it after the title and starts the request. A weakly held
 * MainAdListener then clears the loading flag. On success it shows the title and restores the
 * background captured at construction; on failure it keeps the background removed. load, recycle
 * and the callbacks share the loading flag, the current view, the listener set and the saved
 * background.
 */
package be.syvirex.m.ads.widget

import android.annotation.TargetApi
import android.content.Context
import android.graphics.drawable.Drawable
import android.support.annotation.AttrRes
import android.support.annotation.StyleRes
import android.support.v4.content.res.ResourcesCompat
import android.util.AttributeSet
import android.util.TypedValue
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView

import be.syvirex.m.R

import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.search.DynamicHeightSearchAdRequest
import com.google.android.gms.ads.search.SearchAdView

import java.lang.ref.WeakReference

import nl.brisabex.android.MpApplication

abstract class BaseAdSenseForShoppingWidget : LinearLayout, AdSenseHost {

    /**
     * Null before the first load and after recycle, so at most one ad view is attached at a time.
     */
    private var adSenseView: SearchAdView? = null
    /**
     * True from load until the callback reports loaded or failed; while it is true, further load
     * calls are ignored.
     */
    private var loading: Boolean = false
    private val listeners = mutableSetOf<AdListener>()
    private val titleView: View
    /**
     * Background from XML, saved before init clears it, so the widget stays bare until an ad
     * arrives.
     */
    private var bgDrawable : Drawable? = null

    @JvmOverloads
    constructor(context: Context, attrs: AttributeSet? = null, @AttrRes defStyleAttr: Int = 0) : super(context, attrs, defStyleAttr) {
    }

    @TargetApi(value = android.os.Build.VERSION_CODES.LOLLIPOP)
    constructor(context: Context, attrs: AttributeSet?, @AttrRes defStyleAttr: Int, @StyleRes defStyleRes: Int) : super(context, attrs, defStyleAttr, defStyleRes) {
    }

    init {
        orientation = VERTICAL
        isClickable = false
        titleView = newTitleView()
        titleView.visibility = View.GONE
        addView(titleView)

        bgDrawable = background

        // Skipped in the layout editor so previews keep their background.
        if (!isInEditMode()) {
            MpApplication.getPlatformUtils().setBackground(this, null)
        }
    }


    override fun load(request: DynamicHeightSearchAdRequest, unitId: String) {
        if (!loading) {
            // Removes and destroys a previous finished or failed ad view before its replacement is
            // created.
            recycle()

            loading = true

            //create new view
            adSenseView = AdSenseWidgetUtils.newSearchAdView(getContext(), unitId)
            adSenseView!!.setAdListener(MainAdListener(this))
            // Passing getChildCount() appends the view after the title, so the title stays on top.
            addView(adSenseView, getChildCount())

            //load ad
            adSenseView!!.loadAd(request)
        }
    }

    override fun recycle() {
        val adView = adSenseView
        if (adView != null) {
            // Detaching the listener first stops a destroyed view's late callbacks from changing
            // this widget's state.
            adView.setAdListener(null)
            removeView(adView)
            adView.destroy()
        }
        adSenseView = null
        // Also resets loading, so recycling during a pending request lets the next load start.
        loading = false
    }

    override fun addListener(listener: AdListener) {
        listeners.add(listener)
    }

    override fun removeListener(listener: AdListener) {
        listeners.remove(listener)
    }

    override fun getView(): View {
        return this
    }

    private fun newTitleView(): View {
        val titleView = TextView(getContext())

        val params = LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT)
        params.leftMargin = Math.round(titleView.getResources().getDimension(R.dimen.adsense_for_shopping_margin_left))
        params.topMargin = Math.round(titleView.getResources().getDimension(R.dimen.adsense_for_shopping_margin_top))
        titleView.layoutParams = params

        titleView.setText(R.string.sponsored_ads)

        titleView.setTextColor(ResourcesCompat.getColor(titleView.resources, R.color.adsense_for_shopping_title, titleView.context.theme))
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, titleView.context.resources.getDimension(R.dimen.adsense_for_shopping_title_size))
        return titleView
    }

    class MainAdListener(widget: BaseAdSenseForShoppingWidget) : AdListener() {

        /**
         * Weak, so a pending request does not keep a discarded widget alive; callbacks that arrive
         * after it is collected do nothing.
         */
        private val widgetReference: WeakReference<BaseAdSenseForShoppingWidget> = WeakReference(widget)

        override fun onAdLoaded() {
            widgetReference.get()?.let { widget ->
                widget.loading = false
                widget.titleView.visibility = View.VISIBLE
                MpApplication.getPlatformUtils().setBackground(widget, widget.bgDrawable)

                for (listener in widget.listeners) {
                    listener.onAdLoaded()
                }
            }
        }

        override fun onAdFailedToLoad(errorCode: Int) {
            widgetReference.get()?.let { widget ->
                widget.loading = false
                // On failure the background is cleared again and the title's visibility is not
                // changed.
                MpApplication.getPlatformUtils().setBackground(widget, null)

                for (listener in widget.listeners) {
                    listener.onAdFailedToLoad(errorCode)
                }
            }
        }
    }
}
