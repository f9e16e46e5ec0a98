/*
 * Robolectric tests of the settings screen against the server from ApiServerRule. Choosing French
 * must store the locale and send a new intent to the running home page, which then shows French
 * text. Contact options are loaded from the server's user record and written back only when the
 * screen stops. The licences entry opens a dialog whose WebView holds HTML loaded as data, and the
 * terms entry opens WebViewActivity with the configured URL.
 */
package be.syvirex.m.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import apiserver.DataStore;

import be.syvirex.m.ApiServerRule;
import be.syvirex.m.R;
import be.syvirex.m.widget.SwitcherPreference;

import java.time.Duration;

import nl.brisabex.android.MpApplication;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    @Rule
    public final ApiServerRule api = new ApiServerRule();

    @Test
    public void switchingToFrenchRecreatesTheHomePageInFrench() {
        // The home page is built and left running first, so that the intent started by settings
        // can be delivered to this same instance.
        ActivityController<SpringboardActivity> home = Robolectric.buildActivity(SpringboardActivity.class).setup();
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        settings.findViewById(R.id.language_french).performClick();
        // The choice is stored under "app_locale" as soon as it is clicked, before any screen is
        // rebuilt.
        assertEquals("fr_BE", MpApplication.getSettings().getString("app_locale", null));

        Intent next = shadowOf(settings).getNextStartedActivity();
        assertEquals(SpringboardActivity.class.getName(), next.getComponent().getClassName());
        home.pause().newIntent(next).resume();      // singleTop: the running home page gets it
        // Idling the main looper for 500 ms lets delayed work posted by the locale change run
        // before the hint is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        TextView search = (TextView) home.get().findViewById(R.id.search_widget_search);
        assertEquals("Que cherchez-vous ?", search.getHint().toString());
        assertEquals("fr", MpApplication.getLocale().getLanguage());
    }

    @Test
    public void contactSettingsComeFromTheServerAndGoBackWhenLeaving() {
        // A logged-in user is needed for the contact options; the server's record for 1001 is then
        // edited directly before the screen is built.
        ApiServerRule.logIn(1001, "Jan Peeters");
        DataStore.User jan = api.server().store().user(1001);
        jan.showPresence = 0;
        ActivityController<SettingsActivity> controller = Robolectric.buildActivity(SettingsActivity.class).setup();
        SettingsActivity settings = controller.get();
        SwitcherPreference readConfirmation = (SwitcherPreference) settings.findViewById(R.id.read_confirmation);
        // The wait ends once the read-confirmation switch reads unchecked, which shows that the
        // values fetched from the server have reached the screen.
        ApiServerRule.pumpUntil(() -> !readConfirmation.isChecked());

        SwitcherPreference notifications = (SwitcherPreference) settings.findViewById(R.id.contact_option_email_notifications);
        // The click goes to the preference's inner root view, which is the view that toggles the
        // switch.
        notifications.findViewById(R.id.root).performClick();
        assertFalse(notifications.isChecked());
        // Pausing and stopping the screen is what sends the options, so the server's record is
        // polled until the change arrives.
        controller.pause().stop();
        ApiServerRule.pumpUntil(() -> jan.chatEmailNotifications == 0);
        // The fields the user did not touch keep their server values: showPresence stays 0 and
        // chatEnabled stays 1.
        assertEquals(0, jan.showPresence);
        assertEquals(1, jan.chatEnabled);
    }

    @Test
    public void licencesShowTheShippedPageAndTermsOpenTheirWebPage() {
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        assertEquals(View.GONE, settings.findViewById(R.id.contact_options_block).getVisibility());   // logged out
        settings.findViewById(R.id.openSourceLicenses).performClick();
        // The licences are shown in an alert dialog whose view is a WebView. The shadow returns
        // the HTML passed to loadDataWithBaseURL.
        WebView page = (WebView) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
        String html = shadowOf(page).getLastLoadDataWithBaseURL().data;
        assertTrue(html.contains("Volley"));
        // The placeholder must have been replaced before loading, so its literal text may not
        // remain in the page.
        assertFalse(html.contains("%google_legal_text%"));

        settings.findViewById(R.id.termsAndConditions).performClick();
        Intent web = shadowOf(settings).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), web.getComponent().getClassName());
        // The URL handed to WebViewActivity under "url_to_open" must be the one from the app's
        // config.
        assertEquals(MpApplication.config().getTermsAndConditionsUrl(), web.getStringExtra("url_to_open"));
    }
}
