/*
 * Builds ad-targeting values for a results listing page from the current SearchParams by
 * overriding the BaseBannerRequest properties. Every getter is computed on each read, and
 * searchParams is a var, so replacing it changes all later values. buildAdMobExtrasBundle extends
 * the parent bundle with the keyword and experiments entries. Car refinements are read from the
 * refinement map by fixed keys and turned into ad codes, either directly or through the injected
 * converters.
 */
package be.syvirex.m.ads

import android.os.Bundle
import be.syvirex.m.search.SearchParams
import nl.brisabex.android.MpApplication
import nl.brisabex.android.capi.CategoryLevel

open class LrpBannerRequest @JvmOverloads constructor(
    position: String,
    searchParams: SearchParams?,
    priceConverter: PriceConverter = DfpPriceConverter(),
    syiIntentionHelper: SyiIntentionHelper = SyiIntentionHelperImpl(),
    private val carYearsConverter: CarYearsConverter = CarYearsConverterImpl(),
    private val carYearsRangeConverter: CarYearsRangeConverter = CarYearsRangeConverterImpl()) : BaseBannerRequest(position, priceConverter, syiIntentionHelper) {

    /**
     * A null argument becomes an empty SearchParams, so the getters never need to null-check the
     * params object itself.
     */
    var searchParams: SearchParams = searchParams ?: SearchParams()

    /**
     * Takes the search params from the session with this id in the application's search
     * controller, and uses the default converters.
     */
    constructor(position: String, searchSessionId: Int)
        : this(position, MpApplication.getSearchController().getSearchSession(searchSessionId).searchParams)

    override fun buildAdMobExtrasBundle(): Bundle {
        val bundle = super.buildAdMobExtrasBundle()
        bundle.putIfNotEmpty("keywords", keyword)
        bundle.putIfNotEmpty("exp", experiments)
        return bundle

    }

    override val page: String
        get() {
            // An empty or whitespace-only search term gives the browse page type, and any other
            // term gives the search page type.
            return if (keyword.isBlank()) PAGE_TYPE_LRP else PAGE_TYPE_SRP
        }

    override val oldPage: String
        get() = "lrp"

    override val keyword: String
        get() = searchParams.searchTerm

    override val afd: String?
        get() = searchParams.categoryLevel?.l1StaticId

    override val categoryId: String?
        get() = searchParams.categoryLevel?.id

    override val arc: String
        get() {
            val level = searchParams.categoryLevel
            // Without a category, or at root level, the value is the fixed path "/other/roc";
            // otherwise it is the category's static path.
            return if (level == null || level.level == CategoryLevel.Level.ROOT) "/other/roc" else level.staticPath
        }

    override val carType: String?
        get() {
            // Unknown body types are dropped and known ones become two-digit codes. For example,
            // ["suv", "sedan", "x"] gives "07,05". A missing refinement gives null, and an empty
            // list gives "".
            return (searchParams.refinements[CAR_TYPE_REFINEMENT] as ArrayList<String>?)
                ?.filter { CAR_TYPES.containsKey(it) }?.map { CAR_TYPES[it] }?.joinToString(",")
        }

    override val carYear: String?
        get() {
            val (fromYear, toYear) = getCarYearRefinements()
            return carYearsConverter.toCommaSeparatedYears(fromYear, toYear)
        }

    override val carYearRange: String?
        get() {
            val (fromYear, toYear) = getCarYearRefinements()
            return carYearsRangeConverter.toCommaSeparatedRanges(fromYear, toYear)
        }

    override val price: String?
        get() = priceConverter.convertRange(searchParams.fromPrice, searchParams.toPrice).joinToString(",") { String.format("%02d", it) }

    override val contentUrl: String?
        get() = null

    /**
     * Takes the first value of each year refinement, or null when the key is absent or its list is
     * empty.
     */
    private fun getCarYearRefinements(): Pair<String?, String?> {
        val fromYear: String? = (searchParams.refinements[CAR_YEAR_FROM_REFINEMENT] as ArrayList<String>?)?.firstOrNull()
        val toYear: String? = (searchParams.refinements[CAR_YEAR_TO_REFINEMENT] as ArrayList<String>?)?.firstOrNull()
        return fromYear to toYear
    }

    companion object {

        private const val CAR_TYPE_REFINEMENT = "auto_carrosserie"
        private const val CAR_YEAR_FROM_REFINEMENT = "auto_bj"
        private const val CAR_YEAR_TO_REFINEMENT = "auto_bj__tot"

        private val CAR_TYPES = mapOf(
            "cabriolet" to "01",
            "coupe" to "02",
            "hatchback" to "03",
            "mpv" to "04",
            "sedan" to "05",
            "stationwagon" to "06",
            "suv" to "07",
            "overig" to "08",
            "schade" to "09"
        )

        private const val PAGE_TYPE_LRP = "ResultsBrowse"
        private const val PAGE_TYPE_SRP = "ResultsSearch"
    }
}
