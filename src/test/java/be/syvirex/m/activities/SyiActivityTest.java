/*
 * Robolectric tests that place ads through SyiActivity's steps (category, pictures, static
 * properties, options and preview) and check what the server in ApiServerRule stores or answers.
 * Before each test a seller is logged in by setting the application's user and token. Each test
 * then calls start() and drives the screen with the helpers at the bottom, which pump the main
 * looper and started services until the asynchronous work they wait for is done. The fields
 * controller and activity hold the SyiActivity started last, and each call to start() replaces
 * them. Results are read from the upload controller's state, the latest dialog's message and the
 * server's DataStore.
 */
package be.syvirex.m.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import apiserver.DataStore;

import be.syvirex.m.AlarmReceiver;
import be.syvirex.m.ApiServerRule;
import be.syvirex.m.Device;
import be.syvirex.m.R;
import be.syvirex.m.TestUi;
import be.syvirex.m.fragments.syi.SyiDynamicPropertiesFragment;
import be.syvirex.m.fragments.syi.SyiSelectArcFragment;
import be.syvirex.m.fragments.syi.SyiStaticPropertiesFragment;
import be.syvirex.m.model.SyiAd;
import be.syvirex.m.model.User;
import be.syvirex.m.util.syi.AdUploadController;

import com.ebay.fw.modules.imagepicker.EditImageActivity;
import com.makeramen.dragsortadapter.DragSortAdapter;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;

import nl.brisabex.android.MpApplication;
import nl.brisabex.android.capi.ArcNode;
import nl.brisabex.android.datamodel.MpDataModel;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;

/** Placing an ad: SyiActivity's steps, its pictures and its upload to the stand-in API (SyiHandler). */
@RunWith(RobolectricTestRunner.class)
public class SyiActivityTest {

    @Rule
    public final ApiServerRule api = new ApiServerRule();

    /**
     * The Robolectric application, used here for system services, permissions and Device's
     * pictures and camera.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private ActivityController<SyiActivity> controller;
    private SyiActivity activity;

    @Before
    public void logInOnADeviceWithPictures() {
        // Device.install prepares the pictures and the camera before any picture step, and the
        // storage permission is granted up front so those steps find it already given.
        Device.install(app);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        logIn(1001);
    }

    /** As LoginController does after a login; the stand-in API takes token-&lt;uid&gt;. */
    private static void logIn(int uid) {
        // The user object and the stored token are both replaced, so a test can switch sellers
        // after the login that runs before it, as the postcode test does with 1009.
        MpApplication.getInstance().setLoggedInUser(new User("Seller " + uid, uid));
        MpApplication.getSettings().putString("token", "token-" + uid);
    }

    @Test
    public void placesAnAdWithTwoPicturesThatTheServerStoresInOrder() throws IOException {
        start();
        EditText title = (EditText) page(SyiSelectArcFragment.class).findViewById(R.id.title);
        title.setText("Stadsfiets Gazelle");
        // Asking for suggestions from the typed title fills the category list that chooseCategory
        // then taps through.
        page(SyiSelectArcFragment.class).findViewById(R.id.get_arc_suggestions).performClick();
        chooseCategory("Fietsen en Brommers", "Fietsen | Heren", "Stadsfietsen");
        // The gallery picture is added before the camera picture, and the assertions below depend
        // on that order.
        addGalleryPictures(1);
        takePicture();
        next();
        fillStaticProperties("Degelijke herenfiets, 7 versnellingen.", "150");
        next();
        chooseOption("Gebruikt");
        next();
        upload();

        assertEquals(AdUploadController.State.DONE, MpApplication.getSyiAdUploadController().getState());
        assertEquals("Je zoekertje staat op Syvirex.", dialogMessage());
        List<DataStore.StoredAd> ads = api.server().store().ads();
        DataStore.StoredAd ad = ads.get(ads.size() - 1);
        assertEquals("Stadsfiets Gazelle", ad.title);
        assertEquals(Arrays.asList("fietsen-en-brommers", "fietsen-heren", "fietsen-heren-stadsfietsen"), ad.arc);
        // The price typed as 150 euros is stored in cents: 150 × 100 = 15000.
        assertEquals(15000, ad.priceCents);
        assertEquals(Arrays.asList("gebruikt"), ad.attributes.get("conditie"));
        assertEquals(1001, ad.uid);
        // the gallery's red picture, then the camera's magenta one
        assertEquals(2, ad.pictures.size());
        // colour() rounds each channel to 0 or 0xff, so these values only check which channels
        // dominate the centre pixel of each stored picture.
        assertEquals(0xff0000, colour(ad.pictures.get(0)));
        assertEquals(0xff00ff, colour(ad.pictures.get(1)));
        // search finds it
        String found = new String(new URL(api.server().baseUrl() + "nl_be/arc?query=gazelle").openStream().readAllBytes(), "UTF-8");
        assertTrue(found, found.contains("\"count\":1") && found.contains("\"adv_id\":{\"value\":\"" + ad.id + "\""));
    }

