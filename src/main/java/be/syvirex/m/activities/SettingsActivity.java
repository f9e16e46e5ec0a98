/*
 * Presents the app settings, filling each control from MpApplication.getSettings() and persisting
 * or applying changes. Covered are language, search history, contact options, analytics and ad
 * switches, API environment and VIP banner source, plus links to licences, terms and privacy.
 * onCreate binds the views, loads their values through the update* methods and only afterwards
 * attaches listeners, so loading causes no side effects. For a logged-in user, contact settings
 * are fetched from the server and arrive through onEvent. Edits raise isContactOptionsChanged,
 * which survives recreation through the saved state and makes onStop upload the switches.
 */
package be.syvirex.m.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.IdRes;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import be.syvirex.m.R;
import be.syvirex.m.RemoteConfig;
import be.syvirex.m.config.Config;
import be.syvirex.m.fragments.dialogs.LogoutDialogFragment;
import be.syvirex.m.model.User;
import be.syvirex.m.network.requests.GetContactSettingsRequest;
import be.syvirex.m.network.requests.UpdateContactSettingsRequest;
import be.syvirex.m.util.AssetsUtils;
import be.syvirex.m.widget.SwitcherPreference;

import com.google.android.gms.common.GooglePlayServicesUtil;

import nl.brisabex.android.MpApplication;

import org.jetbrains.annotations.NotNull;

