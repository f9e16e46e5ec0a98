/*
 * Implements ZipCodeConverter with fixed inclusive zip ranges, each mapped to a two-digit area
 * constant; codes outside 1000..9999 give null.
 */
package be.syvirex.m.ads

class ZipCodeConverterImpl : ZipCodeConverter {
  /**
   * Two areas cover two separate ranges each: 3200 falls in 3000..3499 and gives VLAAMS_BRABANT
   * "12", while 6700 gives LUXEMBURG "06".
   */
  override fun toAreaCode(zipCode: Int): String? = when (zipCode) {
    in 1000..1299 -> BRUSSEL
    in 1300..1499 -> WAALS_BRABANT
    in 1500..1999, in 3000..3499 -> VLAAMS_BRABANT
    in 2000..2999 -> ANTWERPEN
    in 3500..3999 -> LIMBURG
    in 4000..4999 -> LUIK
    in 5000..5999 -> NAMEN
    in 6000..6599, in 7000..7999 -> HENEGOUWEN
    in 6600..6999 -> LUXEMBURG
    in 8000..8999 -> WEST_VLANDEREN
    in 9000..9999 -> OOST_VLANDEREN
    else -> null
  }

  companion object {
    const val BRUSSEL = "11"
    const val ANTWERPEN = "01"
    const val VLAAMS_BRABANT = "12"
    const val LIMBURG = "05"
    const val LUIK = "04"
    const val NAMEN = "07"
    const val LUXEMBURG = "06"
    const val OOST_VLANDEREN = "08"
    const val WEST_VLANDEREN = "09"
    const val WAALS_BRABANT = "10"
    const val HENEGOUWEN = "03"
  }
}
