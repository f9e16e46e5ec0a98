/*
 * Reads per-build settings from Android string resources through the application context and holds
 * the Api environment that requests go to; the no-argument constructor picks PROD. Feature
 * switches are derived from the locale country resource: only "BE" counts as the main app, and
 * that turns on the language switch, language refinement and alternative-language options.
 * Api.endpoint builds the request base from the environment URL, an optional stored override, and
 * the language and country resources, read again on each call.
 */
package be.syvirex.m.config;

import be.syvirex.m.R;

import nl.brisabex.android.MpApplication;
import nl.brisabex.android.datamodel.SearchRefineCountry;

public class Config {

    private final Api api;

    public Config(Api api) {
        this.api = api;
    }

    /**
     * With no environment given, requests go to the PROD v3 endpoint.
     */
    public Config() {
        this(Api.PROD);
    }

    public boolean showLanguageSwitchInSettings() {
        return isMainApp();
    }

    /**
     * Case-sensitive match on the country resource: "NL" gives NETHERLANDS, "FR" gives FRANCE, and
     * anything else, "BE" included, gives BELGIUM; "nl" in lower case would also fall through to
     * BELGIUM.
     */
    public SearchRefineCountry defaultCountryToRefineSearch() {
        final String appLocale = getLocaleCountry();
        return "NL".equals(appLocale) ? SearchRefineCountry.NETHERLANDS :
                "FR".equals(appLocale) ? SearchRefineCountry.FRANCE :
                        SearchRefineCountry.BELGIUM;
    }

    public boolean showRefineSearchByLanguage() {
        return isMainApp();
    }

    public boolean showAltLanguageInSyi() {
        return isMainApp();
    }

    public String getCountry() {
        return getLocaleCountry();
    }

    public String getTermsAndConditionsUrl() {
        return MpApplication.getAppContext().getString(R.string.terms_and_conditions_url);
    }

    public String getPrivacyStatementUrl() {
        return MpApplication.getAppContext().getString(R.string.privacy_statement_url);
    }

    public String getForgotPasswordUrl() {
        return MpApplication.getAppContext().getString(R.string.forgot_password_url);
    }

    public String getFacebookAppId() {
        return MpApplication.getAppContext().getString(R.string.facebook_app_id);
    }

    public String getAppName() {
        return MpApplication.getAppContext().getString(R.string.appName);
    }

    public String getCountryName() {
        return MpApplication.getAppContext().getString(R.string.country_name);
    }

    public String getDomainForDfp() {
        return MpApplication.getAppContext().getString(R.string.domain_for_dfp);
    }

    public String getWebsiteHomepageUrl() {
        return MpApplication.getAppContext().getString(R.string.website_home_url);
    }

    public String getTicketPriceDisclaimerUrl() {
        return MpApplication.getAppContext().getString(R.string.ticket_price_disclaimer_url);
    }

    /**
     * Exact, case-sensitive comparison, so only the resource value "BE" marks the main app; all
     * three language-related switches above return this.
     */
    public boolean isMainApp() {
        return "BE".equals(getLocaleCountry());
    }

    public Api api() {
        return api;
    }

    /**
     * Static so that Api.endpoint can read it without a Config instance; nothing is cached, and
     * each call reads the resource again.
     */
    public static String getLocaleCountry() {
        return MpApplication.getAppContext().getString(R.string.locale_country);
    }

    public static String getLocaleLanguage() {
        return MpApplication.getAppContext().getString(R.string.locale_language);
    }

    public String getAdsenseOnLrpAdUnitId() {
        return MpApplication.getAppContext().getString(R.string.adsense_on_lrp_unit_id);
    }

    public String getAdsenseOnVipAdUnitId() {
        return MpApplication.getAppContext().getString(R.string.adsense_on_vip_unit_id);
    }

    public String getAdSenseForShoppingUnitIdLrp() {
        return MpApplication.getAppContext().getString(R.string.adsense_for_shopping_client_id_lrp);
    }

    public String getAdSenseForShoppingUnitIdSrp() {
        return MpApplication.getAppContext().getString(R.string.adsense_for_shopping_client_id_srp);
    }

    public String getAdSenseForShoppingUnitIdVip() {
        return MpApplication.getAppContext().getString(R.string.adsense_for_shopping_client_id_vip);
    }

    /**
     * Each constant pairs a protocol with a host and version path: three environments, each in a
     * v3 and a v2 form.
     */
    public enum Api {

        XP("https", "://api.xp.classifieds.example/pub/v3/"),
        XP2("https", "://api.xp2.classifieds.example/pub/v3/"),
        PROD("https", "://api.classifieds.example/pub/v3/"),
        XP2v2("https", "://api.xp2.classifieds.example/pub/v2/"),
        XPv2("https", "://api.xp.classifieds.example/pub/v2/"),
        PRODv2("https", "://api.classifieds.example/pub/v2/");

        private final String protocol;
        private final String endpoint;

        Api(String protocol, String path) {
            this.protocol = protocol;
            this.endpoint = protocol + path;
        }

        public String protocol() {
            return protocol;
        }

        public String endpoint() {
            // The locale is read on every call and appended in lower case. For example, language
            // "nl" and country "BE" give ".../pub/v3/nl_be". An "api_endpoint" setting replaces
            // the environment's base URL.
            String apiLocale = getLocaleLanguage() + "_" + getLocaleCountry();
            // The locale is appended directly after the base, with no separator added, so a stored
            // override gives the same shape only if it also ends with "/".
            return MpApplication.getSettings().getString("api_endpoint", endpoint) + apiLocale.toLowerCase();
        }
    }
}