    @Test
    public void anEmptyRequiredFieldIsRefusedWithItsMessage() {
        start();
        chooseCategory("Fietsen en Brommers", "Fietsen | Heren", "Stadsfietsen");
        next();
        // The description is left empty while the price is valid, so the description is the only
        // field in error.
        fillStaticProperties("", "150");
        // leaving the step marks its fields as seen, coming back shows what is wrong
        pager().setCurrentItem(3);
        pager().setCurrentItem(2);

        View description = page(SyiStaticPropertiesFragment.class).findViewById(R.id.description_widget);
        // The error text is shown in the widget's extra view, and Next stays disabled while the
        // field is empty.
        assertEquals("Vul omschrijving in", ((TextView) description.findViewById(R.id.extra)).getText().toString());
        assertFalse(nextEnabled());
    }

    @Test
    public void leavingAHalfFilledAdKeepsADraftAndSetsAReminder() {
        start();
        chooseCategory("Fietsen en Brommers", "Fietsen | Heren", "Stadsfietsen");
        next();
        fillStaticProperties("Degelijke herenfiets", "");
        // Finishing and destroying the activity with the ad half filled should keep a draft and
        // schedule the reminder alarm checked below.
        activity.finish();
        controller.pause().stop().destroy();

        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm();
        assertNotNull(alarm);
        // The intent saved in the alarm's PendingIntent is handed to AlarmReceiver directly, and
        // that must post exactly one notification.
        new AlarmReceiver().onReceive(app, shadowOf(alarm.operation).getSavedIntent());
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(1, shadowOf(notifications).getAllNotifications().size());
        assertEquals("Je zoekertje op Syvirex is nog niet geplaatst",
                shadowOf(shadowOf(notifications).getAllNotifications().get(0)).getContentTitle().toString());

        start();        // the draft comes back on the step after the pictures
        // A second start() builds a new activity, which must open on the static properties step
        // with the saved description.
        assertEquals(SyiActivity.STATIC_PROPERTIES_STEP_INDEX, pager().getCurrentItem());
        View description = page(SyiStaticPropertiesFragment.class).findViewById(R.id.description_widget);
        assertEquals("Degelijke herenfiets", ((TextView) description.findViewById(R.id.value)).getText().toString());
    }

    @Test
    public void aPriceAboveTheCategorysMaximumIsListedAsInvalid() {
        // 2000000 euros is above the 1000000 euros named in the expected message, so the upload
        // ends in ERROR with that field listed.
        placeAdFor(2000000);
        assertEquals(AdUploadController.State.ERROR, MpApplication.getSyiAdUploadController().getState());
        assertEquals("Deze velden zijn ongeldig:\n\u2022 Prijs (te hoog, hoogstens 1000000 euro)", dialogMessage());
    }

    @Test
    public void aUserWithoutPostcodeAddsOneAndTheAdIsPlaced() {
        // This switches to seller 1009, who has no postcode on the server, after the login of 1001
        // that runs before each test.
        logIn(1009);
        placeAdFor(150);
        assertEquals("Voeg een postcode toe om je zoekertje te plaatsen.", dialogMessage());

        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The positive button starts SelectPostcodeActivity. Its intent is used to build that
        // activity so that its result can be fed back.
        Intent select = shadowOf(activity).getNextStartedActivity();
        SelectPostcodeActivity postcodes = Robolectric.buildActivity(SelectPostcodeActivity.class, select).setup().get();
        ((EditText) postcodes.findViewById(R.id.search_query)).setText("gen");
        ListView list = (ListView) postcodes.findViewById(R.id.postcodes);
        // Typing "gen" makes the list load matches asynchronously. The first row is picked, and
        // the server must then store postcode 9000 for the user.
        ApiServerRule.pumpUntil(() -> list.getAdapter().getCount() > 1);
        list.performItemClick(null, 0, 0);
        // receiveResult delivers the postcode screen's result back to the ad screen. The next
        // positive click confirms it and the upload runs again.
        shadowOf(activity).receiveResult(select, shadowOf(postcodes).getResultCode(), shadowOf(postcodes).getResultIntent());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        pumpUntilUploaded();

        assertEquals(AdUploadController.State.DONE, MpApplication.getSyiAdUploadController().getState());
        assertEquals("9000", api.server().store().user(1009).postcode);
    }

