/*
 * Robolectric tests of the home page against the server from ApiServerRule. They cover the
 * drawer's main menu group count before a login and after a logout, the latest ads loaded from the
 * server with the show-more row after them, and the error view shown when the app is pointed at a
 * path the server does not serve. Each test closes its activity controller through
 * try-with-resources.
 */
package be.syvirex.m.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.TextView;

import apiserver.DataStore;

import be.syvirex.m.ApiServerRule;
import be.syvirex.m.R;
import be.syvirex.m.TestUi;
import be.syvirex.m.fragments.mainmenu.MainMenuItem;

import java.util.HashSet;
import java.util.Set;

import nl.brisabex.android.MpApplication;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class SpringboardActivityTest {

    @Rule
    public final ApiServerRule api = new ApiServerRule();

    @Test
    public void appStartsOnTheHomePageWithItsDrawer() {
        // This checks that Robolectric created the app's own Application subclass, which the
        // static MpApplication accessors used below depend on.
        assertTrue(RuntimeEnvironment.getApplication() instanceof MpApplication);
        try (ActivityController<SpringboardActivity> controller = Robolectric.buildActivity(SpringboardActivity.class).setup()) {
            SpringboardActivity activity = controller.get();
            assertNotNull(activity.findViewById(R.id.search_widget_root));
            // the drawer holds the main menu; logged out, it has no logout item
            ExpandableListView menu = (ExpandableListView) activity.findViewById(R.id.main_menu);
            // Logged out, the drawer shows all parent items but one. The same count is expected
            // again after the logout below.
            assertEquals(MainMenuItem.getParentItems().size() - 1, menu.getExpandableListAdapter().getGroupCount());
            assertEquals(MainMenuItem.HOME, menu.getExpandableListAdapter().getGroup(0));
            TestUi.logIn(1001, "Jan Peeters", "jan.peeters@example.com");
            // Pausing and resuming lets the screen take up the login before the logout is tested.
            controller.pause().resume();
            MpApplication.getLoginController().logout();     // as the drawer's dialog does, which does not pause the screen
            // The count is read with no pause or resume after the logout, so the menu must update
            // from the logout alone.
            assertEquals(MainMenuItem.getParentItems().size() - 1, menu.getExpandableListAdapter().getGroupCount());
        }
    }

    @Test
    public void homePageListsTheLatestAdsFromTheServer() {
        try (ActivityController<SpringboardActivity> controller = Robolectric.buildActivity(SpringboardActivity.class).setup()) {
            final ViewGroup ads = (ViewGroup) controller.get().findViewById(R.id.ads);
            // Ads load asynchronously and the wait ends at the first child. The exact count is
            // checked right after, so all rows must be added in one pass.
            ApiServerRule.pumpUntil(() -> ads.getChildCount() > 0);

            // Every title the server holds is collected, so that each shown title can be checked
            // without relying on order.
            Set<String> seeded = new HashSet<>();
            for (DataStore.StoredAd ad : api.server().store().ads()) {
                seeded.add(ad.title);
            }
            // at most 15 ads, then a row to show the rest
            assertEquals(16, ads.getChildCount());
            // Only children 0 to 14 are ad rows; child 15 is the show-more row checked below.
            for (int i = 0; i < 15; i++) {
                TextView title = (TextView) ads.getChildAt(i).findViewById(R.id.title);
                assertTrue(title.getText().toString(), seeded.contains(title.getText().toString()));
            }
            assertEquals(R.id.show_more, ads.getChildAt(15).getId());
        }
    }

    @Test
    public void homePageShowsItsErrorViewWhenTheServerAnswersAnError() {
        // Pointing the app at an unknown path on the same host makes the home page's request get
        // an error answer instead of ads.
        api.pointAppAt(api.server().hostUrl() + "/no-such-api/");
        try (ActivityController<SpringboardActivity> controller = Robolectric.buildActivity(SpringboardActivity.class).setup()) {
            final View errorView = controller.get().findViewById(R.id.error_view);
            // The wait ends when the error view becomes visible, and at that point the ads list
            // must be hidden.
            ApiServerRule.pumpUntil(() -> errorView.getVisibility() == View.VISIBLE);
            assertEquals(View.GONE, controller.get().findViewById(R.id.ads).getVisibility());
        }
    }
}
