/*
 * Checks the multi-picture picker. The albums list starts the per-album grid, and the grid's picks
 * travel back through the albums screen as a list of content URIs in the order they were tapped.
 * Device.install supplies the pictures both screens read. Loading finishes asynchronously, so
 * every step waits with pumpUntil on the adapter before clicking. The second test pauses and
 * restarts the grid on its own to show that the picks outlive the adapter being rebuilt.
 */
package be.syvirex.m.activities;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.ListView;

import be.syvirex.m.ApiServerRule;
import be.syvirex.m.Device;
import be.syvirex.m.R;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Picking pictures: the device's albums, then pictures of one album, handed back in the order they were picked. */
@RunWith(RobolectricTestRunner.class)
public class GalleryAlbumsActivityTest {

    @Test
    public void picksPicturesOfAnAlbumInTheOrderTapped() {
        Application app = RuntimeEnvironment.getApplication();
        // Must run before the activity is built so that the album query finds the installed
        // pictures.
        Device.install(app);
        // A limit of 24 is well above the two picks, so no tap is refused.
        Intent start = new Intent(app, GalleryAlbumsActivity.class).putExtra("selection_limit", 24);
        GalleryAlbumsActivity albums = Robolectric.buildActivity(GalleryAlbumsActivity.class, start).setup().get();
        ListView albumList = (ListView) albums.findViewById(R.id.albumsList);
        // The installed pictures fall into two albums; clicking before both are loaded could pick
        // the wrong row.
        ApiServerRule.pumpUntil(() -> albumList.getAdapter().getCount() == 2);
        albumList.performItemClick(null, 0, 0);     // "Camera": the newest picture's album

        Intent album = shadowOf(albums).getNextStartedActivity();
        // Nothing runs the grid the albums screen asked for, so it is built here from that intent.
        MultiselectGalleryActivity gallery = Robolectric.buildActivity(MultiselectGalleryActivity.class, album).setup().get();
        GridView grid = (GridView) gallery.findViewById(R.id.galleryGrid);
        // The first album holds half of Device.PICTURES.
        ApiServerRule.pumpUntil(() -> grid.getAdapter().getCount() == Device.PICTURES / 2);
        // Position 1 is tapped before position 0, so the expected list, which puts position 1's
        // picture first, proves that tap order is kept, not grid order.
        grid.performItemClick(grid.getChildAt(1), 1, 0);
        grid.performItemClick(grid.getChildAt(0), 0, 0);
        gallery.findViewById(R.id.right_layout).performClick();     // "Kiezen"

        // The grid's result is delivered to the albums screen by hand, and that screen must pass
        // it on as its own result.
        shadowOf(albums).receiveResult(album, shadowOf(gallery).getResultCode(), shadowOf(gallery).getResultIntent());
        assertEquals(Activity.RESULT_OK, shadowOf(albums).getResultCode());
        assertEquals(Arrays.asList("content://media/external/images/media/2", "content://media/external/images/media/4"),
                shadowOf(albums).getResultIntent().getStringArrayListExtra("selected_urls"));
    }

    @Test
    public void picksSurviveLeavingTheGalleryForAMoment() {
        Application app = RuntimeEnvironment.getApplication();
        Device.install(app);
        Intent album = new Intent(app, MultiselectGalleryActivity.class).putExtra("selection_limit", 24);
        ActivityController<MultiselectGalleryActivity> screen = Robolectric.buildActivity(MultiselectGalleryActivity.class, album).setup();
        GridView grid = (GridView) screen.get().findViewById(R.id.galleryGrid);
        // Started without choosing an album, the grid shows every one of Device.PICTURES.
        ApiServerRule.pumpUntil(() -> grid.getAdapter().getCount() == Device.PICTURES);
        grid.performItemClick(grid.getChildAt(1), 1, 0);
        grid.performItemClick(grid.getChildAt(0), 0, 0);

        ListAdapter picked = grid.getAdapter();
        screen.pause().stop().restart().start().resume();       // the screen turned off and on: the pictures are read again
        // Waits for a new adapter object, not a count, because the count is the same before and
        // after the pictures are read again.
        ApiServerRule.pumpUntil(() -> grid.getAdapter() != picked);
        screen.get().findViewById(R.id.right_layout).performClick();     // "Kiezen"

        // Both picks made before the restart must still be in the result.
        assertEquals(2, shadowOf(screen.get()).getResultIntent().getStringArrayListExtra("selected_urls").size());
    }
}
