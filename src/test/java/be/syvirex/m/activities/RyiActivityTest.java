/*
 * Edits one of the logged-in user's ads through the RYI screen and checks what the server store
 * holds afterwards. editFromMyAds walks from the personal page to the first ad with two or more
 * pictures. It keeps that ad in stored and the opened screen in ryi, then waits until the ad's
 * properties have loaded. titleWidget and upload move the screen's pager to the texts step or to
 * the preview step. The tests change the title and a picture, or empty the title, then compare the
 * store's record and the upload controller's state. The editor test checks that a shown bitmap
 * survives pause, resume and garbage collection.
 */
package be.syvirex.m.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import apiserver.DataStore;
import be.syvirex.m.ApiServerRule;
import be.syvirex.m.R;
import be.syvirex.m.TestUi;
import be.syvirex.m.fragments.syi.SyiStaticPropertiesFragment;
import be.syvirex.m.util.syi.AdUploadController;

import com.ebay.fw.modules.imagepicker.EditImageActivity;

import java.util.ArrayList;
import java.util.List;

import nl.brisabex.android.MpApplication;
import nl.brisabex.android.datamodel.MpDataModel;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowPopupMenu;

/** Editing an ad (RYI) from my ads: RyiActivity's upload to the stand-in API (PUT /my/advs/{id} and its pictures). */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "nl-rBE")      // the language and country of the ads, else RYI shows its wrong-locale dialog
public class RyiActivityTest {

    @Rule
    public final ApiServerRule api = new ApiServerRule();

    /**
     * Set by editFromMyAds, which every test calls first.
     */
    private RyiActivity ryi;
    /**
     * The store's own record of the edited ad, so reads after the upload show what the server
     * holds.
     */
    private DataStore.StoredAd stored;

    @Before
    public void logIn() {
        TestUi.logIn(1001, "Jan Peeters", "jan.peeters@example.com");
    }

    @After
    public void closeScreens() {
        TestUi.closeAll();
    }

    @Test
    public void aNewTitleAndADeletedPictureReachTheServer() {
        editFromMyAds();
        // A copy taken before editing, to compare against once the upload is done.
        List<String> pictures = new ArrayList<>(stored.pictures);
        RecyclerView grid = (RecyclerView) ryi.findViewById(R.id.pictures);
        // The grid shows one child per stored picture.
        TestUi.until(() -> grid.getChildCount() == pictures.size());
        grid.getChildAt(0).performClick();
        Intent edit = shadowOf(ryi).getNextStartedActivity();
        EditImageActivity editor = TestUi.start(EditImageActivity.class, edit);
        TestUi.until(() -> !editor.findViewById(R.id.progress_bar).isShown());     // the picture has loaded
        // Deletes the first picture; the editor's result is then handed to RYI by hand, since
        // nothing else delivers it.
        editor.findViewById(R.id.button_delete).performClick();
        shadowOf(ryi).receiveResult(edit, shadowOf(editor).getResultCode(), shadowOf(editor).getResultIntent());

        ((EditText) titleWidget().findViewById(R.id.value)).setText("Nieuwe titel");
        upload();

        assertEquals("Nieuwe titel", stored.title);
        // The server must hold the original pictures without the first one.
        assertEquals(pictures.subList(1, pictures.size()), stored.pictures);
        TestUi.closeAll();      // leaving after the edit arms no "finish your ad" reminder
        // Checks that no alarm is scheduled once the screens have closed after the edit.
        assertNull(shadowOf((android.app.AlarmManager) ryi.getSystemService(android.content.Context.ALARM_SERVICE)).peekNextScheduledAlarm());
    }

    @Test
    public void theEditorStillShowsItsPictureAfterLeavingTheAppForAMoment() {
        editFromMyAds();
        RecyclerView grid = (RecyclerView) ryi.findViewById(R.id.pictures);
        TestUi.until(() -> grid.getChildCount() > 0);
        grid.getChildAt(0).performClick();
        ActivityController<EditImageActivity> editor =
                Robolectric.buildActivity(EditImageActivity.class, shadowOf(ryi).getNextStartedActivity()).setup();
        try {
            TestUi.until(() -> !editor.get().findViewById(R.id.progress_bar).isShown());     // the picture has loaded
            // Three pause and resume cycles, each followed by a collection, give a bitmap the
            // editor no longer references every chance to be recycled.
            for (int i = 0; i < 3; i++) {
                editor.pause().resume();
                System.gc();
                System.runFinalization();
            }
            ImageView picture = (ImageView) editor.get().findViewById(R.id.cropimageview);
            // The bitmap on screen must not have been recycled.
            assertFalse(((BitmapDrawable) picture.getDrawable()).getBitmap().isRecycled());
        } finally {
            editor.pause().stop().destroy();
        }
    }

