/*
 * Turns a year pair into the keys of the ranges the years fall in, padded to two digits and joined
 * by commas. A missing start or end becomes the lowest or highest Int.
 */
package be.syvirex.m.ads

import kotlin.ranges.IntRange

class CarYearsRangeConverterImpl(private val carYearRanges: Map<Int, IntRange>
                                 = BaseBannerRequest.CAR_YEAR_RANGES) : CarYearsRangeConverter {

    override fun toCommaSeparatedRanges(fromYear: String?, toYear: String?) : String {
        return if (shouldCalculate(fromYear, toYear)) {
            // With the default ranges, ("1989", "2003") gives keys 2 through 5, written as
            // "02,03,04,05".
            val fromYearInt = fromYear?.toInt() ?: Int.MIN_VALUE
            val toYearInt = toYear?.toInt() ?: Int.MAX_VALUE
            (rangeForYear(carYearRanges, fromYearInt)
                    .rangeTo(rangeForYear(carYearRanges, toYearInt)))
                    .joinToString(separator = ",", transform = { "%02d".format(it) })
        } else {
            ""
        }
    }

    /**
     * Returns the first entry whose range contains the year and throws NoSuchElementException if
     * none does.
     */
    private fun rangeForYear(ranges: Map<Int, IntRange>, year: Int): Int =
            ranges.entries.first { year in it.value }.key

}
