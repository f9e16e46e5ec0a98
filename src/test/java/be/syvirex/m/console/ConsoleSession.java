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
 * screen | tap ID-or-text | type ID TEXT | menu | option ID | back | scroll [ID] | web | grant | wait [MS] | help | quit
 */
@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.Config(qualifiers = "nl-rBE")     // a phone in Dutch, in Belgium, as the app's users have
public class ConsoleSession {
    /** -Dconsole.echo=false for a terminal (exec:exec feeds stdin through a pipe either way). */
    private static final boolean ECHO = !"false".equals(System.getProperty("console.echo"));

    private final PrintStream out = System.out;
    private final Deque<ActivityController<? extends Activity>> stack = new ArrayDeque<>();
    private Application app;
    private android.widget.Toast lastToast;

    @Test
    public void run() throws Exception {
        app = RuntimeEnvironment.getApplication();
        ApiServer server = ApiServer.start();     // the marketplace API replacement, on a free port
        MpApplication.getSettings().putString("api_endpoint", server.baseUrl());
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        if (launch == null) {
            throw new IllegalStateException("no MAIN/LAUNCHER activity in the manifest");
        }
        start(launch);
        out.println("Running " + app.getPackageName() + ". Commands: screen, tap ID|TEXT, type ID TEXT, menu, option ID, back, scroll [ID], web, grant, wait [MS], help, quit");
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
                    case "menu": menu(); break;
                    case "option": option(arg(parts, 1, line)); break;
                    case "back": back(); break;
                    case "web": web(); break;
                    case "grant": grant(); break;
                    case "scroll": scroll(parts.length > 1 ? parts[1] : null); break;
                    case "wait": waitFor(parts.length > 1 ? Long.parseLong(parts[1]) : 500); break;
                    case "help": out.println("screen | tap ID-or-text | type ID TEXT | menu (open the drawer) | option ID (a toolbar menu item) | back | scroll [ID] (a list to its end) | web (load the web page shown) | grant (allow the permission asked for) | wait [MS] | quit"); break;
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
        if (view instanceof TextView && ((TextView) view).getText() instanceof android.text.Spanned) {
            android.text.Spanned text = (android.text.Spanned) ((TextView) view).getText();
            android.text.style.ClickableSpan[] links = text.getSpans(0, text.length(), android.text.style.ClickableSpan.class);
            if (links.length > 0) {     // a text with a link in it: the link
                links[0].onClick(view);
                settle();
                return;
            }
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
        if (itemId == 0 || !shadowOf(top()).clickMenuItem(itemId)) {
            throw new IllegalArgumentException("no toolbar menu item '" + id + "'");
        }
        settle();
    }

    private void back() {
        Activity activity = top();
        activity.onBackPressed();
        settle();       // a finished activity is dropped there, and the one below shown
        if (!stack.isEmpty() && top() == activity) {
            screen();
        }
    }

    /** Scrolls the list with this id (or the first one on the screen) to its end, as a user's swipes would. */
    private void scroll(String id) {
        View list = id == null ? findList(top().getWindow().getDecorView()) : find(id);
        if (list instanceof AdapterView && ((AdapterView<?>) list).getAdapter() != null) {
            ((AdapterView<?>) list).setSelection(((AdapterView<?>) list).getAdapter().getCount() - 1);
        } else if (list instanceof android.support.v7.widget.RecyclerView && ((android.support.v7.widget.RecyclerView) list).getAdapter() != null) {
            android.support.v7.widget.RecyclerView recycler = (android.support.v7.widget.RecyclerView) list;
            recycler.scrollToPosition(recycler.getAdapter().getItemCount() - 1);
        } else {
            throw new IllegalArgumentException("no list to scroll" + (id == null ? "" : " with id '" + id + "'"));
        }
        settle();
    }

    private static View findList(View view) {
        if (!view.isShown()) {
            return null;
        }
        if (view instanceof AdapterView || view instanceof android.support.v7.widget.RecyclerView) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View child = ((ViewGroup) view).getChildAt(i);
            View found = view instanceof android.support.v4.view.ViewPager && child.getLeft() != view.getScrollX() ? null : findList(child);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** Allows the permissions the app asked for last, as the user would in the system's dialog. */
    private void grant() {
        org.robolectric.shadows.ShadowActivity.PermissionsRequest request = shadowOf(top()).getLastRequestedPermission();
        if (request == null) {
            throw new IllegalArgumentException("the app asked for no permission");
        }
        shadowOf(app).grantPermissions(request.requestedPermissions);
        int[] results = new int[request.requestedPermissions.length];      // all 0: PERMISSION_GRANTED
        top().onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
        settle();
    }

    /** Loads the web view's page as a browser would: its redirects go through the page's WebViewClient first. */
    private void web() throws java.io.IOException {
        android.webkit.WebView webView = findWebView(top().getWindow().getDecorView());
        if (webView == null) {
            throw new IllegalArgumentException("this screen shows no web page");
        }
        String url = shadowOf(webView).getLastLoadedUrl();
        for (int hop = 0; url != null && hop < 10; hop++) {
            java.net.HttpURLConnection connection = (java.net.HttpURLConnection) new java.net.URL(url).openConnection();
            connection.setInstanceFollowRedirects(false);
            int status = connection.getResponseCode();
            String location = connection.getHeaderField("Location");
            if (status / 100 != 3 || location == null) {
                java.io.InputStream body = status < 400 ? connection.getInputStream() : connection.getErrorStream();
                String html = body == null ? "" : new String(body.readAllBytes(), UTF_8);
                out.println("(" + status + " " + url + ") " + html.replaceAll("<[^>]*>", " ").replaceAll("\\s+", " ").trim());
                shadowOf(webView).getWebViewClient().onPageFinished(webView, url);
                break;
            }
            out.println("(" + status + " to " + location + ")");
            if (shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, location)) {
                break;      // the app took the url
            }
            url = location;
        }
        settle();
    }

    private static android.webkit.WebView findWebView(View view) {
        if (view instanceof android.webkit.WebView) {
            return (android.webkit.WebView) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            android.webkit.WebView found = findWebView(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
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
        if (!stack.isEmpty()) {
            stack.peek().pause();
        }
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).setup();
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

    /** Runs what is due on the main looper (and a few frames), shows a new toast, then follows started and finished activities. */
    private void settle() {
        shadowOf(Looper.getMainLooper()).idle();
        if (org.robolectric.shadows.ShadowToast.getLatestToast() != lastToast) {
            lastToast = org.robolectric.shadows.ShadowToast.getLatestToast();
            out.println("  [toast] \"" + org.robolectric.shadows.ShadowToast.getTextOfLatestToast() + "\"");
        }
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
        // a finished activity (by back, or by itself: a login, a payment): the one below comes back and gets its result
        if (!stack.isEmpty() && top().isFinishing()) {
            Activity done = top();
            stack.pop().pause().stop().destroy();
            if (stack.isEmpty()) {
                out.println("(last activity finished)");
                return;
            }
            stack.peek().restart();
            try {
                shadowOf(top()).receiveResult(done.getIntent(), shadowOf(done).getResultCode(), shadowOf(done).getResultIntent());
            } catch (RuntimeException notStartedForResult) {
                // started with startActivity: no result to give
            }
            stack.peek().resume();
            settle();
            if (!stack.isEmpty() && !top().isFinishing()) {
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
        // an open drawer lies over the screen: look there first
        View drawerLayout = activity.findViewById(be.syvirex.m.R.id.drawer_layout);
        for (int i = 0; drawerLayout instanceof DrawerLayout && i < ((DrawerLayout) drawerLayout).getChildCount(); i++) {
            View child = ((DrawerLayout) drawerLayout).getChildAt(i);
            if (((DrawerLayout.LayoutParams) child.getLayoutParams()).gravity != android.view.Gravity.NO_GRAVITY
                    && ((DrawerLayout) drawerLayout).isDrawerOpen(child) && findIn(child, idOrText) != null) {
                return findIn(child, idOrText);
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
                        + (view instanceof CompoundButton && ((CompoundButton) view).isChecked() ? " (on)" : "")
                        + (text.isEmpty() && !hint.isEmpty() ? " (hint \"" + hint + "\")" : ""));
            }
        } else if (view instanceof android.webkit.WebView) {
            out.println("  [web]    " + idName(view) + ": " + shadowOf((android.webkit.WebView) view).getLastLoadedUrl());
        } else if (view.isClickable() && view.getId() != View.NO_ID) {
            out.println("  " + kind(view) + " " + idName(view));
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View child = group.getChildAt(i);
                // of a pager's pages only the one in view
                if (!(view instanceof android.support.v4.view.ViewPager) || child.getLeft() == view.getScrollX()) {
                    dump(child);
                }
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
