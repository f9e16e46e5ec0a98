/*
 * Derives banner targeting for one Ad and passes the slot name "vip-middle" to BaseBannerRequest.
 * Each property is recomputed from the ad on every read, and the extras bundle extends the base
 * bundle with the ad id and the purchase intent.
 */
package be.syvirex.m.ads

import android.os.Bundle

import nl.brisabex.android.datamodel.Ad

open class VipBannerRequest @JvmOverloads constructor(
  private val ad: Ad,
  private val purchaseIntent: String?,
  priceConverter: PriceConverter = DfpPriceConverter(),
  syiIntentionHelper: SyiIntentionHelper = SyiIntentionHelperImpl(),
  private val dfpUrlConverter: DfpUrlConverter = DfpUrlConverterImpl()
) : BaseBannerRequest("vip-middle", priceConverter, syiIntentionHelper) {

  override val page: String
    get() = "VIP"

  override val oldPage: String
    get() = "vip"

  override val carType: String?
    get() = ad.attributes.firstOrNull { it.attributeId == CAR_TYPE_ATTRIBUTE }
      ?.attribute?.update_value?.firstOrNull()

  /**
   * Keeps only the first run of four digits in the first value, so "2015-03" gives "2015"; if no
   * run matches, the result is null.
   */
  override val carYear: String?
    get() = ad.attributes.firstOrNull { it.attributeId == CAR_YEAR_ATTRIBUTE }
      ?.attribute?.value?.firstOrNull()?.let { YEAR_RE.find(it)?.value }

  // Key of the first configured range that contains the car's year, as a two-digit string.
  override val carYearRange: String?
    get() = carYear?.toInt()
      ?.let { year -> CAR_YEAR_RANGES.entries.first { it.value.contains(year) }.key }
      ?.let { "%02d".format(it) }

  /**
   * A null from the converter stays null; any other value is zero-padded to two digits, so 5
   * becomes "05".
   */
  override val price: String?
    get() = priceConverter.convertSinglePrice(ad.price?.rawValue)?.let { "%02d".format(it) }

  override val keyword: String
    get() = ""

  override val afd: String?
    get() = ad.static_ids?.firstOrNull()

  override val categoryId: String?
    get() = ad.arc?.lastOrNull()

  /**
   * Static ids ["a","b"] give "/a/b"; without ids the result is just "/".
   */
  override val arc: String
    get() = "/" + (ad.static_ids?.joinToString("/") ?: "")

  override val contentUrl: String?
    get() = dfpUrlConverter.convert(ad.origin_url)

  override fun buildAdMobExtrasBundle(): Bundle = super.buildAdMobExtrasBundle().apply {
    // An id of "-1" is passed as null, so it is handled like a missing id.
    putIfNotEmpty("adid", if (ad.adId == "-1") null else ad.adId)
    purchaseIntent?.let { putInt(it, 1) }

  }

  companion object {
    const val CAR_TYPE_ATTRIBUTE = "auto_carrosserie"
    const val CAR_YEAR_ATTRIBUTE = "auto_bj"
    val YEAR_RE = """\d{4}""".toRegex()
  }
}
