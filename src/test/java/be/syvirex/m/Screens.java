package be.syvirex.m;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayDeque;
import java.util.Deque;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** The app's screens as a user goes through them: each activity the app starts is shown on top, and all are closed after the test. */
public class Screens extends ExternalResource {

    private final Deque<ActivityController<? extends Activity>> shown = new ArrayDeque<>();
    private final Deque<Intent> intents = new ArrayDeque<>();

    public <T extends Activity> T start(Class<T> type) {
        return start(type, new Intent(RuntimeEnvironment.getApplication(), type));
    }

    public <T extends Activity> T start(Class<T> type, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        shown.push(controller);
        intents.push(intent);
        shadowOf(Looper.getMainLooper()).idle();
        return controller.get();
    }

    /** Shows the activity the app started last, which must be of the given type. */
    public <T extends Activity> T next(Class<T> type) {
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertNotNull("the app started no activity", intent);
        if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0 && reuse(intent)) {
            return next(type);
        }
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return start(type, intent);
    }

    /** CLEAR_TOP: the shown activity of the intent's class gets it, after the ones above it close. */
    private boolean reuse(Intent intent) {
        boolean shownBelow = false;
        for (ActivityController<? extends Activity> controller : shown) {
            shownBelow |= controller.get().getClass().getName().equals(intent.getComponent().getClassName());
        }
        while (shownBelow && !shown.peek().get().getClass().getName().equals(intent.getComponent().getClassName())) {
            intents.pop();
            shown.pop().pause().stop().destroy();
        }
        if (shownBelow) {
            shown.peek().newIntent(intent);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return shownBelow;
    }

    /** Closes the top activity, which finished itself, and hands its result to the one below. */
    public void returnResult() {
        ActivityController<? extends Activity> done = shown.pop();
        Activity finished = done.get();
        assertEquals(true, finished.isFinishing());
        shadowOf(shown.peek().get()).receiveResult(intents.pop(), shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
        done.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps the shown view with this text as a user does: its nearest clickable parent, or its row when it sits in a list. */
    public static void tap(View root, String text) {
        View view = find(root, text);
        assertNotNull("no view shows " + text, view);
        while (!view.isClickable() && view.getParent() instanceof View) {
            if (view.getParent() instanceof AdapterView) {
                AdapterView<?> list = (AdapterView<?>) view.getParent();
                int position = list.getPositionForView(view);
                list.performItemClick(view, position, list.getItemIdAtPosition(position));
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
            view = (View) view.getParent();
        }
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the frames of a slide, e.g. a drawer opening: nothing draws here, so the views' scrolling is stepped by hand. */
    public static void slide(Activity activity) {
        for (int frame = 0; frame < 25; frame++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            computeScroll(activity.getWindow().getDecorView());
        }
    }

    private static void computeScroll(View view) {
        view.computeScroll();
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            computeScroll(((ViewGroup) view).getChildAt(i));
        }
    }

    public static View find(View view, String text) {
        if (!view.isShown()) {
            return null;
        }
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    @Override
    protected void after() {
        while (!shown.isEmpty()) {
            shown.pop().pause().stop().destroy();
        }
    }
}
