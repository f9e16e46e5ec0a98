/*
 * Keeps the custom dimensions attached to each Google Analytics hit. The setters for page, ad,
 * chat, referrer and remote config write into, or remove from, one shared map keyed by hit
 * parameter names such as "&cd23". addDimensions refreshes the user and experiment entries before
 * copying the whole map into the outgoing hit data. Entries persist between hits until a setter
 * replaces or removes them, so a setter must be called with null or empty input to clear stale
 * values. User ids and the conversation id are sent as salted MD5 hashes rather than raw.
 */
package be.syvirex.m.tracking;

import android.net.Uri;
import android.text.TextUtils;

import be.syvirex.m.RemoteConfig;
import be.syvirex.m.services.chat.ChatService;
import be.syvirex.m.util.Md5;

import com.google.android.gms.analytics.Tracker;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import nl.brisabex.android.MpApplication;
import nl.brisabex.android.datamodel.Ad;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class GaCustomDimensions {
    /**
     * Indices used by the CustomDimensionInfo factories; they are plain numbers, unlike the
     * "&cd"-prefixed keys below.
     */
    static final int INDEX_SEARCH_TOTAL_RESULTS = 43;
    static final int INDEX_SORT_ORDER = 47;
    static final int INDEX_PAGE_NUMBER = 41;
    static final int INDEX_REFINEMENTS_USAGE = 109;
    public static final int INDEX_SAVED_SEARCH_CATEGORY = 10;

    private static final String UTM_PREFIX = "utm_";
    private static final String UTM_SOURCE_KEY = "utm_source";
    private static final String GCLID = "gclid";
    private static final String NULL_DIMENSION = "(NULL)";

    public static final String U_LI = Fields.customDimension(23);
    public static final String U_HUID = Fields.customDimension(20);

    public static final String P_LNG = Fields.customDimension(15);
    public static final String P_T = Fields.customDimension(1);

    private static final String A_PRC_T = Fields.customDimension(32);
    private static final String A_U_HUID = Fields.customDimension(146);
    private static final String A_PRC_AMT = Fields.customDimension(31);
    private static final String A_T = Fields.customDimension(34);
    private static final String A_LPDT = Fields.customDimension(35);
    private static final String A_ID = Fields.customDimension(30);
    private static final String A_CDT = Fields.customDimension(36);

    private static final String C_L1_ID = Fields.customDimension(2);
    private static final String C_L2_ID = Fields.customDimension(3);
    private static final String C_L3_ID = Fields.customDimension(4);
    private static final String C_L1_N = Fields.customDimension(90);
    private static final String C_L2_N = Fields.customDimension(91);
    private static final String C_L3_N = Fields.customDimension(92);

    private static final String M_CID = Fields.customDimension(144);
    private static final String M_TDR = Fields.customDimension(37);

    private static final String LAUNCH_SOURCE = Fields.customDimension(50);
    private static final String LAUNCH_PARAMS = Fields.customDimension(53);

    private static final String AB_TESTS = Fields.customDimension(28);

    public static final String ADSENSE_FOR_SHOPPING_ENABLED = Fields.customDimension(112);
    public static final String BANNER_ON_VIP = Fields.customDimension(25);

    /**
     * Shared state for all setters; it outlives individual hits, so a value stays attached until
     * it is cleared.
     */
    private final Map<String, String> customDimensions = new HashMap<>();
    private final Tracker tracker;

    GaCustomDimensions(Tracker tracker) {
        this.tracker = tracker;
    }

    /**
     * Builds the hit parameter key for an index; for example, 23 becomes "&cd23".
     */
    private static class Fields {
        static String customDimension(int cd) {
            return "&cd" + cd;
        }
    }

    private void addUser() {
        int userid = MpApplication.getInstance().getLoggedInUserId();
        // Integer.MIN_VALUE marks no logged-in user: the flag becomes "false" and the hashed id is
        // removed, so a previous user's hash is not kept.
        if (userid == Integer.MIN_VALUE) {
            customDimensions.put(U_LI, "false");
            customDimensions.remove(U_HUID);
        } else {
            customDimensions.put(U_LI, "true");
            customDimensions.put(U_HUID, hash(userid));
        }
    }

    private void addAbTests() {
        customDimensions.put(AB_TESTS, buildExperimentsString(";"));
    }

    /**
     * Yields "a3" followed by the group letter for the remote inline filter interval; for example,
     * "a3b" for an interval that is neither the default nor 0.
     */
    public static String buildExperimentsString(@NotNull String delimiter) {
        final int lrpLocalFilterInterval = MpApplication.getRemoteConfig().inlineFilterIntervalOnLrp();

        final StringBuilder sb = new StringBuilder();

        sb.append("a3");
        sb.append(lrpInlineFilterIntervalToGroupName(lrpLocalFilterInterval));

        return sb.toString();
    }

    private static String lrpInlineFilterIntervalToGroupName(final int interval) {
        // The default check runs first, so it wins should the default value equal 0; any other
        // interval, negative ones included, maps to "b".
        if (interval == RemoteConfig.VALUE_INLINE_FILTER_DEFAULT_INTERVAL) return "x";
        if (interval == 0) return "a";

        return "b";
    }

    /**
     * Mutates and returns the caller's map; dimension entries overwrite any same-named keys
     * already in data. User and experiment values are recomputed on every call, so login changes
     * show up without a setter call.
     */
    Map<String, String> addDimensions(Map<String, String> data) {
        addUser();
        addAbTests();

        data.putAll(customDimensions);
        return data;
    }

    public static String hash(int hashVal) {
        return hash(String.valueOf(hashVal));
    }

    /**
     * Prefixes a fixed salt before hashing, so the same id yields the same digest across hits
     * without the raw id being sent; the int overload hashes the decimal text, so 42 and "42" give
     * equal results.
     */
    public static String hash(String hashVal) {
        hashVal = "GA_HASH_SALT_PLACEHOLDER" + hashVal;
        return Md5.md5(hashVal.getBytes());
    }

    void setPage(@Nullable String page) {
        if (page == null) {
            customDimensions.remove(P_T);
            customDimensions.remove(P_LNG);
        } else {
            customDimensions.put(P_T, page);
            // The locale is lowercased and its underscores are turned into hyphens; for example,
            // en_GB becomes "en-gb".
            String locale = MpApplication.getLocale().toString().toLowerCase().replace("_", "-");
            customDimensions.put(P_LNG, locale);
        }
    }

    public void setAd(@Nullable Ad ad) {
        // A null ad clears every ad and category entry, including A_U_HUID, which setChat also
        // writes.
        if (ad == null) {
            customDimensions.remove(A_PRC_T);
            customDimensions.remove(A_PRC_AMT);
            customDimensions.remove(A_U_HUID);
            customDimensions.remove(A_T);
            customDimensions.remove(A_LPDT);
            customDimensions.remove(A_ID);
            customDimensions.remove(A_CDT);
            customDimensions.remove(C_L1_ID);
            customDimensions.remove(C_L2_ID);
            customDimensions.remove(C_L3_ID);
            customDimensions.remove(C_L1_N);
            customDimensions.remove(C_L2_N);
            customDimensions.remove(C_L3_N);
        } else {
            final int price = ad.getPriceInCents();
            if (price != Integer.MIN_VALUE) { // no price
                customDimensions.put(A_PRC_AMT, String.valueOf(price));
            } else {
                customDimensions.remove(A_PRC_AMT);
            }

            if (ad.user != null) {
                customDimensions.put(A_U_HUID, hash(ad.user.getUid()));
            } else {
                customDimensions.remove(A_U_HUID);
            }

            // Top ads are checked before isIcasAd, so an ad flagged as both counts as
            // "OrganicTopAd".
            if (ad.isTopAd()) {
                customDimensions.put(A_T, "OrganicTopAd");
            } else if (ad.isIcasAd()) {
                customDimensions.put(A_T, "Admarkt");
            } else {
                customDimensions.put(A_T, "Organic");
            }

            if (ad.datetime != null) {
                // Milliseconds are cut to whole seconds; for example, 1999 ms gives "1".
                long time = ad.datetime.value.getTime() / 1000;
                customDimensions.put(A_LPDT, String.valueOf(time));
            } else {
                customDimensions.remove(A_LPDT);
            }

            customDimensions.put(A_ID, String.valueOf(ad.getAdId()));

            if (ad.afdeling != null) {
                // Only the last path segment of each category value is sent as its id; for
                // example, "a/b/123" gives "123".
                customDimensions.put(C_L1_ID, getLastPathSegment(ad.afdeling.value));
                customDimensions.put(C_L1_N, ad.afdeling.title);
            } else {
                customDimensions.remove(C_L1_ID);
                customDimensions.remove(C_L1_N);
            }
            if (ad.rubriek != null) {
                customDimensions.put(C_L2_ID, getLastPathSegment(ad.rubriek.value));
                customDimensions.put(C_L2_N, ad.rubriek.title);
            } else {
                customDimensions.remove(C_L2_ID);
                customDimensions.remove(C_L2_N);
            }
            if (ad.categorie != null) {
                customDimensions.put(C_L3_ID, getLastPathSegment(ad.categorie.value));
                customDimensions.put(C_L3_N, ad.categorie.title);
            } else {
                customDimensions.remove(C_L3_ID);
                customDimensions.remove(C_L3_N);
            }
        }
    }

    public void setChat(String channel, int loggedInUserId) {
        // A null or empty channel clears the chat entries and also A_U_HUID, even if setAd wrote
        // it.
        if (TextUtils.isEmpty(channel)) {
            customDimensions.remove(M_TDR);
            customDimensions.remove(M_CID);
            customDimensions.remove(A_U_HUID);
        } else {
            int adAuthor = ChatService.sellerId(channel);
            int originator = ChatService.buyerId(channel);

            // Roles come from ids that ChatService derives from the channel. When the logged-in
            // user is the buyer, the direction is buyer-to-seller and A_U_HUID holds the seller's
            // hash; otherwise it is seller-to-buyer with the buyer's hash. The conversation id is
            // the hashed channel either way.
            if (originator == loggedInUserId) {
                customDimensions.put(M_TDR, "CHAT_B2S");
                customDimensions.put(M_CID, hash(channel));
                customDimensions.put(A_U_HUID, hash(adAuthor)); // ad author
            } else {
                customDimensions.put(M_TDR, "CHAT_S2B");
                customDimensions.put(M_CID, hash(channel));
                customDimensions.put(A_U_HUID, hash(originator)); // buyer
            }
        }
    }

    /**
     * A null referrer is passed as an empty string, which buildValueForCd50 treats like no
     * referrer.
     */
    void setReferrer(@Nullable final Uri campaignData, @Nullable final Uri referrer) {
        customDimensions.put(LAUNCH_SOURCE, buildValueForCd50(campaignData, referrer != null ? referrer.toString() : ""));
        customDimensions.put(LAUNCH_PARAMS, buildValueForCd53(campaignData));
    }

    /**
     * Returns the referrer when there is one, or "(NULL)" when the referrer is this application itself.
     * Without a referrer, returns the 'utm_source' parameter of the campaign data, or "(NULL)" when it is not set.
     */
    private static String buildValueForCd50(@Nullable final Uri campaignUri, @Nullable final String referrer) {
        // A referrer equal to "(NULL)" counts as absent, so the utm_source fallback is used; the
        // package-name test is a substring match.
        String result = "";

        final String referrerSourceParameter = campaignUri != null ? campaignUri.getQueryParameter(UTM_SOURCE_KEY) : null;
        final boolean isThereNonNullParamForUtmSource = !TextUtils.isEmpty(referrerSourceParameter);

        final boolean isThereNonNullReferrer = !TextUtils.isEmpty(referrer) && !NULL_DIMENSION.equals(referrer);
        if (isThereNonNullReferrer) {
            if (referrer.contains(MpApplication.getAppContext().getPackageName())) {
                result = NULL_DIMENSION; // the referrer is our own application
            } else {
                result = referrer;
            }
        } else {
            result = isThereNonNullParamForUtmSource ? referrerSourceParameter : NULL_DIMENSION;
        }

        return result;
    }

    // set to "(NULL)" if none of the "utm_" or "gclid" parameters have values, otherwise a concatenation of url key-value parameters
    private static String buildValueForCd53(@Nullable final Uri campaignUri) {
        // Keys qualify when they contain "utm_" or "gclid" anywhere, not only as a prefix, and
        // their values must be non-empty. For example, "?utm_source=a&utm_medium=&gclid=g&q=x"
        // gives "utm_source=a&gclid=g" when the keys are iterated in that order.
        String result = NULL_DIMENSION;

        if (campaignUri == null || campaignUri.getQueryParameterNames() == null) {
            return result; // the referrer parameter is not set
        }

        final Set<String> paramKeys = campaignUri.getQueryParameterNames();
        final StringBuilder stringBuilder = new StringBuilder();

        for (String key : paramKeys) {
            final boolean keyStartsWithUtm = !TextUtils.isEmpty(key)
                    && (key.contains(UTM_PREFIX) || key.contains(GCLID));
            final String value = keyStartsWithUtm ? campaignUri.getQueryParameter(key) : null;

            if (keyStartsWithUtm && !TextUtils.isEmpty(value)) {
                stringBuilder
                        .append(stringBuilder.length() == 0 ? "" : "&") // prefix with & if not the first
                        .append(key)
                        .append("=")
                        .append(value);
            }
        }

        // When no pair qualifies, the "(NULL)" default is kept.
        if (stringBuilder.toString().length() > 0) {
            result = stringBuilder.toString();
        }

        return result;
    }

    /**
     * Null input, empty input or a path without "/" gives ""; split drops trailing empty pieces,
     * so "a/b/" gives "b".
     */
    private String getLastPathSegment(String path) {
        if (path == null) {
            return "";
        } else {
            String[] segments = path.split("/");
            if (segments.length == 1) {
                return "";
            } else {
                return segments[segments.length - 1];
            }
        }
    }

    public void onAppConfigRefreshed(RemoteConfig remoteConfig) {
        // Any position above 0 marks the experiment active; 0 or less marks it inactive.
        int positionAdsenseForShopping = remoteConfig.adsenseForShoppingPositionOnLrp();
        setAdSenseForShoppingOnLrpEnabled(positionAdsenseForShopping > 0);

        setBannerOnVip(remoteConfig.bannerOnVip());
    }

    private void setAdSenseForShoppingOnLrpEnabled(boolean enabled) {
        customDimensions.put(ADSENSE_FOR_SHOPPING_ENABLED, enabled ? "adsense_for_shopping_active" : "adsense_for_shopping_inactive");
    }

    private void setBannerOnVip(String bannerOnVip) {
        // The comparisons start from the literals, so a null value falls through to the control
        // label.
        if ("dfp".equals(bannerOnVip)) {
            customDimensions.put(BANNER_ON_VIP, "vip_revenue_experiment_display_active");
        } else if ("adsense".equals(bannerOnVip)) {
            customDimensions.put(BANNER_ON_VIP, "vip_revenue_experiment_adsense_active");
        } else {
            customDimensions.put(BANNER_ON_VIP, "vip_revenue_experiment_control");
        }
    }

}
