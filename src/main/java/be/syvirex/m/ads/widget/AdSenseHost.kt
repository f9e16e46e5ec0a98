/*
 * Contract for ad containers that load a search ad request into a unit, expose a view, tear down,
 * and relay ad events to listeners.
 */
package be.syvirex.m.ads.widget

import android.view.View

import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.search.DynamicHeightSearchAdRequest

interface AdSenseHost {
    fun load(request: DynamicHeightSearchAdRequest, unitId: String)
    fun getView(): View
    fun recycle()
    fun addListener(listener: AdListener)
    fun removeListener(listener: AdListener)
}
