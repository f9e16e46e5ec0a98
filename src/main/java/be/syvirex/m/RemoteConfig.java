/*
 * Wraps a FirebaseRemoteConfig instance: the constructor installs settings and in-app defaults,
 * the typed getters read the values that are currently active, and fetchAndActivate asks the
 * server for new ones. The class is its own completion listener, so a fetch started by
 * fetchAndActivate ends in onComplete, which activates the fetched values only on success and then
 * notifies the analytics tracker. Until a fetch has been activated, the getters fall back to
 * DEFAULTS.
 */
package be.syvirex.m;

import android.support.annotation.NonNull;
import android.support.annotation.VisibleForTesting;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigFetchThrottledException;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;

import java.util.HashMap;
import java.util.Map;

import nl.brisabex.android.MpApplication;

public class RemoteConfig implements OnCompleteListener<Void> {

    /**
     * Passed to fetch as the allowed cache age in seconds, so a fetch within an hour (3600 s) of
     * the last one is answered from cached values instead of the server.
     */
    private static final long CACHE_EXPIRATION_INTERVAL_S = 3600L;

    public static final String KEY_SYI_DRAFT_NOTIFICATION = "syi_draft_notification";

    private static final String KEY_ADSENSE_INTERVAL_ON_LRP = "adsense_interval_on_lrp";
    private static final String KEY_DFP_INTERVAL_ON_LRP = "dfp_interval_on_lrp";
    private static final String KEY_INLINE_FILTER_INTERVAL_ON_LRP = "inline_filter_interval_on_lrp";
    public static final String KEY_BANNER_POSITION_LRP_BOTTOM_ENABLED = "banner_position_lrp_bottom_enabled";
    private static final String KEY_ADSENSE_FOR_SHOPPING_POSITION_ON_LRP = "adsense_for_shopping_position_on_lrp";
    private static final String KEY_ADSENSE_FIRST_CATEGORIES_LRP = "adsense_first_categories_lrp";
    private static final String KEY_ADSENSE_FIRST_CATEGORIES_VIP = "adsense_first_categories_vip";
    private static final String KEY_FEATURES_ON_SVIP_ENABLED = "features_on_svip_enabled";
    private static final String KEY_BANNER_ON_VIP = "banner_on_vip";
    private static final String KEY_SAVE_SEARCH_POSITION_ON_LRP = "save_search_position_on_lrp";
    private static final String KEY_ICAS_DELAY_BEFORE_REPORT_PAGE_VIEW_MS = "icas_delay_before_page_view_ms";

    /**
     * In-app fallbacks handed to setDefaults. A key that is missing here and is not sent by the
     * server reads as the Firebase type default, such as 0 from getLong.
     */
    private static final Map<String, Object> DEFAULTS = new HashMap<>();

    private final FirebaseRemoteConfig remote;

    public static final int VALUE_INLINE_FILTER_DEFAULT_INTERVAL = 49;
    @VisibleForTesting
    public static final String DEFAULT_EXPERIMENT_GROUP = "x";

    public static final String VALUE_BANNER_ON_VIP_ADSENSE = "adsense";
    public static final String VALUE_BANNER_ON_VIP_DFP = "dfp";

    static {
        DEFAULTS.put(KEY_SYI_DRAFT_NOTIFICATION, true);
        DEFAULTS.put(KEY_ADSENSE_INTERVAL_ON_LRP, 25);
        DEFAULTS.put(KEY_DFP_INTERVAL_ON_LRP, 30);
        DEFAULTS.put(KEY_INLINE_FILTER_INTERVAL_ON_LRP, VALUE_INLINE_FILTER_DEFAULT_INTERVAL);
        DEFAULTS.put(KEY_BANNER_POSITION_LRP_BOTTOM_ENABLED, true);
        DEFAULTS.put(KEY_ADSENSE_FOR_SHOPPING_POSITION_ON_LRP, 0);
        DEFAULTS.put(KEY_ADSENSE_FIRST_CATEGORIES_LRP, "");
        DEFAULTS.put(KEY_ADSENSE_FIRST_CATEGORIES_VIP, "");
        DEFAULTS.put(KEY_FEATURES_ON_SVIP_ENABLED, false);
        // Uses the ShSettings "none" value, so bannerOnVip returns "none" until a fetched value is
        // activated.
        DEFAULTS.put(KEY_BANNER_ON_VIP, ShSettings.VALUE_BANNER_ON_VIP_NONE);
        DEFAULTS.put(KEY_SAVE_SEARCH_POSITION_ON_LRP, 10);
        DEFAULTS.put(KEY_ICAS_DELAY_BEFORE_REPORT_PAGE_VIEW_MS, 2000L);
    }