    @Test
    public void aCarNeedsAnInsertionFee() throws IOException {
        start();
        ((EditText) page(SyiSelectArcFragment.class).findViewById(R.id.title)).setText("BMW 318d");
        chooseCategory("Auto's", "BMW", "BMW 3-serie");
        next();
        fillStaticProperties("Goed onderhouden.", "9500");
        next();
        // The car step's fields are found by their tags. setSelection(5) picks the sixth year in
        // the spinner, whatever year that is.
        View car = page(SyiDynamicPropertiesFragment.class);
        ((Spinner) car.findViewWithTag("auto_bj").findViewById(R.id.spinner_year)).setSelection(5);
        ((EditText) car.findViewWithTag("km_stand").findViewById(R.id.value)).setText("85000");
        chooseOption("Gebruikt");
        car.findViewWithTag("auto_brandstof").findViewById(R.id.selected_options_block).performClick();
        pickInDialog("Diesel");
        next();
        upload();

        // For this car category the upload ends in DONE_PAYMENT_REQUIRED, and the insertion fee
        // the server returns has amount 495.
        assertEquals(AdUploadController.State.DONE_PAYMENT_REQUIRED, MpApplication.getSyiAdUploadController().getState());
        assertEquals(495, MpApplication.getSyiAdUploadController().getInsertionFeeInfo().amount);

        // "Nu betalen": the payment stand-in's page redirects to the end of the flow, unpaid
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // TestUi.payOnPaymentPage opens the payment page for the intent started for a result and
        // returns its HTTP status.
        assertEquals(302, TestUi.payOnPaymentPage(activity, shadowOf(activity).getNextStartedActivityForResult().intent));
        // Idling delivers the payment outcome, which moves the upload controller to ERROR.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(AdUploadController.State.ERROR, MpApplication.getSyiAdUploadController().getState());
        assertEquals("De betaling is mislukt.", dialogMessage());
        // unpaid, the ad stays out of search
        String found = new String(new URL(api.server().baseUrl() + "nl_be/arc?query=318d").openStream().readAllBytes(), "UTF-8");
        // The search must report no hits at all for the unpaid ad.
        assertTrue(found, found.contains("\"count\":0"));
    }

    @Test
    public void editingAPictureReplacesItWithTheSavedOne() {
        start();
        chooseCategory("Fietsen en Brommers", "Fietsen | Heren", "Stadsfietsen");
        addGalleryPictures(2);
        RecyclerView pictures = (RecyclerView) activity.findViewById(R.id.pictures);
        // Tapping the first thumbnail starts the image editor. Its intent is then used to build
        // EditImageActivity.
        pictures.getChildAt(0).performClick();
        Intent edit = shadowOf(activity).getNextStartedActivity();
        EditImageActivity editor = Robolectric.buildActivity(EditImageActivity.class, edit).setup().get();
        // The editor loads the picture in the background, so rotating waits until its progress bar
        // is no longer visible.
        ApiServerRule.pumpUntil(() -> editor.findViewById(R.id.progress_bar).getVisibility() != View.VISIBLE);
        editor.findViewById(R.id.button_rotate_right).performClick();
        shadowOf(editor).clickMenuItem(R.id.ebay_fw_mod_imagepicker_ab_done);
        // Saving runs asynchronously and the editor finishes only after it is done, so its result
        // is read after isFinishing turns true.
        ApiServerRule.pumpUntil(editor::isFinishing);
        shadowOf(activity).receiveResult(edit, shadowOf(editor).getResultCode(), shadowOf(editor).getResultIntent());

        String uri = MpDataModel.getSyiAd().getImages().get(0).uri;
        // The edited picture replaces the first image under a new name of the form IMG_<8
        // digits>_<6 digits>.jpg, and that file must exist.
        assertTrue(uri, uri.matches(".*/IMG_\\d{8}_\\d{6}\\.jpg"));
        assertTrue(new File(Uri.parse(uri).getPath()).isFile());
    }

    @Test
    public void draggingAPictureMovesItAndShiftsTheOthers() {
        start();
        chooseCategory("Fietsen en Brommers", "Fietsen | Heren", "Stadsfietsen");
        addGalleryPictures(1, 2, 3);
        List<SyiAd.SyiImage> before = new ArrayList<>(MpDataModel.getSyiAd().getImages());
        RecyclerView pictures = (RecyclerView) activity.findViewById(R.id.pictures);
        ((DragSortAdapter<?>) pictures.getAdapter()).move(0, 2);
        assertEquals(Arrays.asList(before.get(1), before.get(2), before.get(0)), MpDataModel.getSyiAd().getImages());
    }

