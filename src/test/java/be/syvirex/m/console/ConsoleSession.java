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
 * screen | tap ID-or-text | type ID TEXT | menu | option ID | back | wait [MS] | help | quit
 */
@RunWith(RobolectricTestRunner.class)
public class ConsoleSession {
    /** -Dconsole.echo=false for a terminal (exec:exec feeds stdin through a pipe either way). */
    private static final boolean ECHO = !"false".equals(System.getProperty("console.echo"));

    private final PrintStream out = System.out;
    private final Deque<ActivityController<? extends Activity>> stack = new ArrayDeque<>();
    /** The intent each activity of the stack was started with, to hand its result back. */
    private final java.util.Map<Activity, Intent> startedWith = new java.util.HashMap<>();
    private Application app;

    @Test
    public void run() throws Exception {
        app = RuntimeEnvironment.getApplication();
        ApiServer server = ApiServer.start();     // the marketplace API replacement, on a free port
        MpApplication.getSettings().putString("api_endpoint", server.baseUrl());
        be.syvirex.m.Device.install(app);      // the device's camera and photos
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        if (launch == null) {
            throw new IllegalStateException("no MAIN/LAUNCHER activity in the manifest");
        }
        start(launch);
        out.println("Running " + app.getPackageName() + ". Commands: screen, tap ID|TEXT, drag ID N M, type ID TEXT, menu, option ID, back, wait [MS], help, quit");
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
                    case "drag": drag(line.substring(cmd.length()).trim()); break;
                    case "menu": menu(); break;
                    case "option": option(arg(parts, 1, line)); break;
                    case "back": back(); break;
                    case "wait": waitFor(parts.length > 1 ? Long.parseLong(parts[1]) : 500); break;
                    case "help": out.println("screen | tap ID-or-text | tap ID:N (the N-th with that id) | drag ID N M | type ID TEXT | menu (open the drawer) | option ID (a toolbar menu item) | back | wait [MS] | quit"); break;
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
                    out.println("  [option] " + idName(item.getItemId(), activity.getResources()) + ": \"" + item.getTitle() + "\""
                            + (item.isEnabled() ? "" : " (disabled)"));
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
        if (!clickable.performClick() && !(clickable instanceof CompoundButton)) {     // a compound button toggles anyway
            out.println("(no click handler on " + describe(clickable) + ")");
        }
        settle();
    }

    /** "drag ID N M": long-presses the N-th view with that id and drops it on the M-th, as a finger does. */
    private void drag(String args) {
        String[] a = args.split("\\s+");
        if (a.length != 3) {
            throw new IllegalArgumentException("drag needs an id name and two numbers");
        }
        View from = find(a[0] + ":" + a[1]);
        View to = find(a[0] + ":" + a[2]);
        if (from == null || to == null) {
            throw new IllegalArgumentException("no " + a[0] + " " + a[1] + " and " + a[2]);
        }
        while (!from.isLongClickable() && from.getParent() instanceof View) {
            from = (View) from.getParent();
        }
        if (!from.performLongClick()) {
            throw new IllegalArgumentException("nothing to drag at " + a[0] + " " + a[1]);
        }
        Object localState = org.robolectric.util.ReflectionHelpers.getField(from.getViewRootImpl(), "mLocalDragState");
        int[] at = new int[2];
        to.getLocationInWindow(at);
        View root = top().getWindow().getDecorView();
        for (int action : new int[] {android.view.DragEvent.ACTION_DRAG_STARTED, android.view.DragEvent.ACTION_DROP, android.view.DragEvent.ACTION_DRAG_ENDED}) {
            root.dispatchDragEvent(org.robolectric.shadows.DragEventBuilder.newBuilder().setAction(action).setLocalState(localState)
                    .setX(at[0] + to.getWidth() / 2f).setY(at[1] + to.getHeight() / 2f).setResult(true).build());
        }
        settle();
    }

    private void type(String id, String text) {
        View view = find(id);
        if (!(view instanceof TextView)) {
            throw new IllegalArgumentException("no text field with id '" + id + "'");
        }
        view.requestFocus();
        ((TextView) view).setText(text);
        settle();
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
        android.view.Menu menu = shadowOf(top()).getOptionsMenu();
        android.view.MenuItem item = itemId == 0 || menu == null ? null : menu.findItem(itemId);
        if (item == null || !item.isVisible()) {
            throw new IllegalArgumentException("no toolbar menu item '" + id + "'");
        }
        if (!item.isEnabled()) {
            out.println("(" + id + " is disabled)");
            return;
        }
        shadowOf(top()).clickMenuItem(itemId);
        settle();
    }

