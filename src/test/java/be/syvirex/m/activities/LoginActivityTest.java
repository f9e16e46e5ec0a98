/*
 * Covers login and logout from the screens that lead to them: the drawer's my-ads entry, a
 * search's save action, and settings. Each test reaches the login screen by taking the intent the
 * previous screen started, fills the form through logIn, then waits with TestUi.until for the
 * screen to finish or a toast to appear. Only then does it check the stored token, the logged-in
 * user and the server's records. The springboard field is set by loginFromDrawer and read
 * afterwards for the intent started once login succeeds. closeScreens closes whatever TestUi
 * opened, after each test.
 */
package be.syvirex.m.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;

import be.syvirex.m.ApiServerRule;
import be.syvirex.m.R;
import be.syvirex.m.TestUi;
import be.syvirex.m.fragments.mainmenu.MainMenuItem;
import be.syvirex.m.search.SearchParams;
import be.syvirex.m.search.SearchResultsActivity;

import com.facebook.AccessToken;
import com.facebook.login.LoginResult;

import java.util.Collections;

import nl.brisabex.android.MpApplication;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

    @Rule
    public final ApiServerRule api = new ApiServerRule();

    @After
    public void closeScreens() {
        // Runs after every test so that screens from one test do not carry into the next.
        TestUi.closeAll();
    }

    private SpringboardActivity springboard;

    /** "My ads" in the drawer of a logged-out user opens the login screen over the home page. */
    private LoginActivity loginFromDrawer() {
        springboard = TestUi.start(SpringboardActivity.class, null);
        springboard.onMainMenuItemSelected(MainMenuItem.MY_ADS);
        // The login screen is built from the very intent the menu choice started, so it gets
        // whatever extras the home page put in it.
        return TestUi.start(LoginActivity.class, shadowOf(springboard).getNextStartedActivity());
    }

    private static void logIn(LoginActivity login, String email, String password) {
        ((EditText) login.findViewById(R.id.email)).setText(email);
        ((EditText) login.findViewById(R.id.password)).setText(password);
        // right_layout is the form's submit control; it is only enabled once both fields are
        // filled, as the wrong-password test shows.
        login.findViewById(R.id.right_layout).performClick();
    }

    @Test
    public void loginWithTheRightPasswordGoesOnToMyAds() {
        LoginActivity login = loginFromDrawer();
        logIn(login, "jan.peeters@example.com", "geheim123");
        // Login is complete once the screen finishes, and every assertion below depends on that
        // wait.
        TestUi.until(login::isFinishing);

        assertEquals("token-1001", MpApplication.getSettings().getString("token", null));
        assertEquals("jan.peeters@example.com", MpApplication.getInstance().getLoggedInUser().getEmail());
        Intent next = shadowOf(springboard).getNextStartedActivity();
        // The home page's next start carries the real destination wrapped in the
        // EXTRA_INTENT_ACTIVITY_TO_LAUNCH extra, which must name the personal page.
        Intent target = next.getParcelableExtra(ShBaseDrawerActivity.EXTRA_INTENT_ACTIVITY_TO_LAUNCH);
        assertEquals(PersonalPageActivity.class.getName(), target.getComponent().getClassName());
    }

    @Test
    public void loginWithAWrongPasswordShowsWhyAndStays() {
        LoginActivity login = loginFromDrawer();
        ((EditText) login.findViewById(R.id.email)).setText("jan.peeters@example.com");
        // With an email but no password, the submit control stays disabled.
        assertFalse("no password, no login", login.findViewById(R.id.right_layout).isEnabled());

        logIn(login, "jan.peeters@example.com", "fout");
        TestUi.until(() -> ShadowToast.getLatestToast() != null);

        // The toast is loginFailMessage formatted with the app name, and the form stays open and
        // editable.
        assertEquals(login.getString(R.string.loginFailMessage, login.getString(R.string.appName)), ShadowToast.getTextOfLatestToast());
        assertFalse(login.isFinishing());
        assertTrue(login.findViewById(R.id.password).isEnabled());
        // A failed attempt writes no token.
        assertNull(MpApplication.getSettings().getString("token", null));
    }

    @Test
    public void facebookLoginAfterAFailedEmailTryTakesNoEmailFromIt() {
        LoginActivity login = loginFromDrawer();
        logIn(login, "jan.peeters@example.com", "fout");
        TestUi.until(() -> ShadowToast.getLatestToast() != null);

        // Facebook can't be had: what its SDK hands the app for Sofie's account
        AccessToken token = new AccessToken("fb-token-sofie-claes", "0", "fb-1002", Collections.singleton("email"),
                null, null, null, null, null);
        // The SDK's success callback is called directly, with a token granting only the email
        // permission.
        LoginActivity.notifyFacebookLoginSucceeded(new LoginResult(token, token.getPermissions(), Collections.<String>emptySet()));
        TestUi.until(login::isFinishing);

        // The user becomes the one behind the Facebook id, 1002, and no email carries over from
        // the failed attempt.
        assertEquals(1002, MpApplication.getInstance().getLoggedInUserId());
        assertNull(MpApplication.getInstance().getLoggedInUser().getEmail());
    }

    @Test
    public void savingASearchAsksForALoginFirstAndThenSaves() {
        Intent autos = new Intent(RuntimeEnvironment.getApplication(), SearchResultsActivity.class)
                .putExtra(SearchResultsActivity.EXTRA_SEARCH_PARAMS, SearchParams.autos());
        SearchResultsActivity results = TestUi.start(SearchResultsActivity.class, autos);
        // While logged out, saving a search opens the login screen instead of saving.
        shadowOf(results).clickMenuItem(R.id.save_search);
        logIn(TestUi.start(LoginActivity.class, shadowOf(results).getNextStartedActivity()), "jan.peeters@example.com", "geheim123");

        // The user already has one saved search, so a count of two means the save went through
        // after login, and the new search comes first.
        TestUi.until(() -> api.server().store().savedSearches(1001).size() == 2);
        assertEquals("Auto's", api.server().store().savedSearches(1001).get(0).title);
    }

    @Test
    public void logoutFromSettingsClosesItAndEndsTheSession() {
        // Logs in directly, with no screens, so the test starts from a logged-in state.
        TestUi.logIn(1001, "Jan Peeters", "jan.peeters@example.com");
        SettingsActivity settings = TestUi.start(SettingsActivity.class, null);
        settings.findViewById(R.id.login_data_layout).performClick();
        // button1 is the dialog's positive button and confirms the logout.
        TestUi.clickDialogButton(android.R.id.button1);

        assertTrue(settings.isFinishing());
        assertEquals(SettingsActivity.RESULT_LOGGED_OUT, shadowOf(settings).getResultCode());
        assertNull(MpApplication.getInstance().getLoggedInUser());
        assertNull(MpApplication.getSettings().getString("token", null));
        // The server session ends only after the local state has been cleared, hence the wait.
        TestUi.until(() -> api.server().store().isLoggedOut(1001));
    }
}
