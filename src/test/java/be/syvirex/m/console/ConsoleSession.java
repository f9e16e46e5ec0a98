package be.syvirex.m.console;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.os.Looper;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;
import apiserver.ApiServer;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.Deque;
import nl.brisabex.android.MpApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Not a test (surefire's default includes skip this name): {@link AppConsole} runs it through
 * JUnitCore. Launches the manifest's launcher activity, then reads commands from stdin:
 * screen | tap ID-or-text | type ID TEXT | submit ID | scroll ID | drag ID FROM% TO% | menu | option ID | back | wait [MS] | help | quit
 */
@RunWith(RobolectricTestRunner.class)
public class ConsoleSession {
    /** -Dconsole.echo=false for a terminal (exec:exec feeds stdin through a pipe either way). */
    private static final boolean ECHO = !"false".equals(System.getProperty("console.echo"));

    private final PrintStream out = System.out;
    private final Deque<ActivityController<? extends Activity>> stack = new ArrayDeque<>();
    private final java.util.Map<ActivityController<? extends Activity>, Intent> startedForResult = new java.util.HashMap<>();
    private Application app;

    @Test
    public void run() throws Exception {
        app = RuntimeEnvironment.getApplication();
        ApiServer server = ApiServer.start();     // the marketplace API replacement, on a free port
        MpApplication.getSettings().putString("api_endpoint", server.baseUrl());
        // Google's geocoding too; Robolectric has no geocoder of its own, so the app falls back to it
        MpApplication.getSettings().putString("google_api_endpoint", server.hostUrl());
        org.robolectric.shadows.ShadowGeocoder.setIsPresent(false);
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        if (launch == null) {
            throw new IllegalStateException("no MAIN/LAUNCHER activity in the manifest");
        }
        start(launch);
        out.println("Running " + app.getPackageName() + ". Commands: screen, tap ID|TEXT, type ID TEXT, submit ID, scroll ID, drag ID FROM% TO%, menu, option ID, back, wait [MS], help, quit");
        screen();

        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, UTF_8));
        String line;
        while (!stack.isEmpty()) {
            out.print("> ");
            out.flush();
            if ((line = in.readLine()) == null) {
                break;
            }
            line = line.trim();
            if (line.isEmpty()) {
                continue;
            }
            if (ECHO) {
                out.println(line);      // echo, so piped sessions read like a transcript
            }
            String[] parts = line.split("\\s+", 3);
            String cmd = parts[0];
            try {
                switch (cmd) {
                    case "screen": screen(); break;
                    case "tap": tap(line.substring(cmd.length()).trim()); break;
                    case "type": type(arg(parts, 1, line), parts.length > 2 ? parts[2] : ""); break;
                    case "submit": submit(arg(parts, 1, line)); break;
                    case "scroll": scroll(arg(parts, 1, line)); break;
                    case "drag": drag(arg(parts, 1, line), arg(parts, 2, line)); break;
                    case "menu": menu(); break;
                    case "option": option(arg(parts, 1, line)); break;
                    case "back": back(); break;
                    case "wait": waitFor(parts.length > 1 ? Long.parseLong(parts[1]) : 500); break;
                    case "help": out.println("screen | tap ID-or-text | type ID TEXT (or a slider's position) | submit ID (the keyboard's action key) | scroll ID (a list to its end) | drag ID FROM% TO% (a slider's thumb, in % of its width) | menu (open the drawer) | option ID (a toolbar menu item) | back | wait [MS] | quit"); break;
                    case "quit": case "exit": finishAll(); return;
                    default: out.println("unknown command: " + cmd + " (try help)");
                }
            } catch (IllegalArgumentException e) {
                out.println("! " + e.getMessage());
            } catch (RuntimeException e) {          // the app threw: show it, keep the session
                out.println("! app threw " + e);
                e.printStackTrace();
            }
        }
        finishAll();
    }

    private static String arg(String[] parts, int i, String line) {
        if (parts.length <= i) {
            throw new IllegalArgumentException("missing argument: " + line);
        }
        return parts[i];
    }

    // ---- commands -----------------------------------------------------------------------

    private void screen() {
        Activity activity = top();
        out.println("-- " + activity.getClass().getSimpleName() + " \"" + activity.getTitle() + "\"");
        dump(activity.getWindow().getDecorView());
        android.view.Menu options = shadowOf(activity).getOptionsMenu();
        if (options != null) {
            for (int i = 0; i < options.size(); i++) {
                android.view.MenuItem item = options.getItem(i);
                if (item.isVisible()) {
                    out.println("  [option] " + idName(item.getItemId(), activity.getResources()) + ": \"" + item.getTitle() + "\"");
                }
                for (int j = 0; item.isVisible() && item.hasSubMenu() && j < item.getSubMenu().size(); j++) {
                    android.view.MenuItem sub = item.getSubMenu().getItem(j);
                    out.println("    [option] " + idName(sub.getItemId(), activity.getResources()) + ": \"" + sub.getTitle() + "\""
                            + (sub.isChecked() ? " (checked)" : ""));
                }
            }
        }
        for (View window : floatingWindows()) {
            out.println("-- over it:");
            dump(window);
        }
        out.println("--");
    }

    /** The showing dialog and popup, topmost first: they are windows of their own. */
    private java.util.List<View> floatingWindows() {
        java.util.List<View> windows = new java.util.ArrayList<>();
        android.app.Dialog dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            windows.add(dialog.getWindow().getDecorView());
        }
        android.widget.PopupWindow popup = shadowOf(app).getLatestPopupWindow();
        if (popup != null && popup.isShowing()) {
            windows.add(popup.getContentView());
        }
        return windows;
    }

    private void tap(String target) {
        if (target.isEmpty()) {
            throw new IllegalArgumentException("tap needs an id name or a visible text");
        }
        View view = find(target);
        if (view == null) {
            throw new IllegalArgumentException("no visible view with id or text '" + target + "'");
        }
        View clickable = view;          // a row's text: click the nearest clickable ancestor, or its list's item
        while (!clickable.isClickable() && clickable.getParent() instanceof View) {
            if (clickable.getParent() instanceof AdapterView) {
                AdapterView<?> list = (AdapterView<?>) clickable.getParent();
                int position = list.getPositionForView(clickable);
                list.performItemClick(clickable, position, list.getItemIdAtPosition(position));
                settle();
                return;
            }
            clickable = (View) clickable.getParent();
        }
        if (!clickable.isClickable()) {
            clickable = view;
        }
        if (!clickable.performClick()) {
            out.println("(no click handler on " + describe(clickable) + ")");
        }
        settle();
    }

    private void type(String id, String text) {
        View view = find(id);
        if (view instanceof android.widget.SeekBar) {      // a slider takes its position
            ((android.widget.SeekBar) view).setProgress(Integer.parseInt(text.trim()));
            settle();
            return;
        }
        if (!(view instanceof TextView)) {
            throw new IllegalArgumentException("no text field with id '" + id + "'");
        }
        view.requestFocus();
        ((TextView) view).setText(text);
        settle();
    }

    private void submit(String id) {
        View view = find(id);
        if (!(view instanceof TextView)) {
            throw new IllegalArgumentException("no text field with id '" + id + "'");
        }
        ((TextView) view).onEditorAction(((TextView) view).getImeOptions() & android.view.inputmethod.EditorInfo.IME_MASK_ACTION);
        settle();
    }

    /** Flings a list to its last row, as a user's swipe does: the list scrolls, then comes to rest. */
    private void scroll(String id) {
        View view = find(id);
        if (view instanceof android.support.v7.widget.RecyclerView) {
            android.support.v7.widget.RecyclerView list = (android.support.v7.widget.RecyclerView) view;
            list.smoothScrollToPosition(list.getAdapter().getItemCount() - 1);
            for (int frame = 0; frame < 500 && list.getScrollState() != android.support.v7.widget.RecyclerView.SCROLL_STATE_IDLE; frame++) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            }
        } else if (view instanceof android.widget.AbsListView) {
            android.widget.AbsListView list = (android.widget.AbsListView) view;
            list.setSelection(list.getCount() - 1);
        } else {
            throw new IllegalArgumentException("no list with id '" + id + "'");
        }
        settle();
    }

    /** Touches a slider (the view, or the first slider inside it) at FROM% of its width, moves to TO% and lifts. */
    private void drag(String id, String fromTo) {
        View bar = slider(find(id));
        String[] percents = fromTo.trim().split("\\s+");
        if (bar == null || percents.length != 2) {
            throw new IllegalArgumentException("drag needs a slider's id and two positions in %");
        }
        float y = bar.getHeight() / 2f;
        long time = android.os.SystemClock.uptimeMillis();
        int[] actions = {android.view.MotionEvent.ACTION_DOWN, android.view.MotionEvent.ACTION_MOVE, android.view.MotionEvent.ACTION_UP};
        for (int i = 0; i < actions.length; i++) {
            float x = bar.getWidth() * Float.parseFloat(percents[i == 0 ? 0 : 1]) / 100f;
            android.view.MotionEvent event = android.view.MotionEvent.obtain(time, time + i, actions[i], x, y, 0);
            bar.dispatchTouchEvent(event);
            event.recycle();
        }
        settle();
    }

    private static View slider(View view) {
        if (view == null || view.getClass().getSimpleName().endsWith("SeekBar")) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = slider(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private void menu() {
        View drawer = top().findViewById(be.syvirex.m.R.id.drawer_layout);
        if (!(drawer instanceof DrawerLayout)) {
            throw new IllegalArgumentException("this screen has no drawer");
        }
        ((DrawerLayout) drawer).openDrawer(GravityCompat.START, false);
        settle();
        screen();
    }

    private void option(String id) {
        int itemId = top().getResources().getIdentifier(id, "id", app.getPackageName());
        if (itemId == 0 || !shadowOf(top()).clickMenuItem(itemId)) {
            throw new IllegalArgumentException("no toolbar menu item '" + id + "'");
        }
        settle();
    }

    private void back() {
        top().onBackPressed();
        settle();
        if (stack.isEmpty()) {
            out.println("(last activity finished)");
            return;
        }
        screen();
    }

    /** Closes the finished top activity; one started for a result hands its result to the one below. */
    private void finishTop() {
        ActivityController<? extends Activity> done = stack.pop();
        Intent forResult = startedForResult.remove(done);
        done.pause().stop().destroy();
        if (!stack.isEmpty()) {
            if (forResult != null) {
                shadowOf(top()).receiveResult(forResult, shadowOf(done.get()).getResultCode(), shadowOf(done.get()).getResultIntent());
            }
            stack.peek().restart().resume();
        }
    }

    private void waitFor(long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(10);   // real time for background threads (network, executors)
        }
        settle();
    }

    // ---- activity stack -----------------------------------------------------------------

    private Activity top() {
        return stack.peek().get();
    }

    private void start(Intent intent) {
        Class<? extends Activity> type = activityClass(intent);
        if (type == null) {
            out.println("(intent left the app: " + intent + ")");
            return;
        }
        boolean inStack = false;
        for (ActivityController<? extends Activity> shown : stack) {
            inStack |= shown.get().getClass() == type;
        }
        if (inStack && (intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0) {
            // the activities above it close, and it gets the intent
            boolean closed = false;
            for (; top().getClass() != type; closed = true) {
                startedForResult.remove(stack.peek());
                stack.pop().pause().stop().destroy();
            }
            stack.peek().newIntent(intent);
            if (closed) {
                stack.peek().restart().resume();
            }
            settle();
            return;
        }
        if (!stack.isEmpty()) {
            stack.peek().pause();
        }
        org.robolectric.shadows.ShadowActivity.IntentForResult last = shadowOf(app).peekNextStartedActivityForResult();
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).setup();
        if (last != null && last.intent == intent && last.requestCode >= 0) {
            startedForResult.put(controller, intent);
        }
        if (!stack.isEmpty()) {
            stack.peek().stop();
        }
        stack.push(controller);
        settle();
    }

    @SuppressWarnings("unchecked")
    private Class<? extends Activity> activityClass(Intent intent) {
        ComponentName component = intent.getComponent();
        if (component == null) {
            ResolveInfo info = app.getPackageManager().resolveActivity(intent, 0);
            if (info == null || info.activityInfo == null || !app.getPackageName().equals(info.activityInfo.packageName)) {
                return null;
            }
            component = new ComponentName(info.activityInfo.packageName, info.activityInfo.name);
        }
        try {
            return (Class<? extends Activity>) Class.forName(component.getClassName());
        } catch (ClassNotFoundException e) {
            return null;
        }
    }

    /** Runs what is due on the main looper (and a few frames), then follows started activities. */
    private void settle() {
        shadowOf(Looper.getMainLooper()).idle();
        // frames: nothing draws here, so run what drawing would, the views' scroll animations (the drawer's slide)
        for (int frame = 0; frame < 25 && !stack.isEmpty(); frame++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            computeScroll(top().getWindow().getDecorView());
        }
        while (!stack.isEmpty() && top().isFinishing()) {
            finishTop();
            shadowOf(Looper.getMainLooper()).idle();
        }
        Intent next;
        while ((next = shadowOf(app).getNextStartedActivity()) != null) {
            int before = stack.size();
            start(next);
            if (stack.size() > before) {
                screen();
            }
        }
    }

    private static void computeScroll(View view) {
        view.computeScroll();
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                computeScroll(group.getChildAt(i));
            }
        }
    }

    private void finishAll() {
        while (!stack.isEmpty()) {
            stack.pop().pause().stop().destroy();
        }
        shadowOf(Looper.getMainLooper()).idle();
        out.println("bye");
    }

    // ---- views --------------------------------------------------------------------------

    private View find(String idOrText) {
        Activity activity = top();
        for (View window : floatingWindows()) {
            View found = findIn(window, idOrText);
            if (found != null) {
                return found;
            }
        }
        return findIn(activity.getWindow().getDecorView(), idOrText);
    }

    private View findIn(View root, String idOrText) {
        Activity activity = top();
        int id = activity.getResources().getIdentifier(idOrText, "id", app.getPackageName());
        if (id == 0) {
            id = activity.getResources().getIdentifier(idOrText, "id", "android");
        }
        if (id != 0) {
            View view = root.findViewById(id);
            if (view != null && view.isShown()) {
                return view;
            }
        }
        return findByText(root, idOrText);
    }

    private static View findByText(View view, String text) {
        if (!view.isShown()) {
            return null;
        }
        if (view instanceof TextView && text.equalsIgnoreCase(((TextView) view).getText().toString())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = findByText(group.getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private void dump(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            TextView tv = (TextView) view;
            String text = tv.getText().toString();
            String hint = tv.getHint() == null ? "" : tv.getHint().toString();
            if (!text.isEmpty() || !hint.isEmpty() || view.getId() != View.NO_ID) {
                out.println("  " + kind(view) + " " + idName(view) + ": \"" + text + "\""
                        + (text.isEmpty() && !hint.isEmpty() ? " (hint \"" + hint + "\")" : "")
                        + (view instanceof CompoundButton && ((CompoundButton) view).isChecked() ? " (checked)" : ""));
            }
        } else if (view.isClickable() && view.getId() != View.NO_ID) {
            out.println("  " + kind(view) + " " + idName(view));
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                dump(group.getChildAt(i));
            }
        }
    }

    private static String kind(View view) {
        if (view instanceof EditText) return "[edit]  ";
        if (view instanceof CompoundButton) return "[check] ";
        if (view instanceof Button) return "[button]";
        if (view instanceof TextView) return "[text]  ";
        return "[" + view.getClass().getSimpleName() + "]";
    }

    private static String idName(View view) {
        return idName(view.getId(), view.getResources());
    }

    private static String idName(int id, Resources resources) {
        if (id == View.NO_ID) {
            return "-";
        }
        try {
            return resources.getResourceEntryName(id);
        } catch (Resources.NotFoundException e) {
            return "#" + Integer.toHexString(id);
        }
    }

    private static String describe(View view) {
        return view.getClass().getSimpleName() + " " + idName(view);
    }
}