    @Test
    public void aCategoryWithoutPriceCanGoOnOnceTitleAndDescriptionAreFilled() {
        start();
        ((EditText) page(SyiSelectArcFragment.class).findViewById(R.id.title)).setText("Kuifje albums");
        chooseCategory("Boeken", "Strips", "Albums");
        next();
        // A null price skips the price field. Next must still be enabled with only the title and
        // description filled.
        fillStaticProperties("Twaalf albums.", null);
        assertTrue(nextEnabled());
    }

    @Test
    public void theMinimumBidStaysOffForAPriceTypeWithoutBids() {
        start();
        chooseCategory("Fietsen en Brommers", "Fietsen | Heren", "Stadsfietsen");
        next();
        // The "gratis" price type takes no bids, so the minimum bid field must end up disabled.
        page(SyiStaticPropertiesFragment.class).findViewWithTag("price_type_gratis").performClick();
        pager().setCurrentItem(4);      // the step's page is dropped and built again on return
        pager().setCurrentItem(2);
        View minimumBid = page(SyiStaticPropertiesFragment.class).findViewById(R.id.minimum_bid_widget);
        // The page was built again after the pager moved away and back, so the disabled state must
        // come from the ad's data and not from the old view.
        assertFalse(minimumBid.findViewById(R.id.price_value).isEnabled());
    }

    // ---- steps as a user takes them ----------------------------------------------------

    private void start() {
        // withSource builds the start intent with the home page's floating button as its source,
        // and setup() runs create through resume.
        controller = Robolectric.buildActivity(SyiActivity.class, SyiActivity.withSource(app, SyiActivity.SOURCE_FAB_ON_HOMEPAGE)).setup();
        activity = controller.get();
    }

    private ViewPager pager() {
        return (ViewPager) activity.findViewById(R.id.view_pager);
    }

