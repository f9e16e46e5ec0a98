package be.syvirex.m.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.widget.ExpandableListView;

import be.syvirex.m.R;
import be.syvirex.m.fragments.mainmenu.MainMenuItem;

import nl.brisabex.android.MpApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class SpringboardActivityTest {

    @Test
    public void appStartsOnTheHomePageWithItsDrawer() {
        assertTrue(RuntimeEnvironment.getApplication() instanceof MpApplication);
        try (ActivityController<SpringboardActivity> controller = Robolectric.buildActivity(SpringboardActivity.class).setup()) {
            SpringboardActivity activity = controller.get();
            assertNotNull(activity.findViewById(R.id.search_widget_root));
            // the drawer holds the main menu; logged out, it has no logout item
            ExpandableListView menu = (ExpandableListView) activity.findViewById(R.id.main_menu);
            assertEquals(MainMenuItem.getParentItems().size() - 1, menu.getExpandableListAdapter().getGroupCount());
            assertEquals(MainMenuItem.HOME, menu.getExpandableListAdapter().getGroup(0));
        }
    }
}
