/*
 * Network that discards every page view; `IcasAnalytics.NULL` uses it.
 */
package be.syvirex.m.util

object nullNetwork : IcasAnalytics.Network {
  override fun call(params: IcasAnalytics.PageViewParams, adId: String) {
    // do nothing
  }
}
