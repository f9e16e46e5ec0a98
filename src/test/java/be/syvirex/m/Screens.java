package be.syvirex.m;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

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
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return start(type, intent);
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

    @Override
    protected void after() {
        while (!shown.isEmpty()) {
            shown.pop().pause().stop().destroy();
        }
    }
}
