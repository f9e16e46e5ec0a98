package be.syvirex.m.ads

import kotlin.math.max
import kotlin.math.sign

/**
 * A class for converting prices in euro to values that should be shown in the
 * price field in a DFPAdRequest.
 *
 * @see PriceConverter
 */
class DfpPriceConverter : PriceConverter {
    override fun convertRange(fromEuro: Int, toEuro: Int): List<Int> {
        val bounds: PriceRangeSpec? = PriceRangeSpec.newOrNull(fromEuro, toEuro)
        // An invalid range yields an empty list.
        return bounds?.let { doConvertRange(bounds) }?: emptyList()
    }

    override fun convertSinglePrice(price: String?): Int? {
        // A 0 price indicates gratis.
        if(price == RAW_VALUE || price?.toLongOrNull() == 0L) return RANGE_ID
        // Raw prices are in cents; sub-euro amounts round up to 1 euro, so "12550" gives 125 euro
        // and bucket 125/50+1 = 3. Negative or non-numeric input gives null.
        return price?.toLongOrNull()?.takeIf { it.sign == 1 }?.let { calculate(max(1, (it / 100).toInt())) }
    }

    private fun doConvertRange(bounds: PriceRangeSpec): List<Int> {
        val first: Int = if(bounds.isStartUnspecified) 1 else calculate(bounds.fromEuro)
        // A last value of 0 leaves first..last empty, so the result holds RANGE_ID only when the
        // start is unspecified.
        val last: Int = if(bounds.isGratisOnly) 0
        else if(bounds.isEndUnspecified) calculate(Int.MAX_VALUE)
        else calculate(bounds.toEuro)

        val rangeIds: IntRange = first..last
        // An open lower bound also includes the gratis bucket.
        return if(bounds.isStartUnspecified) rangeIds + RANGE_ID else rangeIds.toList()
    }

    @Throws(IllegalArgumentException::class)
    private fun calculate(priceEuro: Int): Int {
        // Buckets run 1..10, 11..69, 70..73 and 74..78, with 79 for 100000 euro and up. For
        // example, 499 gives 10 and 500 gives 11. Zero or negative input throws.
        return when (priceEuro) {
            in 1..499 -> priceEuro / 50 + 1
            in 500..29999 -> priceEuro / 500 + 10
            in 30000..49999 -> priceEuro / 5000 + 64
            in 50000..99999 -> priceEuro / 10000 + 69
            in 100000..Int.MAX_VALUE -> RANGE_ID - 1
            else -> throw IllegalArgumentException("Incorrect value $priceEuro")
        }
    }

    companion object GRATIS {
        // Range identifier used for gratis prices.
        const val RANGE_ID: Int = 80

        // Raw price value that indicates gratis.
        const val RAW_VALUE: String = "gratis"
    }

}