    private void back() {
        Activity activity = top();
        activity.onBackPressed();
        if (activity.isFinishing() && stack.size() == 1) {
            finishTop();
            out.println("(last activity finished)");
            return;
        }
        int before = stack.size();
        settle();           // a finished activity goes, and settle shows the one below
        if (stack.size() == before) {
            screen();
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
        if (type == null && android.provider.MediaStore.ACTION_IMAGE_CAPTURE.equals(intent.getAction())) {
            stack.peek().pause().stop();
            be.syvirex.m.Device.takePicture(intent);       // the camera app takes a photo
            out.println("(the camera took a picture)");
            stack.peek().restart();
            deliverResult(top(), intent, Activity.RESULT_OK, null);
            stack.peek().resume();
            return;
        }
        if (type == null && "android.content.pm.action.REQUEST_PERMISSIONS".equals(intent.getAction())) {
            org.robolectric.shadows.ShadowActivity.PermissionsRequest asked = shadowOf(top()).getLastRequestedPermission();
            shadowOf(app).grantPermissions(asked.requestedPermissions);     // the user taps Allow
            out.println("(allowed " + String.join(", ", asked.requestedPermissions) + ")");
            int[] granted = new int[asked.requestedPermissions.length];
            top().onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, granted);
            return;
        }
        if (type == null) {
            out.println("(intent left the app: " + intent + ")");
            return;
        }
        if (!stack.isEmpty()) {
            stack.peek().pause();
        }
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).setup();
        if (!stack.isEmpty()) {
            stack.peek().stop();
        }
        stack.push(controller);
        startedWith.put(controller.get(), intent);
        settle();
    }

    /** Destroys the finished top activity and hands its result to the one below, which comes back. */
    private void finishTop() {
        ActivityController<? extends Activity> done = stack.pop();
        done.pause().stop().destroy();
        Intent request = startedWith.remove(done.get());
        if (!stack.isEmpty()) {
            stack.peek().restart();
            deliverResult(top(), request, shadowOf(done.get()).getResultCode(), shadowOf(done.get()).getResultIntent());
            stack.peek().resume();
        }
    }

    private static void deliverResult(Activity to, Intent request, int resultCode, Intent data) {
        try {
            shadowOf(to).receiveResult(request, resultCode, data);
        } catch (RuntimeException notForResult) {
            // started with startActivity: no result to hand back
        }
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
        be.syvirex.m.Device.runStartedServices(app);
        shadowOf(Looper.getMainLooper()).idle();
        // frames: nothing draws here, so run what drawing would, the views' scroll animations (the drawer's slide)
        for (int frame = 0; frame < 25 && !stack.isEmpty(); frame++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            computeScroll(top().getWindow().getDecorView());
        }
        Intent next;
        while ((next = shadowOf(app).getNextStartedActivity()) != null) {
            int before = stack.size();
            start(next);
            if (stack.size() > before) {
                screen();
            }
        }
        if (stack.size() > 1 && top().isFinishing()) {     // it finished itself, e.g. with a result
            finishTop();
            settle();
            screen();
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

    /**
     * The view with that id name (the first; "ID:N" the N-th, e.g. a grid's cell), else the text
     * view with that text, among the views a user sees.
     */
    private View findIn(View root, String idOrText) {
        Activity activity = top();
        java.util.regex.Matcher nth = java.util.regex.Pattern.compile("(\\w+):(\\d+)").matcher(idOrText);
        String name = nth.matches() ? nth.group(1) : idOrText;
        int n = nth.matches() ? Integer.parseInt(nth.group(2)) : 1;
        int id = activity.getResources().getIdentifier(name, "id", app.getPackageName());
        if (id == 0) {
            id = activity.getResources().getIdentifier(name, "id", "android");
        }
        java.util.List<View> seen = new java.util.ArrayList<>();
        visible(root, seen);
        for (View view : seen) {
            if (id != 0 && view.getId() == id && --n == 0) {
                return view;
            }
        }
        for (View view : seen) {
            if (view instanceof TextView && idOrText.equalsIgnoreCase(((TextView) view).getText().toString())) {
                return view;
            }
        }
        return null;
    }

    /** The shown views, in drawing order; of a pager only the page it shows. */
    private static void visible(View view, java.util.List<View> found) {
        if (!view.isShown()) {
            return;
        }
        found.add(view);
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View child = group.getChildAt(i);
                if (!(view instanceof android.support.v4.view.ViewPager) || child.getLeft() == view.getScrollX()) {
                    visible(child, found);
                }
            }
        }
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
                        + (view.isEnabled() ? "" : " (disabled)") + (view instanceof CompoundButton && ((CompoundButton) view).isChecked() ? " (checked)" : ""));
            }
        } else if ((view.isClickable() || view instanceof android.widget.ImageView) && view.getId() != View.NO_ID) {
            out.println("  " + kind(view) + " " + idName(view) + picture(view));
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View child = group.getChildAt(i);
                // a pager keeps its neighbour pages laid out beside the shown one: skip them
                if (!(view instanceof android.support.v4.view.ViewPager) || child.getLeft() == view.getScrollX()) {
                    dump(child);
                }
            }
        }
    }

    /** A shown picture's colour in its middle, e.g. " (picture #ff0000)", to tell pictures apart. */
    private static String picture(View view) {
        android.graphics.drawable.Drawable drawable = view instanceof android.widget.ImageView ? ((android.widget.ImageView) view).getDrawable() : null;
        if (!(drawable instanceof android.graphics.drawable.BitmapDrawable) || ((android.graphics.drawable.BitmapDrawable) drawable).getBitmap() == null) {
            return "";
        }
        android.graphics.Bitmap bitmap = ((android.graphics.drawable.BitmapDrawable) drawable).getBitmap();
        return String.format(" (picture #%06x)", bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2) & 0xffffff);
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
        if (id == View.NO_ID || id == 0) {
            return "-";
        }
        if ((id >>> 24) != 0x7f && (id >>> 24) != 0x01) {      // made at run time, no resource name
            return "#" + Integer.toHexString(id);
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
