/*
 * Builds every app-wide service once in onCreate and keeps it in static fields, which the static
 * getters hand out to the rest of the app; the getters return null until onCreate has run. The
 * order in onCreate matters: appContext comes first because the static helpers and
 * updateAppLocaleFromSettings read it, settings come before the config, the locale and the user
 * that are read from them, and the controllers are created before they are registered on the event
 * bus. Two pieces of state, the image manager and the logged-in user, are instance fields instead,
 * reached through getInstance(). The remaining static methods are helpers for locale, keyboard,
 * threading and device queries.
 */
package nl.brisabex.android;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.location.Geocoder;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.facebook.FacebookSdk;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import java.util.Locale;
import java.util.TimeZone;

import be.syvirex.m.Logger;
import be.syvirex.m.PermissionsUtils;
import be.syvirex.m.R;
import be.syvirex.m.RemoteConfig;
import be.syvirex.m.ShSettings;
import be.syvirex.m.TwhConnectivityChangeReceiver;
import be.syvirex.m.ads.DfpUserInfoSource;
import be.syvirex.m.ads.DfpUserInfoSourceImpl;
import be.syvirex.m.config.Config;
import be.syvirex.m.controllers.AdController;
import be.syvirex.m.controllers.LoginController;
import be.syvirex.m.controllers.MyAdsController;
import be.syvirex.m.controllers.MyBidsController;
import be.syvirex.m.controllers.MyFavoritesController;
import be.syvirex.m.controllers.MySavedSearchesController;
import be.syvirex.m.controllers.TopUpAdController;
import be.syvirex.m.core.UiMessagesController;
import be.syvirex.m.db.Storage;
import be.syvirex.m.fragments.MyBidsFragment;
import be.syvirex.m.model.User;
import be.syvirex.m.network.GmsInstanceIdentifierSource;
import be.syvirex.m.network.InstanceIdentifierSource;
import be.syvirex.m.network.requests.EncryptedIdRequest;
import be.syvirex.m.notifications.SystemNotifier;
import be.syvirex.m.search.SearchController;
import be.syvirex.m.tracking.AdjustTracker;
import be.syvirex.m.tracking.ApptentiveTracker;
import be.syvirex.m.tracking.GemiusTracker;
import be.syvirex.m.tracking.ShGaTracker;
import be.syvirex.m.tracking.TwhCrashlytics;
import be.syvirex.m.util.BidsActivityWatcher;
import be.syvirex.m.util.Caller;
import be.syvirex.m.util.SilentEventBus;
import be.syvirex.m.util.platform.PlatformUtils;
import be.syvirex.m.util.ryi.RyiAdUploadController;
import be.syvirex.m.util.syi.AdUploadController;
import be.syvirex.m.util.syi.SyiAdUploadController;

import de.greenrobot.event.EventBus;

import nl.brisabex.android.utils.LocationProvider;
import nl.brisabex.android.utils.images.ImageManager;

/**
 * The application: builds the app-wide services once at start and hands them out statically.
 */
public class MpApplication extends Application {

	public static final boolean LOGGING_ERROR_LEVEL_ENABLED = true;
	public static final boolean LOGGING_WARN_LEVEL_ENABLED = true;
	public static final boolean LOGGING_DEBUG_LEVEL_ENABLED = false;
	public static final boolean USER_MESSAGES_FILE_DEMO_MODE_ON = false;

	private static final String TAG = "MpApplication";
	/**
	 * The app's two languages; getAlternativeLocale picks between these two and nothing else.
	 */
	private static final Locale LOCALE_NL = new Locale("nl", "BE");
	private static final Locale LOCALE_FR = new Locale("fr", "BE");
	private static final TimeZone TIME_ZONE = TimeZone.getTimeZone("Europe/Brussels");

	/**
	 * Set first thing in onCreate; every static helper below that reads it throws
	 * NullPointerException if called before then.
	 */
	public static MpApplication appContext;

