/*
 * Reports an iCas page view for a shown ad after a configurable delay, unless another ad is shown
 * or the page closes first. The companion builds an instance from Intent extras that the addParams
 * helpers wrote earlier, so those helpers must run on the Intent before `from` reads it. Each
 * `onAdShown` cancels the tracked report before scheduling a new one. The `Network` given to the
 * instance does the actual sending, and `NULL` uses `nullNetwork` so nothing is sent.
 */
package be.syvirex.m.util

import android.content.Intent
import android.os.Bundle
import android.support.annotation.VisibleForTesting

import be.syvirex.m.RemoteConfig
import be.syvirex.m.search.SearchResultsFragment
import be.syvirex.m.search.SearchSession

import java.util.concurrent.ScheduledFuture
import java.util.concurrent.ScheduledThreadPoolExecutor
import java.util.concurrent.TimeUnit

import nl.brisabex.android.datamodel.Ad

open class IcasAnalytics protected constructor(@get:VisibleForTesting val pageViewParams: PageViewParams,
                                               private val delayBeforeReportMs: Long,
                                               private val network: Network = defaultNetwork) {

  /**
   * One thread, so delayed reports run off the caller's thread and one at a time. The thread ends
   * once idle, so a closed page leaves none behind.
   */
  private val reporter = ScheduledThreadPoolExecutor(1).apply {
    setKeepAliveTime(1, TimeUnit.SECONDS)
    allowCoreThreadTimeOut(true)
  }
  /**
   * Latest scheduled report. It is cleared only on cancel, so it may still point at a report that
   * has already run, which cancel then leaves alone.
   */
  private var pendingReport: ScheduledFuture<*>? = null

  fun onAdShown(ad: Ad) {
    cancelUnreportedPageViews()
    if (ad.isIcasAd) {
      reportIcasPageViewDelayed(ad.adId)
    }
  }

  fun onVipClosed() {
    cancelUnreportedPageViews()
  }

  private fun reportIcasPageViewDelayed(adId: String) {
    val sharedParams = pageViewParams
    pendingReport = reporter.schedule(Runnable { network.call(sharedParams, adId) },
        delayBeforeReportMs, TimeUnit.MILLISECONDS)
  }

  private fun cancelUnreportedPageViews() {
    // Passing false stops a report that has not started but lets one already running finish.
    pendingReport?.cancel(false)
    pendingReport = null
  }

  data class PageViewParams(val location: String,
                            val view: String,
                            val action: String,
                            val feature: String,
                            val external: String
  )

  interface Network {
    fun call(params: PageViewParams, adId: String)
  }

  companion object {

    private const val DEFAULT_EXTERNAL_LOCATION = "unknown"

    @JvmField
    var EXTRA_EXTERNAL_LOCATION: String = "icasExternal"

    @JvmStatic
    fun from(intent: Intent, remoteConfig: RemoteConfig): IcasAnalytics {
      // Missing extras become `VALUE_NOT_SET`, through Extras for the four icas fields and through
      // the elvis operator for the external field.
      val params = PageViewParams(intent.icasLocation, intent.icasView, intent.icasAction,
          intent.icasFeature, intent.getStringExtra(EXTRA_EXTERNAL_LOCATION) ?: VALUE_NOT_SET)
      return IcasAnalytics(params, remoteConfig.iCasPageViewReportDelayMs())
    }

    @JvmStatic
    fun addParamsFromLrp(intent: Intent, searchSession: SearchSession,
                         ui: SearchResultsFragment.Ui) {
      // With a user id filter, location is "soi" and feature is "userlist". Otherwise location
      // comes from the category level (for example, RUBRIEK gives "l2") and feature is "topblock".
      intent.icasLocation = if (searchSession.hasUidFilter) "soi" else levelAsLocation(searchSession)
      intent.icasAction = if (searchSession.hasSearchTerm) "search" else "browse"
      intent.icasFeature = if (searchSession.hasUidFilter) "userlist" else "topblock"
      intent.icasView = when (ui) {
        SearchResultsFragment.Ui.LIST -> "list"
        SearchResultsFragment.Ui.GRID -> "gallery"
      }
    }

    @JvmStatic
    fun addParamsFromExternalSource(extras: Bundle) {
      extras.putString(EXTRA_EXTERNAL_LOCATION, DEFAULT_EXTERNAL_LOCATION)
    }

    @JvmStatic
    fun addParamsFromHomepageFeaturedBlock(intent: Intent) {
      intent.putExtra(EXTRA_EXTERNAL_LOCATION, DEFAULT_EXTERNAL_LOCATION)
    }

    @JvmStatic
    fun addParamsFromHomepage(intent: Intent, searchSession: SearchSession) {
      // The listing rules run with the LIST view first, and location is overwritten afterwards, so
      // this order is what makes location "homepage".
      addParamsFromLrp(intent, searchSession, SearchResultsFragment.Ui.LIST)
      intent.icasLocation = "homepage"
    }

    @JvmField
    var VALUE_NOT_SET: String = "not_set"

    /**
     * Sends to `nullNetwork` with zero delay, so `onAdShown` still schedules a task but nothing is
     * reported.
     */
    @JvmField
    val NULL: IcasAnalytics = IcasAnalytics(
        PageViewParams(VALUE_NOT_SET, VALUE_NOT_SET, VALUE_NOT_SET, VALUE_NOT_SET, VALUE_NOT_SET),
        0,
        nullNetwork
    )

  }
}
