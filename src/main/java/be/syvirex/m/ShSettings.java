/*
 * Provides typed get and put methods over one private SharedPreferences file, plus named accessors
 * that fix the key and the default for a few settings. Each call looks the file up again through
 * MpApplication.appContext, so that context must be set before first use, and every instance of
 * this class reads and writes the same stored data. Readers pass their own default, which is
 * returned when a key was never written or has been removed. Change listeners registered here hear
 * about the writes made by the put and remove methods.
 */
package be.syvirex.m;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import nl.brisabex.android.MpApplication;
import nl.brisabex.android.datamodel.SearchRefineLanguage;

/**
 * Thin wrapper over the "syvirex_settings" SharedPreferences file. Every put uses commit(), so
 * writes are synchronous on the calling thread and their result is ignored. Key strings must stay
 * unchanged, spelling included, or values already stored become unreachable.
 */
public class ShSettings {
	
	public static final String KEY_READ_CONFIRMATION = "read_confirmation";
	public static final String KEY_TOKEN = "token";
	public static final String KEY_USER = "user";
	public static final String KEY_LAST_SUCCESSFUL_EMAIL_FOR_LOGIN = "last_email";
	public static final String KEY_SEARCH_LANGUAGE = "serch_language";
	public final static String KEY_SYI_DRAFT_NOTIFICATION_MUST_BE_SCHEDULED = "syi_draft_notification_must_be_scheduled";
	public static final String KEY_AWAITING_PAYMENT_AD_ID ="awaiting_payment_ad_id";
	public static final String KEY_IS_PERSONAL_PAGE_GROUP_EXPANDED = "is_personal_page_group_expanded";
	
	private static final String KEY_SEARCH_RESULTS_UI_MODE = "seaerch_results_ui_mode";
	public static final String KEY_TEST_AD_BANNERS = "test_ad_banners";

	// Banner on VIP
	private static final String KEY_BANNER_ON_VIP = "banner_on_vip";
	public static final String VALUE_BANNER_ON_VIP_NONE = "none";
	public static final String VALUE_BANNER_ON_VIP_ADSENSE = "adsense";
	public static final String VALUE_BANNER_ON_VIP_DFP = "dfp";
	public static final String VALUE_BANNER_ON_VIP_REMOTE = "remote";

	public static final String HOMEPAGE_FEATURED_ADS_SEARCH_SESSION_ID = "homepage_featured_ads_search_session_id";

	public static final String SEND_ME_A_COPY_CHECKED_STATE = "send_me_a_copy_state";
	public static final String TUTORIAL_CONTACT_FAB_SHOWN = "tutorial_contact_fab_shown";
	public static final String TUTORIAL_TOP_UP_AD_SHOWN = "tutorial_top_up_ad_shown";

	public static final String KEY_VERBOSE_GA = "verbose_ga";
	public static final String KEY_ENVIRONMENT = "environment";
	private static final String NAME = "syvirex_settings";
	public static final String KEY_SEARCH_ON_HOMEPAGE_ID = "search_on_homepage_id";
	public static final String KEY_CONTACT_OPTION_MESSAGES = "contact_option_messages";
	public static final String KEY_CONTACT_OPTION_EMAIL = "email";
	public static final String KEY_CONTACT_OPTION_EMAIL_NOTIFICATIONS = "contact_option_email_notifications";
	public static final String KEY_FAVORITES_EXPLAINED = "favorites_explained";
	public static final String KEY_VERSION_CODE_CHANGELOG_SHOWN = "last_version_changelog_shown";
	public static final int MAX_ALLOWED_SEARCH_RADIUS_KM = 100;
	public static final String KEY_APP_LOCALE = "app_locale";
	public static final String KEY_OLD_GCM_TOKEN = "old_gcm_token";
	public static final String KEY_STORE_SEARCH_HISTORY = "store_search_history";
	public static final String KEY_SYI_DRAFT = "syi_draft";

	/**
	 * The default is VALUE_BANNER_ON_VIP_REMOTE, so when nothing is stored RemoteConfig uses its
	 * fetched value instead of a local choice.
	 */
	public String getBannerOnVip() {
		return getString(KEY_BANNER_ON_VIP, VALUE_BANNER_ON_VIP_REMOTE);
	}

	public void putBannerOnVip(String value) {
		putString(KEY_BANNER_ON_VIP, value);
	}

	public void putBoolean(String key, boolean value) {
		SharedPreferences.Editor settings = getSharedPreferences().edit();
		settings.putBoolean(key, value);
		settings.commit();
	}
	
