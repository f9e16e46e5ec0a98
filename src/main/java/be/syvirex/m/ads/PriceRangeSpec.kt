/*
 * Holds a euro price range that can only be created through newOrNull, which returns null for
 * invalid bounds. A value of -1 marks an open bound.
 */
package be.syvirex.m.ads

class PriceRangeSpec private constructor(val fromEuro: Int, val toEuro: Int) {

    companion object {
        fun newOrNull(fromEuro: Int, toEuro: Int): PriceRangeSpec? {
            return if (boundsAreCorrect(fromEuro, toEuro)) PriceRangeSpec(fromEuro, toEuro) else null
        }

        private fun boundsAreCorrect(start: Int, end: Int): Boolean {
            val startAndEndCorrect = start >= -1 && end >= -1
            // An end of -1 is open, so (500, -1) passes while (500, 100) fails.
            val startLessThanEnd = !(end != -1 && start > end)
            return startAndEndCorrect && startLessThanEnd
        }
    }

    val isStartUnspecified: Boolean
        get() = fromEuro == 0 || fromEuro == -1

    val isEndUnspecified: Boolean
        get() = toEuro == -1

    val isGratisOnly: Boolean
        get() = toEuro == 0
}
