/*
 * Converter contract that turns a from/to year pair into comma-separated range keys.
 */
package be.syvirex.m.ads

interface CarYearsRangeConverter : BaseYearsConverter {

    fun toCommaSeparatedRanges(fromYear: String?, toYear: String?) : String

}
