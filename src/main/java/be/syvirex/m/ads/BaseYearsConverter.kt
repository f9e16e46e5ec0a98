/*
 * Year checks shared by the converters: they calculate only if at least one year is given and
 * every given year parses as an Int.
 */
package be.syvirex.m.ads

interface BaseYearsConverter {

    fun atLeastOneYearSpecified(fromYear: String?, toYear: String?) : Boolean = fromYear != null || toYear != null

    fun shouldCalculate(fromYear: String?, toYear: String?) = atLeastOneYearSpecified(fromYear, toYear) &&
            yearIsCorrect(fromYear) &&
            yearIsCorrect(toYear)

    fun yearIsCorrect(year: String?) = year == null || year.toIntOrNull() != null

}