	/**
	 * Bound to the main looper, so anything posted through runInUiThread runs on the UI thread
	 * whatever thread posts it.
	 */
	private static Handler uiHandler;
	private static TwhCrashlytics crashlytics;
	private static EventBus eventBus;
	private static ShSettings settings;
	private static Config config;
	private static Locale locale;
	private static RequestQueue requestQueue;
	private static InstanceIdentifierSource instanceIdentifierSource;
	private static ShGaTracker gaTracker;
	private static RemoteConfig remoteConfig;
	private static AdjustTracker adjustTracker;
	private static ApptentiveTracker apptentiveTracker;
	private static GemiusTracker gemiusTracker;
	private static SearchController searchController;
	private static AdController adController;
	private static LoginController loginController;
	private static MyAdsController myAdsController;
	private static MyBidsController myBidsController;
	private static MyFavoritesController myFavoritesController;
	private static MySavedSearchesController mySavedSearchesController;
	private static TopUpAdController topUpAdController;
	private static SyiAdUploadController syiAdUploadController;
	private static RyiAdUploadController ryiAdUploadController;
	private static UiMessagesController uiMessagesController;
	private static BidsActivityWatcher bidsActivityWatcher;
	private static Storage storage;
	private static SystemNotifier systemNotifier;
	private static LocationProvider locationProvider;
	private static PermissionsUtils permissionsUtils;
	private static Caller caller;
	private static PlatformUtils platformUtils;
	private static DeviceInfo deviceInfo;
	private static DfpUserInfoSource dfpUserInfoSource;

	/**
	 * Per-instance state rather than static; callers reach it through getInstance().
	 */
	private ImageManager imageManager;
	private User loggedInUser;

	@Override
	public void onCreate() {
		super.onCreate();
		// Must come before updateAppLocaleFromSettings, which calls appContext.getResources().
		appContext = this;
		uiHandler = new Handler(Looper.getMainLooper());
		crashlytics = TwhCrashlytics.init(this);
		// A bus of this application's own: under Robolectric every test makes a new application, and
		// a process-wide bus would keep the controllers of the earlier ones answering its events.
		eventBus = new SilentEventBus();
		// Created before the config, the locale and the user, all three of which are read from
		// these settings.
		settings = new ShSettings();
		// The stored environment chooses the API config at start; see environmentFromSettings for
		// the fallback.
		config = new Config(environmentFromSettings());
		updateAppLocaleFromSettings();
		requestQueue = Volley.newRequestQueue(this);
		instanceIdentifierSource = new GmsInstanceIdentifierSource(this);
		deviceInfo = new DeviceInfo();
		gaTracker = new ShGaTracker(this);
		remoteConfig = new RemoteConfig();
		adjustTracker = new AdjustTracker();
		apptentiveTracker = new ApptentiveTracker();
		gemiusTracker = new GemiusTracker();
		// Has to run before the check at the end of onCreate, which looks at the restored user.
		restoreLoggedInUser();
		// LoginActivity's LoginManager needs the SDK started; the app id comes from the manifest
		FacebookSdk.sdkInitialize(this);

		imageManager = new ImageManager(this);
		storage = new Storage();
		platformUtils = PlatformUtils.newInstance();
		permissionsUtils = new PermissionsUtils();
		caller = new Caller();
		locationProvider = new LocationProvider();
		systemNotifier = new SystemNotifier(this);
		uiMessagesController = new UiMessagesController();
		bidsActivityWatcher = new BidsActivityWatcher();
		searchController = SearchController.newInstance();
		adController = new AdController();
		loginController = new LoginController();
		myAdsController = new MyAdsController();
		// The comparator is handed to the controller here, so the order of bids is fixed for the
		// life of the process.
		myBidsController = new MyBidsController(new MyBidsFragment.MyBidsComparator());
		myFavoritesController = new MyFavoritesController();
		mySavedSearchesController = new MySavedSearchesController();
		topUpAdController = new TopUpAdController();
		syiAdUploadController = new SyiAdUploadController();
		ryiAdUploadController = new RyiAdUploadController();
		// the singletons whose events nobody else subscribes them to
		eventBus.register(adController);
		eventBus.register(loginController);
		eventBus.register(mySavedSearchesController);
		eventBus.register(topUpAdController);
		eventBus.register(bidsActivityWatcher);
		eventBus.register(syiAdUploadController);
		eventBus.register(ryiAdUploadController);
		dfpUserInfoSource = new DfpUserInfoSourceImpl();

		// Only a user restored from settings can be set at this point; one without the encrypted
		// uid gets a request queued so the uid is fetched at start.
		if (loggedInUser != null && loggedInUser.getEncryptedUidForDfp() == null) {
			requestQueue.add(new EncryptedIdRequest());
		}
	}

