/*
 * Expands a year pair into every year between them, using 1900 for a missing start and the
 * calendar's current year for a missing end. ("2015", "2017") gives "2015,2016,2017", and a start
 * after the end gives an empty string.
 */
package be.syvirex.m.ads

import java.util.Calendar

class CarYearsConverterImpl(val calendar: Calendar = Calendar.getInstance()) : CarYearsConverter {

    override fun toCommaSeparatedYears(fromYear: String?, toYear: String?) : String =
        if (shouldCalculate(fromYear, toYear))
            (fromYear?.toInt() ?: CarYearsConverterImpl.MIN_CAR_YEAR_FOR_TARGETING)
                .rangeTo(toYear?.toInt() ?: calendar.get(Calendar.YEAR))
                .joinToString(separator = ",")
        else ""

    companion object {
        private const val MIN_CAR_YEAR_FOR_TARGETING = 1900
    }

}
