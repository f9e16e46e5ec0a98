/*
 * Contract for mapping an Int zip code to an area code string, or null when none applies.
 */
package be.syvirex.m.ads

interface ZipCodeConverter {
  fun toAreaCode(zipCode: Int): String?
}