	private Config.Api environmentFromSettings() {
		// The environment is stored as an enum ordinal, and an absent key defaults to PROD's
		// ordinal. Any ordinal outside the array falls back to PROD: for example, with three
		// values a stored 5 or -1 both give PROD.
		int ordinal = settings.getInt(ShSettings.KEY_ENVIRONMENT, Config.Api.PROD.ordinal());
		Config.Api[] apis = Config.Api.values();
		return ordinal >= 0 && ordinal < apis.length ? apis[ordinal] : Config.Api.PROD;
	}

	private void restoreLoggedInUser() {
		String json = settings.getString(ShSettings.KEY_USER, null);
		// The user is restored only when a token is stored too; user JSON without a token leaves
		// loggedInUser null.
		if (json != null && settings.getString(ShSettings.KEY_TOKEN, null) != null) {
			loggedInUser = User.fromJson(json);
		}
	}

	/**
	 * Returns the same object as getAppContext, null before onCreate.
	 */
	public static MpApplication getInstance() {
		return appContext;
	}

	public static MpApplication getAppContext() {
		return appContext;
	}

	public static EventBus getEventBus() {
		return eventBus;
	}

	public static ShGaTracker getGaTracker() {
		return gaTracker;
	}

	public static TwhCrashlytics getCrashlytics() {
		return crashlytics;
	}

	public static SearchController getSearchController() {
		return searchController;
	}

	public static RequestQueue getRequestQueue() {
		return requestQueue;
	}

	public static ShSettings getSettings() {
		return settings;
	}

	/**
	 * Null until updateAppLocaleFromSettings first runs in onCreate; afterwards the locale last
	 * applied.
	 */
	public static Locale getLocale() {
		return locale;
	}

	/** The other language of the bilingual app: Dutch for French and the other way round. */
	public static Locale getAlternativeLocale() {
		// Only the language is compared, so fr_FR also gives Dutch, while nl, en or any other
		// language gives French.
		return LOCALE_FR.getLanguage().equals(getLocale().getLanguage()) ? LOCALE_NL : LOCALE_FR;
	}

	public static TimeZone getTimeZone() {
		return TIME_ZONE;
	}

	public static Config config() {
		return config;
	}

	public static RemoteConfig getRemoteConfig() {
		return remoteConfig;
	}

	public static MyAdsController getMyAdsController() {
		return myAdsController;
	}

	public static MyBidsController getMyBidsController() {
		return myBidsController;
	}

	public static MyFavoritesController getMyFavoritesController() {
		return myFavoritesController;
	}

	public static MySavedSearchesController getMySavedSearchesController() {
		return mySavedSearchesController;
	}

	public static AdController getAdController() {
		return adController;
	}

	public static LoginController getLoginController() {
		return loginController;
	}

	public static TopUpAdController getTopUpAdController() {
		return topUpAdController;
	}

	public static SyiAdUploadController getSyiAdUploadController() {
		return syiAdUploadController;
	}

	public static AdUploadController getRyiAdUploadController() {
		return ryiAdUploadController;
	}

	public static UiMessagesController getUiMessagesController() {
		return uiMessagesController;
	}

