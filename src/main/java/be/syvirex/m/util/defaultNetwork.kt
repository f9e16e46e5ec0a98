/*
 * Queues a ReportIcasPageViewRequest on the app's request queue, then logs the sent params
 * locally.
 */
package be.syvirex.m.util

import be.syvirex.m.network.requests.ReportIcasPageViewRequest

import nl.brisabex.android.MpApplication

object defaultNetwork : IcasAnalytics.Network {
  override fun call(params: IcasAnalytics.PageViewParams, adId: String) {
    MpApplication.getRequestQueue().add(ReportIcasPageViewRequest(adId, params))
    params.logParams(adId)
  }
}