public class SettingsActivity  extends ShBaseDrawerActivity implements View.OnClickListener,
        DialogInterface.OnClickListener, CompoundButton.OnCheckedChangeListener {
    /**
     * Result code set by the DialogInterface callback before the activity finishes.
     */
    public static final int RESULT_LOGGED_OUT = 11;
    private static final String EXTRA_CONTACT_OPTIONS_CHANGED = "contact_options_changed";

    private RadioButton localeAutoView;
    private RadioButton localeDutchView;
    private RadioButton localeFrenchView;
    private RadioGroup envView;
    private RadioGroup bannerOnVipView;
    private SwitcherPreference storeSearchHistoryView;
    private SwitcherPreference verboseAnalyticsView;
    private SwitcherPreference testAdBannersView;
    private View loginDataLayout;
    private SwitcherPreference contactOptionMessagesView;
    private SwitcherPreference contactOptionEmailNotificationsView;
    private SwitcherPreference contactOptionEmailView;
    private SwitcherPreference readConfirmationView;
    /**
     * Set by any contact-option switch change and restored from the saved state. While it and
     * userIsLoggedIn are both true, onStop uploads all four contact options.
     */
    private boolean isContactOptionsChanged = false;
    /**
     * Captured once in onCreate. It decides whether the contact block is set up or hidden, whether
     * server settings are fetched, and whether onStop uploads.
     */
    private boolean userIsLoggedIn;
    /**
     * Marks the contact options as changed, then keeps at least one of email and messages enabled.
     * For example, with messages already off, turning email off checks messages again, and turning
     * messages off with email already off checks email again.
     */
    private SwitcherPreference.OnCheckedChangeListener contactOptionsChangeListener = new SwitcherPreference.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(SwitcherPreference buttonView, boolean isChecked) {
            isContactOptionsChanged = true;

            switch (buttonView.getId()) {
                case R.id.contact_option_email:
                    if (!isChecked && !contactOptionMessagesView.isChecked()) {
                        contactOptionMessagesView.setChecked(true);
                    }
                    break;

                case R.id.contact_option_messages:
                    if (!isChecked && !contactOptionEmailView.isChecked()) {
                        contactOptionEmailView.setChecked(true);
                    }
                    break;
            }
        }
    };

    public SettingsActivity() {
        super();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_settings);

        localeAutoView = (RadioButton) findViewById(R.id.language_auto_detect);
        localeDutchView = (RadioButton) findViewById(R.id.language_dutch);
        localeFrenchView = (RadioButton) findViewById(R.id.language_french);
        storeSearchHistoryView = (SwitcherPreference) findViewById(R.id.store_search_history);
        storeSearchHistoryView.setTitle(R.string.setting_store_search_history);
        loginDataLayout = findViewById(R.id.login_data_layout);
        verboseAnalyticsView = (SwitcherPreference) findViewById(R.id.verbose_analytics);
        verboseAnalyticsView.setTitle("Verbose analytics");
        verboseAnalyticsView.setDescription("Pull GA log from right edge of the screen to see last GA events");
        testAdBannersView = (SwitcherPreference) findViewById(R.id.test_ad_banners);
        testAdBannersView.setTitle("Use test ad banners");
        envView = (RadioGroup) findViewById(R.id.env);
        bannerOnVipView = (RadioGroup) findViewById(R.id.banner_on_vip);

        // Hides the view with id debug_block. The controls bound above are still filled and given
        // listeners below.
        findViewById(R.id.debug_block).setVisibility(View.GONE);

        userIsLoggedIn = MpApplication.getInstance().getLoggedInUser() != null;

        contactOptionMessagesView = (SwitcherPreference) findViewById(R.id.contact_option_messages);
        contactOptionEmailNotificationsView = (SwitcherPreference) findViewById(R.id.contact_option_email_notifications);
        contactOptionEmailView = (SwitcherPreference) findViewById(R.id.contact_option_email);
        readConfirmationView = (SwitcherPreference) findViewById(R.id.read_confirmation);
        // Titles, descriptions and preference keys are set only for a logged-in user. The keys
        // match the ones read in updateContactOptionsSwitchers. Otherwise the whole contact block
        // is hidden.
        if (userIsLoggedIn) {
            contactOptionMessagesView.setTitle(R.string.contact_option_messages);
            contactOptionMessagesView.setDescription(R.string.contact_option_messages_explanation);
            contactOptionMessagesView.setPreferenceKey("contact_option_messages");

            contactOptionEmailNotificationsView.setTitle(R.string.contact_option_email_notifications);
            contactOptionEmailNotificationsView.setPreferenceKey("contact_option_email_notifications");

            contactOptionEmailView.setTitle(R.string.contact_option_email);
            contactOptionEmailView.setDescription(R.string.contact_option_email_explanation);
            contactOptionEmailView.setPreferenceKey("email");

            readConfirmationView.setTitle(R.string.read_confirmation);
            readConfirmationView.setDescription(R.string.read_confirmation_explanation);
            readConfirmationView.setPreferenceKey("read_confirmation");
        } else {
            findViewById(R.id.contact_options_block).setVisibility(View.GONE);
        }

        // Each locale button's tag holds the value stored under "app_locale". The null tag on the
        // auto button means following the phone settings, as handled in onCheckedChanged.
        localeAutoView.setTag(null);
        localeDutchView.setTag("nl_BE");
        localeFrenchView.setTag("fr_BE");

        // All values are loaded before any listener is attached below. This way loading neither
        // flags contact options as changed, nor restarts the app for a language, nor triggers the
        // environment handler, which would finish the screen right away.
        updateContactOptionsSwitchers();
        updateLanguageSwitch();
        updateStoreSearchHistorySwitcher();
        updateVerboseAnalyticsSwitcher();
        updateTestAdBannersSwitcher();
        updateEnvironmentSwitcher();
        updateBannerOnVipSwitcher();

        localeAutoView.setOnCheckedChangeListener(this);
        localeDutchView.setOnCheckedChangeListener(this);
        localeFrenchView.setOnCheckedChangeListener(this);
        contactOptionMessagesView.setOnCheckedChangeListener(contactOptionsChangeListener);
        contactOptionEmailNotificationsView.setOnCheckedChangeListener(contactOptionsChangeListener);
        contactOptionEmailView.setOnCheckedChangeListener(contactOptionsChangeListener);
        readConfirmationView.setOnCheckedChangeListener(contactOptionsChangeListener);
        findViewById(R.id.openSourceLicenses).setOnClickListener(this);
        findViewById(R.id.termsAndConditions).setOnClickListener(this);
        findViewById(R.id.privacy).setOnClickListener(this);

        if (!MpApplication.config().showLanguageSwitchInSettings()) {
            hideLanguageSwitch();
        }

        loginDataLayout.setOnClickListener(this);

        storeSearchHistoryView.setPreferenceKey("store_search_history");

        findViewById(R.id.clear_search_term_history).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MpApplication.getStorage().searchTerms().deleteAll();
                Toast.makeText(SettingsActivity.this, R.string.search_terms_all_deleted, Toast.LENGTH_SHORT).show();
            }
        });

        verboseAnalyticsView.setPreferenceKey("verbose_ga");
        // Applies verbose mode to the GA tracker as soon as the switch flips.
        verboseAnalyticsView.setOnCheckedChangeListener(new SwitcherPreference.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(SwitcherPreference view, boolean isChecked) {
                MpApplication.getGaTracker().setVerbose(isChecked);
            }
        });

        testAdBannersView.setPreferenceKey("test_ad_banners");

        envView.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Maps the checked radio id to a Config.Api, with PROD for env_prod or any
                // unmatched id. The handler sets the live environment, persists it, requests an
                // ads refresh and closes the screen.
                Config.Api newApi = Config.Api.PROD;
                if (checkedId == R.id.env_xp) newApi = Config.Api.XP;
                if (checkedId == R.id.env_xp2) newApi = Config.Api.XP2;
                if (checkedId == R.id.env_prod_v2) newApi = Config.Api.PRODv2;
                if (checkedId == R.id.env_xp_v2) newApi = Config.Api.XPv2;
                if (checkedId == R.id.env_xp2_v2) newApi = Config.Api.XP2v2;

                MpApplication.getInstance().setEnvironment(newApi);
                // Stored as the enum ordinal, which updateEnvironmentSwitcher compares against.
                // Reordering the Config.Api constants would map saved values to different
                // environments.
                MpApplication.getSettings().putInt("environment", newApi.ordinal());

                SpringboardActivity.requestAdsRefresh();
                finish();
            }
        });

        bannerOnVipView.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, @IdRes int checkedId) {
                String newSetting;
                // Any id not listed here, including banner_on_vip_remote_config, stores "remote".
                switch (checkedId) {
                    case R.id.banner_on_vip_adsense:
                        newSetting = "adsense";
                        break;
                    case R.id.banner_on_vip_dfp:
                        newSetting = "dfp";
                        break;
                    case R.id.banner_on_vip_none:
                        newSetting = "none";
                        break;
                    default:
                        newSetting = "remote";
                }

                MpApplication.getSettings().putBannerOnVip(newSetting);

                // After storing the choice, the current remote config is passed to the GA
                // tracker's custom dimension refresh.
                RemoteConfig config = MpApplication.getRemoteConfig();
                MpApplication.getGaTracker().customDimension().onAppConfigRefreshed(config);
            }
        });

        // Shows "-" when the package lookup throws NameNotFoundException.
        String appVersion = "-";
        try {
            appVersion = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {}
        ((TextView) findViewById(R.id.appVersion)).setText(appVersion);

        // Restores the pending-change flag after recreation, so edits made before a rotation are
        // still uploaded in onStop.
        if (savedInstanceState != null) {
            isContactOptionsChanged = savedInstanceState.getBoolean(EXTRA_CONTACT_OPTIONS_CHANGED, false);
        }

        if (userIsLoggedIn) {
            // Server values arrive later through onEvent and overwrite the locally stored ones
            // shown so far.
            MpApplication.getRequestQueue().add(new GetContactSettingsRequest());
        }

        MpApplication.getEventBus().register(this);
    }

    private void updateContactOptionsSwitchers() {
        // Each contact option defaults to enabled when nothing is stored. The keys are the same
        // ones given as preference keys in onCreate.
        boolean messagesEnabled = MpApplication.getSettings().getBoolean("contact_option_messages", true);
        contactOptionMessagesView.setChecked(messagesEnabled);

        boolean emailNotificationsEnabled = MpApplication.getSettings().getBoolean("contact_option_email_notifications", true);
        contactOptionEmailNotificationsView.setChecked(emailNotificationsEnabled);

        boolean emailEnabled = MpApplication.getSettings().getBoolean("email", true);
        contactOptionEmailView.setChecked(emailEnabled);

        boolean readConfirmationEnabled = MpApplication.getSettings().getBoolean("read_confirmation", true);
        readConfirmationView.setChecked(readConfirmationEnabled);
    }

    private void updateEnvironmentSwitcher() {
        // Reverses the mapping used in the environment listener. A missing key or an unmatched
        // ordinal checks env_prod.
        int selectedApi = MpApplication.getSettings().getInt("environment", Config.Api.PROD.ordinal());
        if (selectedApi == Config.Api.XP.ordinal()) {
            envView.check(R.id.env_xp);
        } else if (selectedApi == Config.Api.XP2.ordinal()) {
            envView.check(R.id.env_xp2);
        } else if (selectedApi == Config.Api.PRODv2.ordinal()) {
            envView.check(R.id.env_prod_v2);
        } else if (selectedApi == Config.Api.XPv2.ordinal()) {
            envView.check(R.id.env_xp_v2);
        } else if (selectedApi == Config.Api.XP2v2.ordinal()) {
            envView.check(R.id.env_xp2_v2);
        } else {
            envView.check(R.id.env_prod);
        }
    }

    private void updateBannerOnVipSwitcher() {
        // Unlike the environment switcher, this has no fallback: a stored value other than the
        // four known strings checks no button here.
        String setting = MpApplication.getSettings().getBannerOnVip();
        if ("dfp".equals(setting)) {
            bannerOnVipView.check(R.id.banner_on_vip_dfp);
        }
        if ("adsense".equals(setting)) {
            bannerOnVipView.check(R.id.banner_on_vip_adsense);
        }
        if ("none".equals(setting)) {
            bannerOnVipView.check(R.id.banner_on_vip_none);
        }
        if ("remote".equals(setting)) {
            bannerOnVipView.check(R.id.banner_on_vip_remote_config);
        }
    }

    private void hideLanguageSwitch() {
        findViewById(R.id.language_switch_layout).setVisibility(View.GONE);
    }

    private void showPrivacyStatement() {
        Intent webActivity = new Intent(this, WebViewActivity.class);
        webActivity.putExtra("url_to_open", MpApplication.config().getPrivacyStatementUrl());
        webActivity.putExtra("activity_title", getString(R.string.privacy_statement));
        startActivity(webActivity);
    }

    private void showTermsAndConditions() {
        Intent webActivity = new Intent(this, WebViewActivity.class);
        webActivity.putExtra("url_to_open", MpApplication.config().getTermsAndConditionsUrl());
        webActivity.putExtra("activity_title", getString(R.string.terms_and_conditions));
        startActivity(webActivity);
    }

    @Override
    protected String getActivityTitle() {
        return getString(R.string.settings);
    }

    private void updateLanguageSwitch() {
        // A stored value equal to a button's tag selects that button. The "auto" default, or any
        // unknown value, selects auto detect.
        String localeFromPrefs = MpApplication.getSettings().getString("app_locale", "auto");
        if (localeFromPrefs.equals(localeDutchView.getTag())) {
            localeDutchView.setChecked(true);
        } else if (localeFromPrefs.equals(localeFrenchView.getTag())) {
            localeFrenchView.setChecked(true);
        } else {
            localeAutoView.setChecked(true);
        }
    }

    private void updateStoreSearchHistorySwitcher() {
        boolean isToStore = MpApplication.getSettings().getBoolean("store_search_history", true);
        storeSearchHistoryView.setChecked(isToStore);
    }

    private void updateVerboseAnalyticsSwitcher() {
        boolean isVerbose = MpApplication.getSettings().getBoolean("verbose_ga", false);
        verboseAnalyticsView.setChecked(isVerbose);
    }

    private void updateTestAdBannersSwitcher() {
        boolean isTestBanners = MpApplication.getSettings().getBoolean("test_ad_banners", false);
        testAdBannersView.setChecked(isTestBanners);
    }

    private void showLicenses() {
        String licenseHtml = AssetsUtils.readAsset(getAssets(), "licenses.html");
        // A missing asset shows an error toast and reports an exception to GA instead of opening
        // the dialog.
        if (licenseHtml == null) {
            Toast.makeText(this, R.string.unknownError, Toast.LENGTH_SHORT).show();
            MpApplication.getGaTracker().sendException("show_licences", "unknown_error");
        } else {
            // get the licenses that are needed for Google Play Services
            String googleLegalText = GooglePlayServicesUtil.getOpenSourceSoftwareLicenseInfo(this);
            // String.replace throws on a null replacement. Using an empty string instead simply
            // removes the placeholder.
            if(googleLegalText == null) googleLegalText = "";

            licenseHtml = licenseHtml.replace("%google_legal_text%", googleLegalText);

            AlertDialog.Builder builder = new AlertDialog.Builder(SettingsActivity.this);
            WebView mWebView = new WebView(this);
            WebSettings settings = mWebView.getSettings();
            settings.setUseWideViewPort(true);
            builder.setCancelable(true)
                    .setView(mWebView)
                    .setTitle(R.string.aboutOpenSourceLicenses);

            builder.show();

            // The HTML is loaded inline with a null base URL after the dialog is already showing.
            mWebView.loadDataWithBaseURL(null, licenseHtml, "text/html", "utf-8", null);
        }
    }

    @Override
    public void onClick(View v) {
        // The login row opens login when nobody is logged in and the logout dialog otherwise. The
        // other three rows open the licences, privacy statement and terms.
        switch (v.getId()) {
            case R.id.login_data_layout:
                User user = MpApplication.getInstance().getLoggedInUser();
                if (user == null) {
                    LoginActivity.start(this, null);
                } else {
                    new LogoutDialogFragment().show(getSupportFragmentManager(), "logout_dialog");
                }
                break;
            case R.id.openSourceLicenses:
                showLicenses();
                break;
            case R.id.privacy:
                showPrivacyStatement();
                break;
            case R.id.termsAndConditions:
                showTermsAndConditions();
                break;
        }
    }

    @SuppressWarnings("unused")
    public void onEvent(GetContactSettingsRequest.ContactSettingsReceivedEvent event) {
        contactOptionMessagesView.setChecked(event.chatEnabled);
        contactOptionEmailNotificationsView.setChecked(event.emailNotifications);
        contactOptionEmailView.setChecked(event.emailEnabled);
        readConfirmationView.setChecked(event.readConfirmationEnabled);
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        setResult(RESULT_LOGGED_OUT);
        finish();
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Calls with isChecked false are ignored, so only the newly checked locale button triggers
        // a change and a restart.
        if (isChecked) {
            // null tag means "auto detect": follow the phone settings
            Object selectedLocale = buttonView.getTag();

            if (selectedLocale == null) {
                // Removing the key makes updateLanguageSwitch fall back to its "auto" default.
                MpApplication.getSettings().remove("app_locale");
                MpApplication.getGaTracker().sendEvent("other", "language_switched", "new locale: phone_settings", null);
            } else {
                MpApplication.getSettings().putString("app_locale", selectedLocale.toString());
                MpApplication.getGaTracker().sendEvent("other", "language_switched", "new locale: " + selectedLocale, null);
            }

            // Every locale change relaunches SpringboardActivity with CLEAR_TOP and the
            // recreate_self extra.
            Intent springboard = new Intent(this, SpringboardActivity.class);
            springboard.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            springboard.putExtra("recreate_self", true);
            startActivity(springboard);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Keeps the pending-change flag across recreation; onCreate reads it back under the same
        // key.
        outState.putBoolean(EXTRA_CONTACT_OPTIONS_CHANGED, isContactOptionsChanged);
    }

    @Override
    protected void onStop() {
        // Sends the current state of all four switches in one request, even when only one of them
        // changed.
        if (isContactOptionsChanged && userIsLoggedIn) {
            UpdateContactSettingsRequest request = new UpdateContactSettingsRequest(
                    contactOptionMessagesView.isChecked(),
                    contactOptionEmailNotificationsView.isChecked(),
                    contactOptionEmailView.isChecked(),
                    readConfirmationView.isChecked()
            );
            MpApplication.getRequestQueue().add(request);
        }
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // Unregisters from the event bus before super.onDestroy, matching the registration in
        // onCreate.
        MpApplication.getEventBus().unregister(this);
        super.onDestroy();
    }

    @NotNull @Override protected String getGaScreenName() {
        return "Settings";
    }
}