	public static SystemNotifier getSystemNotifier() {
		return systemNotifier;
	}

	public static LocationProvider getLocationProvider() {
		return locationProvider;
	}

	public static PermissionsUtils getPermissionsUtils() {
		return permissionsUtils;
	}

	public static Caller getCaller() {
		return caller;
	}

	public static BidsActivityWatcher getBidsActivityWatcher() {
		return bidsActivityWatcher;
	}

	public static Storage getStorage() {
		return storage;
	}

	public static PlatformUtils getPlatformUtils() {
		return platformUtils;
	}

	public static DeviceInfo getDeviceInfo() {
		return deviceInfo;
	}

	public static DfpUserInfoSource getDfpUserInfoSource() {
		return dfpUserInfoSource;
	}

	public static InstanceIdentifierSource getInstanceIdentifierSource() {
		return instanceIdentifierSource;
	}

	public static AdjustTracker getAdjustTracker() {
		return adjustTracker;
	}

	public static ApptentiveTracker getApptentiveTracker() {
		return apptentiveTracker;
	}

	public static GemiusTracker getGemiusTracker() {
		return gemiusTracker;
	}

	/** True in the unit tests (surefire sets the property): no crash reports, GA dry run, no remote fetch, no tutorials, no ads. */
	public static boolean isTestRun() {
		// Boolean.getBoolean is true only when the system property equals "true", ignoring case;
		// absent or any other value gives false.
		return Boolean.getBoolean("mp.test_run");
	}

	public static long currentTimeMillis() {
		return System.currentTimeMillis();
	}

	public static void runInUiThread(Runnable runnable) {
		// Throws NullPointerException if called before onCreate has created uiHandler.
		uiHandler.post(runnable);
	}

	public static void runInUiThread(Runnable runnable, long delayMs) {
		uiHandler.postDelayed(runnable, delayMs);
	}

	public static void hideKeyboard(Window window) {
		// With nothing focused, the decor view still supplies a window token, so the keyboard can
		// be hidden either way.
		View view = window.getCurrentFocus() != null ? window.getCurrentFocus() : window.getDecorView();
		inputMethodManager().hideSoftInputFromWindow(view.getWindowToken(), 0);
	}

	public static void showKeyboard(View view) {
		// The view takes focus first because showSoftInput acts on the focused view.
		view.requestFocus();
		inputMethodManager().showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
	}

	private static InputMethodManager inputMethodManager() {
		// Looked up through the application context, so it works without an activity at hand.
		return (InputMethodManager) appContext.getSystemService(Context.INPUT_METHOD_SERVICE);
	}

	/** Recovery after lost state: back to the home page. */
	public static void showHomeScreen() {
		Intent intent = new Intent(appContext, be.syvirex.m.activities.SpringboardActivity.class);
		// NEW_TASK is required because the start comes from the application context, not an
		// activity; CLEAR_TOP finishes whatever sits above an existing home activity in its task.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		appContext.startActivity(intent);
	}

	/** Applies the "app_locale" setting (absent: the phone's locale) to the app's resources. */
	@SuppressWarnings("deprecation")
	public static void updateAppLocaleFromSettings() {
		String setting = settings.getString(ShSettings.KEY_APP_LOCALE, null);
		// Without a setting the system configuration's locale is used, not the app's, which an
		// earlier call may have overridden.
		Locale newLocale = setting == null ? Resources.getSystem().getConfiguration().locale : toLocale(setting);
		Resources resources = appContext.getResources();
		Configuration configuration = resources.getConfiguration();
		// The app's resource configuration is changed in place and then applied; the static locale
		// is updated only after that succeeds.
		configuration.locale = newLocale;
		resources.updateConfiguration(configuration, resources.getDisplayMetrics());
		locale = newLocale;
	}