	public boolean getBoolean(String key, boolean defaultValue) {
		return getSharedPreferences().getBoolean(key, defaultValue);
	}
	
	public void putInt(String key, int value) {
		SharedPreferences.Editor settings = getSharedPreferences().edit();
		settings.putInt(key, value);
		settings.commit();
	}
	
	public int getInt(String key, int defaultValue) {
		return getSharedPreferences().getInt(key, defaultValue);
	}
	
	public void putLong(String key, long value) {
		SharedPreferences.Editor settings = getSharedPreferences().edit();
		settings.putLong(key, value);
		settings.commit();
	}
	
	public long getLong(String key, long defaultValue) {
		return getSharedPreferences().getLong(key, defaultValue);
	}
	
	public void putString(String key, String value) {
		SharedPreferences.Editor settings = getSharedPreferences().edit();
		settings.putString(key, value);
		settings.commit();
	}
	
	public String getString(String key, String defaultValue) {
		return getSharedPreferences().getString(key, defaultValue);
	}
	
	/**
	 * After removal, the next get for this key returns the caller's default again.
	 */
	public void remove(String key) {
		getSharedPreferences().edit().remove(key).commit();
	}
	
	/**
	 * SharedPreferences holds listeners only weakly, so the caller must keep its own reference or
	 * the listener may stop being called. Unregister with that same object.
	 */
	public void registerListener(SharedPreferences.OnSharedPreferenceChangeListener listener) {
		getSharedPreferences().registerOnSharedPreferenceChangeListener(listener);
	}

	public void unregisterListener(final SharedPreferences.OnSharedPreferenceChangeListener listener) {
		getSharedPreferences().unregisterOnSharedPreferenceChangeListener(listener);
	}

	private SharedPreferences getSharedPreferences() {
		// Android returns the same SharedPreferences object for the same name within a process, so
		// repeated lookups here share one in-memory copy and one listener set.
		return MpApplication.appContext.getSharedPreferences(NAME, Context.MODE_PRIVATE);
	}

	/**
	 * Stores one comma-separated string. Only a list of exactly one language is stored as that
	 * language's code. An empty list and a list of two or more both store "nl,fr", so a two-item
	 * selection is saved as the full default pair. A null list throws.
	 */
	public void putRefineSearchLanguages(List<SearchRefineLanguage> refineSearchLanguages) {
		//default Dutch+French
		String results = "nl,fr";
		if(refineSearchLanguages.size() == 1) {
			results = refineSearchLanguages.get(0).getParamValue();
		}
		putString(KEY_SEARCH_LANGUAGE, results);
	}

	/**
	 * Reads through MpApplication.getSettings() rather than this instance, which reaches the same
	 * file. When nothing is stored, the default comes from the locale_language string resource.
	 * Codes that SearchRefineLanguage.byCode maps to null are dropped, so a stored "nl,xx" keeps
	 * only what byCode returns for "nl".
	 */
	public ArrayList<SearchRefineLanguage> getRefineSearchLanguages() {
		ShSettings settings = MpApplication.getSettings();
		String defaultResults = MpApplication.appContext.getString(R.string.locale_language);
		String langCodes = settings.getString(KEY_SEARCH_LANGUAGE, defaultResults);

		ArrayList<SearchRefineLanguage> languages = new ArrayList<>();
		String[] splittedCodes = langCodes.split(",");
		for(String code : splittedCodes) {
		    SearchRefineLanguage refineLanguage = SearchRefineLanguage.byCode(code);
		    if(refineLanguage != null) {
		        languages.add(refineLanguage);
            }
        }

		//fall back to Dutch and French when no known language is stored
		if(languages.isEmpty()) {
			languages.addAll(Arrays.asList(SearchRefineLanguage.DUTCH, SearchRefineLanguage.FRENCH));
		}

		// A new list is built on each call, so callers may change it without touching what is
		// stored.
		return languages;
	}

	public int getLrpUiId() {
		// Returns 0 when no search-results mode is stored. The key is private, so this get and put
		// pair is the only way to reach it.
		return getInt(KEY_SEARCH_RESULTS_UI_MODE, 0);
	}

	public void putLrpUiId(int id) {
		putInt(KEY_SEARCH_RESULTS_UI_MODE, id);
	}

	public int getHomepageFeaturedAdsSearchSessionId() {
		// Returns -1 when no session id has been stored.
		return getInt(HOMEPAGE_FEATURED_ADS_SEARCH_SESSION_ID, -1);
	}

	public void putHomepageFeaturedAdsSearchSessionId(int id) {
		putInt(HOMEPAGE_FEATURED_ADS_SEARCH_SESSION_ID, id);
	}
}