    /** The view of the step shown by the fragment of that class. */
    private View page(Class<? extends Fragment> type) {
        // Idling first lets pending fragment transactions and page changes finish, so the view of
        // the current step exists.
        shadowOf(Looper.getMainLooper()).idle();
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            // Fragments of the class whose view is not created are skipped, and if none has a view
            // the helper fails.
            if (type.isInstance(fragment) && fragment.getView() != null) {
                return fragment.getView();
            }
        }
        throw new AssertionError("no page " + type.getSimpleName());
    }

    /** Taps each level in the list of suggested or all categories; the last one leads to the pictures. */
    private void chooseCategory(String... titles) {
        for (String title : titles) {
            ListView list = (ListView) page(SyiSelectArcFragment.class).findViewById(R.id.list);
            // Each level's list fills asynchronously, so the wait is for the title to appear. Its
            // position is then looked up again before the tap.
            ApiServerRule.pumpUntil(() -> position(list, title) >= 0);
            list.performItemClick(null, position(list, title), 0);
        }
        // Tapping the last level moves the pager to the pictures step, and the helper returns only
        // once it is there.
        ApiServerRule.pumpUntil(() -> pager().getCurrentItem() == SyiActivity.PICTURES_STEP_INDEX);
    }

    private static int position(ListView list, String title) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            // Only ArcNode rows are compared, so other row types are skipped. The -1 result keeps
            // the caller's wait pumping.
            if (item instanceof ArcNode && title.equals(((ArcNode) item).title)) {
                return i;
            }
        }
        return -1;
    }

    /** "+", "from the gallery": the gallery (GalleryAlbumsActivityTest) hands back the device's pictures with these ids. */
    private void addGalleryPictures(int... ids) {
        // The count is taken before picking, so the wait ends when exactly ids.length pictures
        // have been added. For example, with one image already there and ids 1 and 2, it waits for
        // 3.
        int count = MpDataModel.getSyiAd().getImages().size();
        activity.findViewById(R.id.select_picture).performClick();
        Intent gallery = shadowOf(activity).getNextStartedActivity();
        ArrayList<String> uris = new ArrayList<>();
        for (int id : ids) {
            // Each id becomes a content URI under the external images collection, such as
            // EXTERNAL_CONTENT_URI/2.
            uris.add(Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, String.valueOf(id)).toString());
        }
        // The gallery's answer is delivered directly as an OK result with the URIs under
        // "selected_urls".
        shadowOf(activity).receiveResult(gallery, Activity.RESULT_OK, new Intent().putStringArrayListExtra("selected_urls", uris));
        pumpUntilPictures(count + ids.length);
    }

    /** "+", "camera": the device's camera takes a picture. */
    private void takePicture() {
        int count = MpDataModel.getSyiAd().getImages().size();
        activity.findViewById(R.id.take_picture).performClick();
        Intent camera = shadowOf(activity).getNextStartedActivity();
        // The camera step must start the platform's image capture action.
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        // Device.takePicture answers the capture intent, and the result then comes back as OK with
        // no data intent.
        Device.takePicture(camera);
        shadowOf(activity).receiveResult(camera, Activity.RESULT_OK, null);
        pumpUntilPictures(count + 1);
    }

    private void pumpUntilPictures(int count) {
        ApiServerRule.pumpUntil(() -> {
            // Started services are run on every pass of the wait, since Robolectric only records
            // them as started. Pictures are counted after that run.
            Device.runStartedServices(app);
            return MpDataModel.getSyiAd().getImages().size() == count;
        });
    }

    /** Types the description and the price (null: the category has none). */
    private void fillStaticProperties(String description, String price) {
        View page = page(SyiStaticPropertiesFragment.class);
        ((EditText) page.findViewById(R.id.description_widget).findViewById(R.id.value)).setText(description);
        // A null price leaves the price field untouched, for categories that have none.
        if (price != null) {
            ((EditText) page.findViewById(R.id.price_widget).findViewById(R.id.price_value)).setText(price);
        }
    }

    /** The first options field (Conditie) and one of its options. */
    private void chooseOption(String option) {
        page(SyiDynamicPropertiesFragment.class).findViewById(R.id.selected_options_block).performClick();
        pickInDialog(option);
    }

    private static void pickInDialog(String option) {
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView options = dialog.getListView();
        for (int i = 0; i < options.getAdapter().getCount(); i++) {
            // Every option whose text equals the wanted one is clicked, and the positive button
            // then confirms the choice.
            if (option.equals(options.getAdapter().getItem(i).toString())) {
                options.performItemClick(null, i, i);
            }
        }
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    private void next() {
        // A disabled Next fails the test with this message instead of being clicked without
        // effect.
        assertTrue("Next is disabled", nextEnabled());
        shadowOf(activity).clickMenuItem(R.id.next_step);
        // Idling applies the page change before the next helper looks up its page.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private boolean nextEnabled() {
        // Idling first lets the menu take up the latest validation before its enabled state is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(activity).getOptionsMenu().findItem(R.id.next_step).isEnabled();
    }

    /** The preview's "place ad", then waits for the upload to end. */
    private void upload() {
        shadowOf(activity).clickMenuItem(R.id.upload);
        pumpUntilUploaded();
    }

    private void pumpUntilUploaded() {
        ApiServerRule.pumpUntil(() -> {
            Device.runStartedServices(app);
            // Any state other than IN_PROGRESS ends the wait, so success, payment and error
            // outcomes all return here.
            return MpApplication.getSyiAdUploadController().getState() != AdUploadController.State.IN_PROGRESS;
        });
    }

    /** A bike in fietsen-heren-stadsfietsen with that price, up to its upload. */
    private void placeAdFor(int euros) {
        // This path adds no pictures and goes straight on from the pictures step.
        start();
        ((EditText) page(SyiSelectArcFragment.class).findViewById(R.id.title)).setText("Stadsfiets Gazelle");
        chooseCategory("Fietsen en Brommers", "Fietsen | Heren", "Stadsfietsen");
        next();
        fillStaticProperties("Degelijke herenfiets.", String.valueOf(euros));
        next();
        chooseOption("Gebruikt");
        next();
        upload();
    }

    private static String dialogMessage() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The message is read from the message_view of the dialog shown last.
        return ((TextView) dialog.findViewById(R.id.message_view)).getText().toString();
    }

    /** The middle colour of an uploaded picture, rounded to full channels. */
    private int colour(String picture) throws IOException {
        // The stored bytes of the uploaded picture are decoded with ImageIO.
        BufferedImage image = ImageIO.read(new ByteArrayInputStream(api.server().store().uploadedPicture(picture)));
        // Only the centre pixel is sampled.
        int rgb = image.getRGB(image.getWidth() / 2, image.getHeight() / 2);
        int rounded = 0;
        // Blue (shift 0), green (8) and red (16) each become 0xff when above 0x80 and 0 otherwise,
        // and alpha is dropped. For example, 0xF01A90 gives 0xff00ff.
        for (int shift = 0; shift <= 16; shift += 8) {
            rounded |= (((rgb >> shift) & 0xff) > 0x80 ? 0xff : 0) << shift;
        }
        return rounded;
    }
}