    public RemoteConfig() {
        this(FirebaseRemoteConfig.getInstance());
    }

    /**
     * Accepts any FirebaseRemoteConfig, so tests can pass their own. Developer mode is switched
     * off here, and fetchAndActivate reads that same flag to choose between the hour-long cache
     * and a cache age of 0.
     */
    public RemoteConfig(FirebaseRemoteConfig firebaseRemoteConfig) {
        FirebaseRemoteConfigSettings.Builder settings = new FirebaseRemoteConfigSettings.Builder();
        settings.setDeveloperModeEnabled(false);
        this.remote = firebaseRemoteConfig;
        remote.setConfigSettings(settings.build());
        remote.setDefaults(DEFAULTS);
    }

    public long iCasPageViewReportDelayMs() {
        return getLong(KEY_ICAS_DELAY_BEFORE_REPORT_PAGE_VIEW_MS);
    }

    public int adsenseIntervalOnLrp() {
        return getInt(KEY_ADSENSE_INTERVAL_ON_LRP);
    }

    public int dfpIntervalOnLrp() {
        return getInt(KEY_DFP_INTERVAL_ON_LRP);
    }

    public int inlineFilterIntervalOnLrp() {
        return getInt(KEY_INLINE_FILTER_INTERVAL_ON_LRP);
    }

    public int adsenseForShoppingPositionOnLrp() {
        return getInt(KEY_ADSENSE_FOR_SHOPPING_POSITION_ON_LRP);
    }

    public String adsenseFirstCategoriesLrp() {
        return remote.getString(KEY_ADSENSE_FIRST_CATEGORIES_LRP);
    }

    public String adsenseFirstCategoriesVip() {
        return remote.getString(KEY_ADSENSE_FIRST_CATEGORIES_VIP);
    }

    public int saveSearchPositionOnLrp() {
        return getInt(KEY_SAVE_SEARCH_POSITION_ON_LRP);
    }

    /**
     * Starts an asynchronous fetch and returns its Task. Activation happens only later in
     * onComplete, so values read right after this call are still the previous ones.
     */
    public Task<Void> fetchAndActivate() {
        long cacheExpiration = CACHE_EXPIRATION_INTERVAL_S;
        if (remote.getInfo().getConfigSettings().isDeveloperModeEnabled()) {
            cacheExpiration = 0;
        }
        return remote.fetch(cacheExpiration).addOnCompleteListener(this);
    }

    public boolean getBoolean(String key) {
        return remote.getBoolean(key);
    }

    public int getInt(String key) {
        // intValue keeps only the low 32 bits of the stored long: 4294967301 (2^32 + 5) comes back
        // as 5, so integer keys must hold values in int range.
        return Long.valueOf(remote.getLong(key)).intValue();
    }

    public long getLong(String key) {
        return remote.getLong(key);
    }

    /**
     * Activation runs before the tracker call, so onAppConfigRefreshed, which is given this
     * object, can read the new values.
     */
    @Override
    public void onComplete(@NonNull Task<Void> completedTask) {
        if (completedTask.isSuccessful()) {
            remote.activateFetched();
            MpApplication.getGaTracker().customDimension().onAppConfigRefreshed(this);
            Logger.d("TWH", "Remote config activated");
        } else {
            logFetchException(completedTask.getException());
        }
    }

    private void logFetchException(Exception exception) {
        // A throttled fetch, raised when fetches come too often, is kept out of Crashlytics. Every
        // failure, throttled or not, is still logged.
        if (!(exception instanceof FirebaseRemoteConfigFetchThrottledException)) {
            MpApplication.getCrashlytics().logException(exception);
        }
        Logger.e("TWH", "Cannot fetch remote config", exception);
    }

    public boolean featuresOnSvipEnabled() {
        return remote.getBoolean(KEY_FEATURES_ON_SVIP_ENABLED);
    }

    public String bannerOnVip() {
        return remote.getString(KEY_BANNER_ON_VIP);
    }

    /**
     * Returns the banner on VIP value from the application settings, or the remote
     * value when the setting is set to remote.
     */
    private String bannerOnVipSettingOrRemoteValue() {
        // ShSettings.getBannerOnVip defaults to VALUE_BANNER_ON_VIP_REMOTE, so with nothing stored
        // the remote value is used, while a stored "dfp" is returned as is.
        String setting = MpApplication.getSettings().getBannerOnVip();
        if (ShSettings.VALUE_BANNER_ON_VIP_REMOTE.equals(setting)) {
            setting = remote.getString(KEY_BANNER_ON_VIP);
        }
        return setting;
    }
}
