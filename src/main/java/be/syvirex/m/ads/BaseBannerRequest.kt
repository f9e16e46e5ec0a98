/*
 * Builds the ad request for one banner position. Subclasses supply page, keyword, category, price
 * and car values through abstract properties. newRequest merges these with app, user, location and
 * experiment data into an extras bundle and attaches it to a PublisherAdRequest. Null or blank
 * values are left out of the bundle, and each build asks syiIntentionHelper whether to add the syi
 * flag.
 */
package be.syvirex.m.ads

import android.os.Bundle
import be.syvirex.m.tracking.GaCustomDimensions
import be.syvirex.m.widget.BannerPanel
import com.google.ads.mediation.admob.AdMobAdapter
import com.google.android.gms.ads.doubleclick.PublisherAdRequest
import nl.brisabex.android.MpApplication

abstract class BaseBannerRequest(private val position: String,
                                 protected val priceConverter: PriceConverter,
                                 protected val syiIntentionHelper: SyiIntentionHelper) : BannerPanel.AdRequest {

    protected abstract val page: String
    protected abstract val oldPage: String
    protected abstract val arc: String
    protected abstract val keyword: String
    protected abstract val categoryId: String?
    protected abstract val price: String?
    protected abstract val contentUrl: String?
    protected abstract val carType: String?
    protected abstract val afd: String?
    protected abstract val carYear: String?
    protected abstract val carYearRange: String?

    protected val experiments: String?
        get() = GaCustomDimensions.buildExperimentsString(",")

    /**
     * Re-read from the DFP user info source on every access; null when no location or city is
     * known.
     */
    protected val city: String?
        get() = MpApplication.getDfpUserInfoSource().location?.city?.value

    protected val latitude: String?
        get() = MpApplication.getDfpUserInfoSource().location?.geolocation?.lat?.toString()

    protected val longitude: String?
        get() = MpApplication.getDfpUserInfoSource().location?.geolocation?.lon?.toString()

    /**
     * Called once per newRequest; it is open, so a subclass can extend the bundle after calling
     * super.
     */
    protected open fun buildAdMobExtrasBundle(): Bundle {
        val extras = Bundle()

        extras.putString("hn", MpApplication.appContext.packageName)
        extras.putString("pt", page)
        extras.putIfNotEmpty("ct", categoryId)
        extras.putString("pos", position)
        val loggedInUser = MpApplication.appContext.loggedInUser
        extras.putIfNotEmpty("hu", loggedInUser?.encryptedUidForDfp)
        extras.putIfNotEmpty("kw", keyword)
        // Always present, "1" with a logged-in user and "0" without, whereas hu is added only for
        // a logged-in user with a non-blank value.
        extras.putString("li", if (MpApplication.appContext.loggedInUser == null) "0" else "1")
        extras.putIfNotEmpty("ptg", experiments)
        extras.putIfNotEmpty("price", price)
        extras.putIfNotEmpty("city", city)
        extras.putIfNotEmpty("lat", latitude)
        extras.putIfNotEmpty("long", longitude)
        extras.putIfNotEmpty("contentUrl", contentUrl)
        extras.putString("app", "1")
        extras.putString("page", oldPage)
        extras.putIfNotEmpty("carrosserie", carType)
        extras.putIfNotEmpty("afd", afd)
        extras.putIfNotEmpty("caryear", carYear)
        extras.putIfNotEmpty("car_year", carYearRange)

        // Expects to have a SYI on the next ad -> add it to the request
        if (syiIntentionHelper.getAndRemove()) {
            extras.putInt("syi", 1)
        }
        return extras
    }

    override fun newRequest(): PublisherAdRequest {
        val adRequestBuilder = PublisherAdRequest.Builder()
        // A blank keyword is skipped here, and also skipped as kw in the extras bundle.
        if (keyword.isNotBlank()) {
            adRequestBuilder.addKeyword(keyword)
        }
        adRequestBuilder.addNetworkExtrasBundle(AdMobAdapter::class.java, buildAdMobExtrasBundle())
        return adRequestBuilder
                .setLocation(MpApplication.getLocationProvider().lastKnownLocation)
                .build()
    }

    /**
     * arc is appended directly after the domain with no separator in between.
     */
    override fun adUnitId(): String = "/$DFP_NETWORK_ID/${MpApplication.config().domainForDfp}$arc"

    /**
     * Null, empty and whitespace-only values are all treated alike: the key is not written.
     */
    protected fun Bundle.putIfNotEmpty(key: String, value: String?) {
        if (!value.isNullOrBlank()) {
            putString(key, value)
        }
    }

    @Suppress("unused")
    private fun putTestFlagIfNeeded(bundle: Bundle) {
        val forceTestBanners = MpApplication.getSettings().getBoolean("test_ad_banners", false);
        if (forceTestBanners) {
            bundle.putString("test", "1")
        }
    }

    companion object {

        /**
         * JvmField exposes this as a plain static field to Java, and because it is a var,
         * reassigning it changes every later adUnitId.
         */
        @JvmField
        var DFP_NETWORK_ID = "219305991"

        /**
         * The ranges are contiguous and together cover every Int, so any year falls in exactly
         * one; for example, 1998 falls in 1996..2000 and maps to key 4.
         */
        val CAR_YEAR_RANGES = mapOf(
                1 to (Int.MIN_VALUE..1986),
                2 to (1987..1990),
                3 to (1991..1995),
                4 to (1996..2000),
                5 to (2001..2005),
                6 to (2006..2010),
                7 to (2011..Int.MAX_VALUE))
    }

}
