/*
 * Extension helpers that read a category id from search parameters or an ad, and turn
 * comma-separated remote config strings into lists of trimmed ids.
 */
package be.syvirex.m.ads.widget

import be.syvirex.m.RemoteConfig
import be.syvirex.m.search.SearchParams

import nl.brisabex.android.datamodel.Ad

internal val SearchParams.categoryId: String?
    get() = categoryLevel?.l1Id

internal val Ad.categoryId: String?
    get() = arc?.firstOrNull()

/**
 * Splitting "12, 34 " gives ["12", "34"], because each entry is trimmed.
 */
internal fun RemoteConfig.adsenseFirstCategoriesListLrp(): List<String> = adsenseFirstCategoriesLrp()
        .split(",")
        .map { it.trim() }

internal fun RemoteConfig.adsenseFirstCategoriesListVip(): List<String> = adsenseFirstCategoriesVip()
        .split(",")
        .map { it.trim() }
