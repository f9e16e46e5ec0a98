package be.syvirex.m.ads.widget

import be.syvirex.m.RemoteConfig
import be.syvirex.m.search.SearchSession

import nl.brisabex.android.datamodel.Ad

private fun SearchSession.getCategoryId(): String? {
    val searchParams = this.searchParams
    return searchParams.categoryLevel?.l1Id
}

private fun Ad.getCategoryId(): String? {
    return arc?.firstOrNull()
}

internal fun RemoteConfig.adsenseFirstCategoriesListLrp(): List<String> = adsenseFirstCategoriesLrp()
        .split(",")
        .map { it.trim() }

internal fun RemoteConfig.adsenseFirstCategoriesListVip(): List<String> = adsenseFirstCategoriesVip()
        .split(",")
        .map { it.trim() }