	private static Locale toLocale(String value) {
		// "fr_BE" gives language fr and country BE; "nl" gives a language-only locale; any part
		// after the second is ignored.
		String[] parts = value.split("_");
		return parts.length > 1 ? new Locale(parts[0], parts[1]) : new Locale(parts[0]);
	}

	public static boolean playServicesAvailable(Activity activity, boolean showErrorDialog) {
		GoogleApiAvailability availability = GoogleApiAvailability.getInstance();
		int result = availability.isGooglePlayServicesAvailable(activity);
		// The dialog is shown only for a failure the user can resolve and only when the caller
		// asks for it; the result is returned in every case.
		if (result != ConnectionResult.SUCCESS && showErrorDialog && availability.isUserResolvableError(result)) {
			availability.getErrorDialog(activity, result, 0).show();
		}
		return result == ConnectionResult.SUCCESS;
	}

	public static boolean hasLargeScreen() {
		// The mask keeps the size bits of screenLayout, so large and xlarge screens both count as
		// large.
		int size = appContext.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
		return size >= Configuration.SCREENLAYOUT_SIZE_LARGE;
	}

	/** The app's name as the app for that language and country shows it. */
	public static String getAppNameByLocale(String language, String country) {
		// A copy of the configuration, so the app's own locale is left untouched; the context made
		// from it resolves the string in the requested locale.
		Configuration configuration = new Configuration(appContext.getResources().getConfiguration());
		configuration.setLocale(new Locale(language, country));
		return appContext.createConfigurationContext(configuration).getString(R.string.appName);
	}

	public static String getAppVersionName() {
		try {
			// If the package lookup fails, the error is logged and an empty string is returned
			// instead of throwing.
			return appContext.getPackageManager().getPackageInfo(appContext.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			Logger.e(TAG, "No package info", e);
			return "";
		}
	}

	public User getLoggedInUser() {
		return loggedInUser;
	}

	/**
	 * Keeps memory and settings in step: null removes the stored user JSON, otherwise it is
	 * overwritten. The token key is not touched here.
	 */
	public void setLoggedInUser(User user) {
		loggedInUser = user;
		if (user == null) {
			settings.remove(ShSettings.KEY_USER);
		} else {
			settings.putString(ShSettings.KEY_USER, user.toJson());
		}
	}

	public int getLoggedInUserId() {
		// Integer.MIN_VALUE stands for no logged-in user.
		return loggedInUser == null ? Integer.MIN_VALUE : loggedInUser.getUid();
	}

	public String getLoggedInUserEmail(String defaultValue) {
		// The default covers both no user and a user without an email.
		return loggedInUser == null || loggedInUser.getEmail() == null ? defaultValue : loggedInUser.getEmail();
	}

	public ImageManager getImageManager() {
		return imageManager;
	}

	public boolean isRequestCacheEnabled() {
		return true;
	}

	public void setEnvironment(Config.Api api) {
		// Only the in-memory config is replaced; the environment setting is not written, so the
		// next start reads the stored one again.
		config = new Config(api);
	}

	/**
	 * Device queries grouped in one instance created in onCreate and handed out through
	 * getDeviceInfo.
	 */
	public static class DeviceInfo {

		public boolean deviceCanMakeCalls() {
			// Feature checks go through appContext's package manager, so they need onCreate to
			// have run.
			return appContext.getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY);
		}

		public boolean deviceHasCamera() {
			return appContext.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA);
		}

		public boolean isNativeGeocoderPresent() {
			return Geocoder.isPresent();
		}

		public float screenDensity(Context context) {
			// The display's scale from dp to pixels, 1.0 at mdpi.
			return context.getResources().getDisplayMetrics().density;
		}

		public int screenWidthPx(Context context) {
			DisplayMetrics metrics = context.getResources().getDisplayMetrics();
			return metrics.widthPixels;
		}

		public int getConnectivityStatus(Context context) {
			// Delegates to the connectivity receiver's static helper with the caller's context.
			return TwhConnectivityChangeReceiver.getConnectivityStatus(context);
		}
	}
}
