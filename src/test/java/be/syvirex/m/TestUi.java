package be.syvirex.m;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import be.syvirex.m.activities.PaymentActivity;
import be.syvirex.m.model.User;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.function.BooleanSupplier;

import nl.brisabex.android.MpApplication;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** What the personal-area tests do as a user or as a logged-in app: frames of the main looper, finding views by text. */
public final class TestUi {

    private static final Deque<ActivityController<? extends Activity>> started = new ArrayDeque<>();

    private TestUi() {
    }

    /** Creates, starts and shows the activity; {@link #closeAll()} ends it. */
    public static <T extends Activity> T start(Class<T> type, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        started.push(controller);
        return controller.get();
    }

    /**
     * The payment page that the asking screen started: its web view loads the page, whose redirect goes
     * through the page's client first, and the page's result reaches the asking screen. Returns the
     * page's HTTP status. (PaymentActivity is on no event bus, so it is left as it is.)
     */
    public static int payOnPaymentPage(Activity asking, Intent payment) throws IOException {
        PaymentActivity page = Robolectric.buildActivity(PaymentActivity.class, payment).setup().get();
        android.webkit.WebView web = (android.webkit.WebView) page.findViewById(R.id.webview);
        HttpURLConnection connection = (HttpURLConnection) new URL(shadowOf(web).getLastLoadedUrl()).openConnection();
        connection.setInstanceFollowRedirects(false);
        int status = connection.getResponseCode();
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, connection.getHeaderField("Location"));
        shadowOf(asking).receiveResult(payment, shadowOf(page).getResultCode(), shadowOf(page).getResultIntent());
        return status;
    }

    /**
     * Finishes and destroys what {@link #start} started, newest first: the event bus is one for the
     * whole test run, and a screen left on it would answer the next test's events.
     */
    public static void closeAll() {
        while (!started.isEmpty()) {
            ActivityController<? extends Activity> controller = started.pop();
            controller.get().finish();
            controller.close();
        }
    }

    /** Logged in as LoginController leaves it after a login, with the token the server hands out. */
    public static void logIn(int uid, String name, String email) {
        User user = new User(name, uid, null);
        user.setEmail(email);
        MpApplication.getInstance().setLoggedInUser(user);
        MpApplication.getSettings().putString("token", "token-" + uid);
    }

    /** Runs frames of the main looper (delayed posts, layout) while the network threads work, until the condition holds (10 s at most). */
    public static void until(BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("timed out waiting on the app");
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** The dialog shown last, once the main looper has shown it. */
    public static View dialog() {
        shadowOf(Looper.getMainLooper()).idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog.getWindow().getDecorView();
    }

    /** Clicks a button (android.R.id.button1 is the positive one) of the dialog shown last. */
    public static void clickDialogButton(int buttonId) {
        dialog().findViewById(buttonId).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