    @Test
    public void anEmptiedTitleIsRefused() {
        editFromMyAds();
        String title = stored.title;
        ((EditText) titleWidget().findViewById(R.id.value)).setText("");
        upload();

        // An empty title stops the upload before it starts.
        assertEquals(AdUploadController.State.NOT_STARTED, MpApplication.getRyiAdUploadController().getState());
        TextView error = (TextView) titleWidget().findViewById(R.id.extra);       // back on the texts step
        // The error is error_attribute_is_required filled with the lowercased title label.
        assertEquals(ryi.getString(R.string.error_attribute_is_required, ryi.getString(R.string.vip_title).toLowerCase()), error.getText().toString());
        // The stored title is unchanged.
        assertEquals(title, stored.title);
    }

    /** My ads, the overflow of the first ad with two pictures or more, "edit_ad". */
    private void editFromMyAds() {
        PersonalPageActivity page = TestUi.start(PersonalPageActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), PersonalPageActivity.class).putExtra(PersonalPageActivity.EXTRA_PAGE_TO_SHOW, 0));
        // Waits for the items, for the list fragment's view, and for at least one row.
        TestUi.until(() -> MpApplication.getMyAdsController().getItems() != null && list(page) != null && list(page).getChildCount() > 0);
        ListView list = list(page);
        // Walks the visible rows from the top until one maps, by title, to a stored ad with two or
        // more pictures; findFirst takes the first store ad with that title.
        for (int i = 0; stored == null; i++) {
            String title = ((TextView) list.getChildAt(i).findViewById(R.id.title)).getText().toString();
            DataStore.StoredAd ad = api.server().store().ads().stream().filter(a -> a.title.equals(title)).findFirst().get();
            if (ad.pictures.size() >= 2) {
                stored = ad;
                list.getChildAt(i).findViewById(R.id.overflow).performClick();
            }
        }
        // Same approach as pickFromPopup: fire the latest popup's listener for the item titled
        // edit_ad.
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        for (int i = 0; i < popup.getMenu().size(); i++) {
            if (page.getString(R.string.edit_ad).equals(popup.getMenu().getItem(i).getTitle().toString())) {
                shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().getItem(i));
            }
        }
        Intent intent = shadowOf(page).getNextStartedActivity();
        assertEquals(RyiActivity.class.getName(), intent.getComponent().getClassName());
        ryi = TestUi.start(RyiActivity.class, intent);
        // RYI takes the ad as it was once its form has come (RyiActivity.onEvent); edits before that are lost
        TestUi.until(() -> !MpDataModel.getSyiAd().hasNoPropertiesLoaded());
    }

    private static ListView list(PersonalPageActivity page) {
        Fragment fragment = page.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.view_pager + ":0");
        // Null until both the fragment and its view exist, so callers can poll it.
        return fragment == null || fragment.getView() == null ? null : (ListView) fragment.getView().findViewById(R.id.list);
    }

    /** The title on the texts step. */
    private View titleWidget() {
        android.support.v4.view.ViewPager pager = (android.support.v4.view.ViewPager) ryi.findViewById(R.id.view_pager);
        // Page 2 is the texts step; idling the main looper lets the pager attach its fragment
        // before the search below.
        pager.setCurrentItem(2);
        shadowOf(Looper.getMainLooper()).idle();
        for (Fragment fragment : ryi.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof SyiStaticPropertiesFragment && fragment.getView() != null) {
                View widget = fragment.getView().findViewById(R.id.title_widget);
                // The widget is returned only once it is shown.
                TestUi.until(widget::isShown);
                return widget;
            }
        }
        // Reached when no attached SyiStaticPropertiesFragment has a view.
        throw new AssertionError("no texts step");
    }

    /** The preview's "edit_ad", then waits for the upload to end. */
    private void upload() {
        android.support.v4.view.ViewPager pager = (android.support.v4.view.ViewPager) ryi.findViewById(R.id.view_pager);
        // Page 4 is the preview, where the upload menu item is clicked.
        pager.setCurrentItem(4);
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(ryi).clickMenuItem(R.id.upload);
        // Returns once the state leaves IN_PROGRESS; a refused form never leaves NOT_STARTED, so
        // that case returns at once.
        TestUi.until(() -> MpApplication.getRyiAdUploadController().getState() != AdUploadController.State.IN_PROGRESS);
    }
}
