/*
 * Intent extension properties that carry iCas page-view fields between screens, the search-session
 * checks used to choose them, and a helper that writes a page view to Logcat and the in-app
 * LogWidget. Each of the four Intent properties delegates to Extras, so it is stored under its own
 * property name and reads as `VALUE_NOT_SET` when absent.
 */
@file:JvmName("IcasAnalyticsKt")

package be.syvirex.m.util

import android.content.Intent
import android.util.Log

import be.syvirex.m.search.SearchSession
import be.syvirex.m.widget.LogWidget

import nl.brisabex.android.capi.CategoryLevel

var Intent.icasLocation: String by Extras()
var Intent.icasView: String by Extras()
var Intent.icasAction: String by Extras()
var Intent.icasFeature: String by Extras()

fun IcasAnalytics.PageViewParams.logParams(adId: String) {
  Log.i("TWH-ga", """
        |iCas page view
        |    ad_id: $adId
        |    location: ${this.location}
        |    view: ${this.view}
        |    action: ${this.action}
        |    feature: ${this.feature}
        |    external: ${this.external}
        """.trimMargin())
  LogWidget.addMessage("""
        |iCas page view
        |    ad_id: $adId
        |    location: ${this.location}
        |    view: ${this.view}
        |    action: ${this.action}
        |    feature: ${this.feature}
        |    external: ${this.external}
        """.trimMargin())
}

/**
 * False when the user id is null or empty.
 */
val SearchSession.hasUidFilter: Boolean
  get() = searchParams.userId != null && searchParams.userId.isNotEmpty()

val SearchSession.hasSearchTerm: Boolean
  get() = searchParams.searchTerm.isNotEmpty()

/**
 * CATEGORIE gives "l3", RUBRIEK "l2" and AFDELING "l1". A null or any other level falls through to
 * "l0".
 */
fun levelAsLocation(searchSession: SearchSession): String {
  return when {
    searchSession.searchParams.categoryLevel?.level === CategoryLevel.Level.CATEGORIE -> "l3"
    searchSession.searchParams.categoryLevel?.level === CategoryLevel.Level.RUBRIEK -> "l2"
    searchSession.searchParams.categoryLevel?.level === CategoryLevel.Level.AFDELING -> "l1"
    else -> "l0"
  }
}
