/*
 * Robolectric tests for the user-profile screen and the rating forms, run against the local API
 * server that ApiServerRule provides. openProfile starts a profile from a uid and a name, then
 * waits until its data has arrived. rate fills in a rating form and sends it. idle moves the main
 * looper's clock forward. Each test drives screens in the order a user would: the profile, then
 * the ratings list or the form, then back to the profile with the form's result. It then checks
 * both the views and the server's DataStore.
 */
package be.syvirex.m.activities.userprofile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import apiserver.DataStore;

import be.syvirex.m.ApiServerRule;
import be.syvirex.m.R;
import be.syvirex.m.activities.AddUserRatingActivity;
import be.syvirex.m.activities.AddUserRatingFromChatActivity;
import be.syvirex.m.activities.UserRatingsActivity;
import be.syvirex.m.model.UserProfileInfo;
import be.syvirex.m.model.chat.ChatUserInfo;

import java.time.Duration;
import java.util.List;

import nl.brisabex.android.MpApplication;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class UserProfileActivityTest {

    @Rule
    public final ApiServerRule api = new ApiServerRule();

    /** The profile as a chat or a rater row opens it: uid and name, the rest from GET /profile/{uid}. */
    private ActivityController<UserProfileActivity> openProfile(int uid, String name) {
        Intent intent = UserProfileActivity.forUser(MpApplication.getAppContext(), UserProfileInfo.ofUserWithIdAndName(uid, name));
        ActivityController<UserProfileActivity> controller = Robolectric.buildActivity(UserProfileActivity.class, intent).setup();
        // setup() only runs the lifecycle, and the GET answer comes later. So this waits until
        // waiting_view is GONE, the sign that the profile has loaded, before any caller reads the
        // views.
        ApiServerRule.pumpUntil(() -> controller.get().findViewById(R.id.waiting_view).getVisibility() == View.GONE);
        return controller;
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Fills and sends the rating form once the rated profile has loaded; returns the form. */
    private static <T extends AddUserRatingActivity> T rate(Class<T> type, Intent intent, int mark, String comment) {
        T form = Robolectric.buildActivity(type, intent).setup().get();
        ApiServerRule.pumpUntil(() -> form.findViewById(R.id.comment_block).getVisibility() == View.VISIBLE);
        form.findViewById(mark).performClick();
        ((TextView) form.findViewById(R.id.comment)).setText(comment);
        // clickMenuItem returns true only when send was handled. The next assert needs the form to
        // finish itself, so callers must pass a mark and a comment long enough to be accepted.
        assertTrue(shadowOf(form).clickMenuItem(R.id.send));
        assertTrue(form.isFinishing());
        return form;
    }

    private static void idle(int seconds) {
        // Advances the main looper's clock by that many seconds and runs whatever falls due by
        // then. The tests use 2 seconds after a form's result is handed back.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    @Test
    public void profileShowsTheNewestRatingsAndTheListLoadsTheRest() {
        UserProfileActivity profile = openProfile(1004, "AutoCenter Hasselt").get();
        assertEquals("Hasselt, Limburg, België", text(profile, R.id.user_location));
        assertEquals("Beoordelingen van AutoCenter Hasselt (5)", text(profile, R.id.title));
        ViewGroup ratings = (ViewGroup) profile.findViewById(R.id.ratings);
        // Five ratings in the title but only three rows: the profile shows the newest three and
        // adds a fourth row that opens the full list.
        assertEquals(4, ratings.getChildCount());   // 3 ratings, then "show more"
        assertEquals("Vlotte verkoop, wagen was zoals beschreven.", ((TextView) ratings.getChildAt(0).findViewById(R.id.comment)).getText().toString());

        // Child 3 is that extra row. Clicking it starts UserRatingsActivity, which the test then
        // builds by hand from the recorded intent.
        ratings.getChildAt(3).performClick();
        Intent list = shadowOf(profile).getNextStartedActivity();
        UserRatingsActivity ratingsScreen = Robolectric.buildActivity(UserRatingsActivity.class, list).setup().get();
        ListView rows = (ListView) ratingsScreen.findViewById(R.id.list);
        rows.setSelection(rows.getCount() - 1);     // scrolling to the end loads the next page
        ApiServerRule.pumpUntil(() -> {
            // Nothing draws under Robolectric, so each poll measures the list and lays it out at
            // 480x4000. The poll ends once the controller holds all 5 ratings and reports no
            // further page.
            rows.measure(0, 0);
            rows.layout(0, 0, 480, 4000);
            return ratingsScreen.getController().getItemsCount() == 5 && !ratingsScreen.getController().hasNextPage();
        });
        // The list is ordered newest first, so item 4, the fifth, is the oldest rating.
        assertEquals("Prijs werd na de proefrit nog verhoogd.", ratingsScreen.getController().getItem(4).getMessage());
    }

    @Test
    public void aRatingFromTheProfileNeedsTheFormsFieldsIsStoredAndShown() {
        // The rater must be logged in. With a logged-in user, the form keeps email_block hidden.
        ApiServerRule.logIn(1001, "Jan Peeters");
        UserProfileActivity profile = openProfile(1002, "Sofie Claes").get();
        profile.findViewById(R.id.add_rating).performClick();
        Intent formIntent = shadowOf(profile).getNextStartedActivity();

        AddUserRatingActivity form = Robolectric.buildActivity(AddUserRatingActivity.class, formIntent).setup().get();
        ApiServerRule.pumpUntil(() -> form.findViewById(R.id.comment_block).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, form.findViewById(R.id.email_block).getVisibility());
        ((TextView) form.findViewById(R.id.comment)).setText("Top");
        assertFalse(shadowOf(form).getOptionsMenu().findItem(R.id.send).isEnabled());   // no mark yet
        form.findViewById(R.id.rate_mark_positive).performClick();
        ((TextView) form.findViewById(R.id.comment)).setText("x");
        assertFalse(shadowOf(form).getOptionsMenu().findItem(R.id.send).isEnabled());   // comment too short
        ((TextView) form.findViewById(R.id.comment)).setText("Vlotte afhandeling");
        // Send only goes through now, with a mark chosen and a comment longer than one character.
        assertTrue(shadowOf(form).clickMenuItem(R.id.send));

        // The form's result code and intent are handed to the profile as onActivityResult would
        // receive them. Sofie Claes has two ratings before this, so a count of 3 means the new one
        // was stored.
        shadowOf(profile).receiveResult(formIntent, shadowOf(form).getResultCode(), shadowOf(form).getResultIntent());
        idle(2);
        ApiServerRule.pumpUntil(() -> api.server().store().ratingsOf(1002).size() == 3);
        // Index 0 is the newest rating. The new one must be first, and it must also be the first
        // row on the profile.
        DataStore.Rating added = api.server().store().ratingsOf(1002).get(0);
        assertEquals(1001, added.rater);
        // A positive mark is stored as rated 1.
        assertEquals(1, added.rated);
        assertEquals("Vlotte afhandeling", added.message);
        assertEquals("Beoordelingen van Sofie Claes (3)", text(profile, R.id.title));
        ViewGroup ratings = (ViewGroup) profile.findViewById(R.id.ratings);
        assertEquals("Vlotte afhandeling", ((TextView) ratings.getChildAt(0).findViewById(R.id.comment)).getText().toString());
    }

    @Test
    public void aRatingFromAChatOfAUserWithoutRatingsOpensTheProfileWithIt() {
        ApiServerRule.logIn(1001, "Jan Peeters");
        ChatUserInfo partner = new ChatUserInfo();
        partner.uid = 1003;
        partner.name = "Marc Dubois";
        AddUserRatingActivity form = rate(AddUserRatingFromChatActivity.class,
                AddUserRatingFromChatActivity.forUser(MpApplication.getAppContext(), partner), R.id.rate_mark_neutral, "Alles ok");

        Intent next = shadowOf(form).getNextStartedActivity();
        // The chat form starts UserProfileAfterNewRatingActivity rather than returning a result.
        // Marc Dubois had no ratings, so after this screen is built and idled the store holds
        // exactly one rating for him.
        UserProfileActivity profile = Robolectric.buildActivity(UserProfileAfterNewRatingActivity.class, next).setup().get();
        idle(2);
        ApiServerRule.pumpUntil(() -> api.server().store().ratingsOf(1003).size() == 1);
        // A neutral mark is stored as rated 0.
        assertEquals(0, api.server().store().ratingsOf(1003).get(0).rated);
        assertEquals("Beoordelingen van Marc Dubois (1)", text(profile, R.id.title));
    }

    @Test
    public void aRatingFromATooYoungAccountIsRefusedAndTakenBack() {
        // The server refuses ratings from this account as too new, so the test expects a toast
        // rather than a stored rating.
        ApiServerRule.logIn(1008, "Nina Wouters");
        UserProfileActivity profile = openProfile(1002, "Sofie Claes").get();
        profile.findViewById(R.id.add_rating).performClick();
        Intent formIntent = shadowOf(profile).getNextStartedActivity();
        AddUserRatingActivity form = rate(AddUserRatingActivity.class, formIntent, R.id.rate_mark_negative, "Nooit geantwoord");

        shadowOf(profile).receiveResult(formIntent, shadowOf(form).getResultCode(), shadowOf(form).getResultIntent());
        idle(2);
        // Waits for any toast at all, then asserts its exact text.
        ApiServerRule.pumpUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Je account is nog te nieuw om een beoordeling te geven op Syvirex.", ShadowToast.getTextOfLatestToast());
        assertEquals(2, api.server().store().ratingsOf(1002).size());
        assertEquals("Beoordelingen van Sofie Claes (2)", text(profile, R.id.title));
        // With only the two existing ratings, the profile shows two rows and no extra "show more"
        // row, unlike the 3 + 1 layout for five ratings.
        assertEquals(2, ((ViewGroup) profile.findViewById(R.id.ratings)).getChildCount());
    }
}
