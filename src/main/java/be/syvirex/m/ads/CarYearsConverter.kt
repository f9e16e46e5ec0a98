/*
 * Converter contract that turns a from/to year pair into a comma-separated list of years.
 */
package be.syvirex.m.ads

interface CarYearsConverter : BaseYearsConverter {

    fun toCommaSeparatedYears(fromYear: String?, toYear: String?) : String

}
