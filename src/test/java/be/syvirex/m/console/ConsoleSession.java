package be.syvirex.m.console;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.os.Looper;
import android.support.v4.view.GravityCompat;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;
import android.os.Bundle;
import apiserver.ApiServer;
import apiserver.ChatStore;
import apiserver.DataStore;
import be.syvirex.m.ServiceHost;
import be.syvirex.m.controllers.LoginController;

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
 * screen | tap ID-or-text | type ID TEXT | submit ID | drag ID FROM% TO% | menu | option ID | link URL | swipe left|right | back | web | grant | wait [MS] | help | quit,
 * scroll ID [top|bottom], and for chat: login EMAIL | say UID TEXT | push [KEY=VALUE ...] | home | notification [open]
 */
@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.Config(qualifiers = "nl-rBE")     // a phone in Dutch, in Belgium, as the app's users have
public class ConsoleSession {
    /** -Dconsole.echo=false for a terminal (exec:exec feeds stdin through a pipe either way). */
    private static final boolean ECHO = !"false".equals(System.getProperty("console.echo"));

    private final PrintStream out = System.out;
    private final Deque<ActivityController<? extends Activity>> stack = new ArrayDeque<>();
    /** Activity started for a result → {the activity that asked, its request code}. */
    private final java.util.Map<Activity, Object[]> resultTo = new java.util.IdentityHashMap<>();
    private Activity shown;
    private Application app;
    private int toastsShown;
    private ApiServer server;
    private final ServiceHost services = new ServiceHost();
    /** After "home": the top activity is stopped until an activity is started again. */
    private boolean background;
    /** Set while `link` delivers a web link: one the app opens itself goes to the browser (see start). */
    private boolean linking;
    /** The app's Volley requests not yet answered: a command waits for them, as a user waits for a screen to load. */
    private final java.util.concurrent.atomic.AtomicInteger requests = new java.util.concurrent.atomic.AtomicInteger();

    @Test
    public void run() throws Exception {
        app = RuntimeEnvironment.getApplication();
        server = ApiServer.start();     // the marketplace API replacement, on a free port
        MpApplication.getRequestQueue().addRequestEventListener((request, event) -> requests.addAndGet(
                event == com.android.volley.RequestQueue.RequestEvent.REQUEST_QUEUED ? 1
                        : event == com.android.volley.RequestQueue.RequestEvent.REQUEST_FINISHED ? -1 : 0));
        MpApplication.getSettings().putString("api_endpoint", server.baseUrl());
        be.syvirex.m.Device.install(app);      // the device's camera and photos
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY, true);    // a phone
        MpApplication.getSettings().putString("pubnub_origin", server.hostUrl());    // it answers PubNub's paths too
        // Google's geocoding too; Robolectric has no geocoder of its own, so the app falls back to it
        MpApplication.getSettings().putString("google_api_endpoint", server.hostUrl());
        org.robolectric.shadows.ShadowGeocoder.setIsPresent(false);
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        if (launch == null) {
            throw new IllegalStateException("no MAIN/LAUNCHER activity in the manifest");
        }
        start(launch);
        out.println("Running " + app.getPackageName() + ". Commands: screen, tap ID|TEXT, type ID TEXT, submit ID, scroll ID, drag ID FROM% TO%, menu, option ID, link URL, swipe left|right, back, web, grant, wait [MS], help, quit");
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
                    case "hold": hold(line.substring(cmd.length()).trim()); break;
                    case "type": type(arg(parts, 1, line), parts.length > 2 ? parts[2] : ""); break;
                    case "submit": submit(arg(parts, 1, line)); break;
                    case "scroll": scroll(arg(parts, 1, line), parts.length > 2 && "top".equals(parts[2])); break;
                    case "drag":        // a slider's FROM% TO%, else the N-th view with that id dropped on the M-th (pictures)
                        if (slider(find(arg(parts, 1, line))) != null) drag(parts[1], arg(parts, 2, line)); else drag(line.substring(cmd.length()).trim());
                        break;
                    case "menu": menu(); break;
                    case "option": option(arg(parts, 1, line)); break;
                    case "link": link(arg(parts, 1, line)); break;
                    case "swipe": swipe(arg(parts, 1, line)); break;
                    case "back": back(); break;
                    case "web": web(); break;
                    case "grant": grant(); break;
                    case "wait": waitFor(parts.length > 1 ? Long.parseLong(parts[1]) : 500); break;
                    case "login": login(arg(parts, 1, line)); break;
                    case "say": say(Integer.parseInt(arg(parts, 1, line)), arg(parts, 2, line)); break;
                    case "push": push(line.substring(cmd.length()).trim()); break;
                    case "home": home(); break;
                    case "alarm": alarm(); break;
                    case "notification": notification(parts.length > 1 && "open".equals(parts[1])); break;
                    case "help": out.println("screen | tap ID-or-text | hold ID-or-text (a long press) | type ID TEXT | submit ID (the keyboard's action key) | drag ID FROM% TO% (a slider's thumb, in % of its width) | drag ID N M (the N-th view with that id dropped on the M-th: a picture) | menu (open the drawer) | option ID (a toolbar menu item) | link URL (opened as the system would: ACTION_VIEW) | swipe left|right (next or previous page of a pager) | back | web (load the web page shown) | grant (allow the permission asked for) | wait [MS] | quit\n"
                            + "scroll ID [top|bottom] (a list to its last or first row) | login EMAIL (as after a login) | say UID TEXT (that user writes in his latest chat with you) | push [KEY=VALUE ...] (a GCM message; none: the server's for this device) | home (to the background) | alarm (the next alarm goes off) | notification [open]"); break;
                    case "quit": case "exit": finishAll(); return;
                    default: out.println("unknown command: " + cmd + " (try help)");
                }
            } catch (IllegalArgumentException e) {
                out.println("! " + e.getMessage());
            } catch (java.io.IOException e) {
                out.println("! " + e);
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
        shown = activity;
        out.println("-- " + activity.getClass().getSimpleName() + " \"" + activity.getTitle() + "\"");
        dump(activity.getWindow().getDecorView());
        android.view.Menu options = optionsMenu(activity);
        if (options != null) {
            for (int i = 0; i < options.size(); i++) {
                android.view.MenuItem item = options.getItem(i);
                if (item.isVisible()) {
                    out.println("  [option] " + idName(item.getItemId(), activity.getResources()) + ": \"" + item.getTitle() + "\""
                            + (item.isEnabled() ? "" : " (disabled)"));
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
        int toasts = shadowOf(app).getShownToasts().size();
        if (toasts > toastsShown) {         // the latest toast since the last screen
            out.println("  (toast) \"" + org.robolectric.shadows.ShadowToast.getTextOfLatestToast() + "\"");
            toastsShown = toasts;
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
        if (view instanceof EditText && ((TextView) view).getCompoundDrawables()[2] != null) {
            long now = android.os.SystemClock.uptimeMillis();       // a field's end icon (the chat's picture button)
            view.dispatchTouchEvent(android.view.MotionEvent.obtain(now, now, 0, view.getWidth() - 1, 1, 0));
            settle();
            return;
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
        if (!clickable.isEnabled()) {
            out.println("(" + describe(clickable) + " is disabled)");
            return;
        }
        if (!clickable.performClick() && !(clickable instanceof CompoundButton)) {     // a tab or box toggles anyway
            out.println("(no click handler on " + describe(clickable) + ")");
        }
        settle();
    }

    /** A long press on the view with that id or text; a list row's goes to its list (e.g. my ads' multi-select). */
    private void hold(String target) {
        View view = find(target);
        if (view == null) {
            throw new IllegalArgumentException("no visible view with id or text '" + target + "'");
        }
        while (!(view.getParent() instanceof AdapterView) && !view.isLongClickable() && view.getParent() instanceof View) {
            view = (View) view.getParent();
        }
        if (view.getParent() instanceof AdapterView && ((AdapterView<?>) view.getParent()).getOnItemLongClickListener() != null) {
            AdapterView<?> list = (AdapterView<?>) view.getParent();
            int position = list.getPositionForView(view);
            list.getOnItemLongClickListener().onItemLongClick(list, view, position, list.getItemIdAtPosition(position));
        } else if (!view.performLongClick()) {
            out.println("(no long press handler on " + describe(view) + ")");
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
        android.view.Menu menu = optionsMenu(top());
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

    /** The toolbar menu; one made without super.onCreateOptionsMenu (the chat's) only the toolbar holds. */
    private static android.view.Menu optionsMenu(Activity activity) {
        android.view.Menu menu = shadowOf(activity).getOptionsMenu();
        View toolbar = activity.findViewById(be.syvirex.m.R.id.toolbar);
        return menu != null || !(toolbar instanceof android.support.v7.widget.Toolbar) ? menu
                : ((android.support.v7.widget.Toolbar) toolbar).getMenu();
    }

    /** Left shows the next page of the pager on the screen, right the previous one. */
    private void swipe(String direction) {
        ViewPager pager = findPager(top().getWindow().getDecorView());
        if (pager == null || !direction.matches("left|right")) {
            throw new IllegalArgumentException(pager == null ? "no pager on this screen" : "swipe left or swipe right");
        }
        pager.setCurrentItem(pager.getCurrentItem() + ("left".equals(direction) ? 1 : -1), true);
        settle();
        screen();
    }

    private static ViewPager findPager(View view) {
        if (view instanceof ViewPager && view.isShown()) {
            return (ViewPager) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            ViewPager found = findPager(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** Delivers a link as the system does when the user opens it elsewhere: ACTION_VIEW, BROWSABLE. */
    private void link(String url) {
        Intent view = new Intent(Intent.ACTION_VIEW, android.net.Uri.parse(url));
        view.addCategory(Intent.CATEGORY_BROWSABLE);
        Activity before = shown;
        linking = true;
        start(view);
        if (shown == before) {      // the link went to the screen already shown (e.g. the home page)
            screen();
        }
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

    private void back() {
        android.app.Dialog dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {     // back goes to the dialog's window first
            dialog.onBackPressed();
        } else if (shadowOf(app).getLatestPopupWindow() != null && shadowOf(app).getLatestPopupWindow().isShowing()) {
            shadowOf(app).getLatestPopupWindow().dismiss();     // a shown popup closes on back
        } else {
            top().onBackPressed();
        }
        settle();                                       // a finished activity leaves the stack there
        if (stack.isEmpty()) {
            out.println("(last activity finished)");
            return;
        }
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
            int status;
            try {
                status = connection.getResponseCode();
            } catch (java.net.UnknownHostException e) {     // as a web view: the page is not there, the app goes on
                out.println("(not loaded " + url + ": unknown host)");
                break;
            }
            String location = connection.getHeaderField("Location");
            if (status / 100 != 3 || location == null) {
                java.io.InputStream body = status < 400 ? connection.getInputStream() : connection.getErrorStream();
                String html = body == null ? "" : new String(body.readAllBytes(), UTF_8);
                out.println("(" + status + " " + url + ") " + text(html));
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

    /** A page's text, as a reader sees it. */
    private static String text(String html) {
        return html.replaceAll("<[^>]*>", " ").replaceAll("\\s+", " ").trim();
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
            services.runStarted();
            Thread.sleep(10);   // real time for background threads (network, executors)
        }
        settle();
    }

    /** Stores the user and a token the server knows, as LoginController does after a login, and tells the app. */
    private void login(String email) {
        DataStore.User user = server.store().users().stream().filter(u -> email.equalsIgnoreCase(u.email)).findFirst()
                .orElseThrow(() -> new IllegalArgumentException("no user " + email));
        be.syvirex.m.TestUi.logIn(user.uid, user.name, user.email);
        MpApplication.getEventBus().post(new LoginController.LoggedInEvent(MpApplication.getInstance().getLoggedInUser(), new Bundle()));
        settle();
        out.println("(logged in as " + user.name + ", uid " + user.uid + ")");
    }

    /** The other user writes in his latest conversation with the logged-in user, through the server as his app would. */
    private void say(int uid, String text) {
        ChatStore chat = server.store().chat();
        int me = MpApplication.getInstance().getLoggedInUserId();
        ChatStore.Conversation conversation = chat.conversationsOf(uid).stream().filter(c -> c.hasUser(me))
                .reduce((first, second) -> second).orElseThrow(() -> new IllegalArgumentException("no chat of " + uid + " with you"));
        String id;
        synchronized (chat) {
            id = chat.say(conversation, uid, text, chat.nextTimetoken());
        }
        out.println("(" + uid + (id == null ? " may not write in " : " wrote in ") + conversation.channelId() + ")");
    }

    /**
     * A GCM message reaches the app as the device hands it over: an intent with the action RECEIVE and
     * the data as extras, to the service that listens for it. KEY=VALUE pairs make the data; without
     * them, the pushes the server queued for this device's token (PubNub forwards pn_gcm data).
     */
    private void push(String pairs) throws java.io.IOException {
        java.util.List<java.util.Map<String, Object>> pushes = new java.util.ArrayList<>();
        if (pairs.isEmpty()) {
            String token = com.google.android.gms.iid.InstanceID.getInstance(app).getToken(
                    app.getString(be.syvirex.m.R.string.gcm_defaultSenderId), "GCM", null);
            pushes.addAll(server.store().chat().takePushes(token));
        } else {
            java.util.Map<String, Object> data = new java.util.LinkedHashMap<>();
            for (String pair : pairs.split("\\s+")) {
                data.put(pair.substring(0, Math.max(0, pair.indexOf('='))), pair.substring(pair.indexOf('=') + 1));
            }
            pushes.add(data);
        }
        for (java.util.Map<String, Object> data : pushes) {
            Intent receive = new Intent("com.google.android.c2dm.intent.RECEIVE").setPackage(app.getPackageName());
            receive.putExtra("from", app.getString(be.syvirex.m.R.string.gcm_defaultSenderId));
            data.forEach((key, value) -> receive.putExtra(key, String.valueOf(value)));
            app.startService(receive);
            out.println("(push " + data + ")");
        }
        if (pushes.isEmpty()) {
            out.println("(no push for this device)");
        }
        settle();
    }

    /** Scrolls a list to its last (or first) row; a RecyclerView is flung there as a user's swipe does, and comes to rest. */
    private void scroll(String id, boolean top) {
        View view = find(id);
        if (view instanceof android.support.v7.widget.RecyclerView) {
            android.support.v7.widget.RecyclerView list = (android.support.v7.widget.RecyclerView) view;
            list.smoothScrollToPosition(top ? 0 : list.getAdapter().getItemCount() - 1);
            for (int frame = 0; frame < 500 && list.getScrollState() != android.support.v7.widget.RecyclerView.SCROLL_STATE_IDLE; frame++) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            }
        } else if (view instanceof AdapterView) {
            AdapterView<?> list = (AdapterView<?>) view;
            list.setSelection(top ? 0 : list.getCount() - 1);
        } else {
            throw new IllegalArgumentException("no list with id '" + id + "'");
        }
        settle();
        screen();
    }

    /** Time passes until the next alarm the app set (e.g. a reminder): it goes off as the system delivers it. */
    private void alarm() {
        org.robolectric.shadows.ShadowAlarmManager alarms = shadowOf((android.app.AlarmManager) app.getSystemService(android.content.Context.ALARM_SERVICE));
        org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm next = alarms.peekNextScheduledAlarm();
        if (next == null) {
            throw new IllegalArgumentException("the app set no alarm");
        }
        alarms.fireAlarm(next);
        out.println("(an alarm went off)");
        settle();
    }

    /** The user leaves the app with the home button: its top activity is paused and stopped. */
    private void home() {
        if (!background) {
            stack.peek().pause().stop();
            background = true;
        }
        settle();
        out.println("(the app is in the background)");
    }

    /** Prints the notifications shown; "open" taps the latest one. */
    private void notification(boolean open) throws android.app.PendingIntent.CanceledException {
        android.app.NotificationManager manager = (android.app.NotificationManager) app.getSystemService(android.content.Context.NOTIFICATION_SERVICE);
        android.service.notification.StatusBarNotification[] shown = manager.getActiveNotifications();
        for (android.service.notification.StatusBarNotification status : shown) {
            Bundle extras = status.getNotification().extras;
            CharSequence text = extras.getCharSequence(android.app.Notification.EXTRA_TEXT);
            out.println("  [notification] \"" + extras.getCharSequence(android.app.Notification.EXTRA_TITLE) + "\""
                    + (text == null ? "" : ": \"" + text + "\""));
            CharSequence[] lines = extras.getCharSequenceArray(android.app.Notification.EXTRA_TEXT_LINES);
            for (int i = 0; lines != null && i < lines.length; i++) {
                out.println("      " + lines[i]);
            }
        }
        if (shown.length == 0) {
            throw new IllegalArgumentException("no notification is shown");
        }
        if (open) {
            android.service.notification.StatusBarNotification latest = shown[shown.length - 1];
            if ((latest.getNotification().flags & android.app.Notification.FLAG_AUTO_CANCEL) != 0) {
                manager.cancel(latest.getTag(), latest.getId());
            }
            latest.getNotification().contentIntent.send();
            settle();
        }
    }

    // ---- activity stack -----------------------------------------------------------------

    private Activity top() {
        return stack.peek().get();
    }

    private void start(Intent intent) {
        Class<? extends Activity> type = activityClass(intent);
        // The app's filter for its website's links is not verified (no autoVerify), so Android 12+
        // opens a web page the app itself shows (register, forgotten password) in the browser
        if (type == be.syvirex.m.ulinks.ULinksRouterActivity.class && !linking) {
            type = null;
        }
        linking = false;
        if (type == null && android.provider.MediaStore.ACTION_IMAGE_CAPTURE.equals(intent.getAction())) {
            stack.peek().pause().stop();
            be.syvirex.m.Device.takePicture(intent);       // the camera app takes a photo
            out.println("(the camera took a picture)");
            stack.peek().restart();
            shadowOf(top()).receiveResult(intent, Activity.RESULT_OK, null);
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
            Intent shown = Intent.ACTION_CHOOSER.equals(intent.getAction()) ? intent.getParcelableExtra(Intent.EXTRA_INTENT) : intent;
            out.println("(intent left the app: " + shown + (shown.getData() == null ? "" : " " + shown.getDataString())
                    + (shown.getExtras() == null ? "" : " " + shown.getExtras()) + ")");
            return;
        }
        boolean singleTop = (intent.getFlags() & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0 || launchMode(type) == android.content.pm.ActivityInfo.LAUNCH_SINGLE_TOP;
        if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0 && clearTop(type, intent, singleTop)) {
            return;
        }
        if (singleTop && !stack.isEmpty() && top().getClass() == type) {
            stack.peek().pause().newIntent(intent).resume();
            settle();
            return;
        }
        Activity caller = stack.isEmpty() ? null : top();
        Integer requestCode = null;     // started for a result: the caller gets it when this one finishes
        Activity asker = caller;        // the top one, or below a finishing one (a login that goes on to the screen asked for)
        for (ActivityController<? extends Activity> below : stack) {
            if (!below.get().isFinishing()) {
                asker = below.get();
                break;
            }
        }
        org.robolectric.shadows.ShadowActivity.IntentForResult forResult;
        while (caller != null && (forResult = shadowOf(caller).getNextStartedActivityForResult()) != null) {
            if (forResult.intent.filterEquals(intent)) {
                requestCode = forResult.requestCode;
            }
        }
        if (caller != null && !background) {
            stack.peek().pause();
        }
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).setup();
        if (caller != null && !background) {
            stack.peek().stop();
        }
        background = false;
        if (requestCode != null) {
            resultTo.put(controller.get(), new Object[] {asker, requestCode});
        }
        stack.push(controller);
        settle();
    }

    /**
     * FLAG_ACTIVITY_CLEAR_TOP with an instance of the class in the stack: the activities above it
     * finish; when single top (flag or launchMode) it gets the intent (onNewIntent) and true is returned,
     * without it finishes too and a new one is started.
     */
    private boolean clearTop(Class<? extends Activity> type, Intent intent, boolean singleTop) {
        boolean found = false;
        for (ActivityController<? extends Activity> controller : stack) {
            found |= controller.get().getClass() == type;
        }
        if (!found) {
            return false;
        }
        boolean wasTop = stack.peek().get().getClass() == type;
        while (stack.peek().get().getClass() != type) {
            resultTo.remove(stack.peek().get());
            stack.pop().pause().stop().destroy();
        }
        if (!singleTop) {
            stack.pop().pause().stop().destroy();
            return false;
        }
        (wasTop ? stack.peek().pause() : stack.peek().restart()).newIntent(intent).resume();
        settle();
        return true;
    }

    private int launchMode(Class<? extends Activity> type) {
        try {
            return app.getPackageManager().getActivityInfo(new ComponentName(app, type), 0).launchMode;
        } catch (android.content.pm.PackageManager.NameNotFoundException e) {
            return android.content.pm.ActivityInfo.LAUNCH_MULTIPLE;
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

    /** Runs what is due on the main looper (and a few frames), shows a new toast, then follows started and finished activities. */
    private void settle() {
        long end = System.currentTimeMillis() + 3000;
        do {
            while (requests.get() > 0 && System.currentTimeMillis() < end) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
                java.util.concurrent.locks.LockSupport.parkNanos(10_000_000);     // real time for Volley's threads
            }
            do {
                shadowOf(Looper.getMainLooper()).idle();
            } while (services.runStarted());     // the services started meanwhile, as Android runs them
            // frames: nothing draws here, so run what drawing would, the views' scroll animations (the drawer's slide)
            for (int frame = 0; frame < 25 && !stack.isEmpty(); frame++) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
                computeScroll(top().getWindow().getDecorView());
            }
            Intent next;
            do {
                while ((next = shadowOf(app).getNextStartedActivity()) != null) {
                    start(next);
                    dropFinished();
                    if (!stack.isEmpty() && top() != shown) {
                        screen();
                    }
                }
                dropFinished();         // a result handed back may start the next (e.g. the dialer)
            } while (shadowOf(app).peekNextStartedActivity() != null);
        } while (requests.get() > 0 && System.currentTimeMillis() < end);     // a screen shown meanwhile may load
    }

    /**
     * Finished activities leave the stack; one started for a result hands it to its caller
     * (onActivityResult), and a new top restarts and resumes.
     */
    private void dropFinished() {
        ActivityController<? extends Activity> done;
        do {
            done = null;
            for (ActivityController<? extends Activity> controller : stack) {
                if (controller.get().isFinishing()) {
                    done = controller;
                    break;
                }
            }
            if (done != null) {
                boolean wasTop = done == stack.peek();
                stack.remove(done);
                (wasTop ? done.pause().stop() : done).destroy();
                if (wasTop && !stack.isEmpty()) {
                    stack.peek().restart();
                }
                Object[] to = resultTo.remove(done.get());
                if (to != null && !((Activity) to[0]).isDestroyed()) {
                    shadowOf((Activity) to[0]).callOnActivityResult((Integer) to[1],
                            shadowOf(done.get()).getResultCode(), shadowOf(done.get()).getResultIntent());
                }
                if (wasTop && !stack.isEmpty()) {
                    stack.peek().resume();
                }
            }
        } while (done != null);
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
        View byId = id == 0 ? null : findOnScreen(root, id, null, new int[] {n});
        return byId != null ? byId : findOnScreen(root, 0, idOrText, new int[] {1});
    }

    /** The left[0]-th view shown on the screen with that id (when not 0) or else that text. */
    private static View findOnScreen(View view, int id, String text, int[] left) {
        if (!view.isShown() || offScreen(view)) {
            return null;
        }
        if (id != 0 ? view.getId() == id
                : view instanceof TextView && text.equalsIgnoreCase(((TextView) view).getText().toString())) {
            if (--left[0] == 0) {
                return view;
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = findOnScreen(group.getChildAt(i), id, text, left);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** A pager's page that is kept but lies left or right of the window (a swipe shows it). */
    private static boolean offScreen(View view) {
        if (!(view.getParent() instanceof ViewPager)) {
            return false;
        }
        int[] at = new int[2];
        view.getLocationInWindow(at);
        int width = view.getRootView().getWidth();
        return view.getWidth() > 0 && width > 0 && (at[0] >= width || at[0] + view.getWidth() <= 0);
    }

    private void dump(View view) {
        if (view.getVisibility() != View.VISIBLE || offScreen(view)) {
            return;
        }
        if (view instanceof TextView) {
            TextView tv = (TextView) view;
            String text = tv.getText().toString();
            String hint = tv.getHint() == null ? "" : tv.getHint().toString();
            if (!text.isEmpty() || !hint.isEmpty() || view.getId() != View.NO_ID) {
                android.graphics.drawable.Drawable end = tv.getCompoundDrawables()[2];
                out.println("  " + kind(view) + " " + idName(view) + ": \"" + text + "\""
                        + (text.isEmpty() && !hint.isEmpty() ? " (hint \"" + hint + "\")" : "")
                        + (end instanceof be.syvirex.m.widget.BadgeDrawable && ((be.syvirex.m.widget.BadgeDrawable) end).getNumber() > 0 ? " (badge " + ((be.syvirex.m.widget.BadgeDrawable) end).getNumber() + ")" : "")
                        + (end != null && shadowOf(end).getCreatedFromResId() != 0 ? " (icon " + idName(shadowOf(end).getCreatedFromResId(), view.getResources()) + ")" : "")
                        + (view instanceof CompoundButton && ((CompoundButton) view).isChecked() ? " (checked)" : "")
                        + (view.isClickable() && !view.isEnabled() ? " (disabled)" : ""));
            }
        } else if (view instanceof android.webkit.WebView) {
            org.robolectric.shadows.ShadowWebView.LoadDataWithBaseURL data = shadowOf((android.webkit.WebView) view).getLastLoadDataWithBaseURL();
            String url = shadowOf((android.webkit.WebView) view).getLastLoadedUrl();     // a page given as data (loadDataWithBaseURL) has none: its text
            out.println("  [web]    " + idName(view) + ": " + (url == null && data != null ? text(data.data) : url));
        } else if (view.isClickable() && view.getId() != View.NO_ID || !picture(view).isEmpty()) {
            out.println("  " + kind(view) + " " + idName(view) + picture(view));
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

    /** The picture a view shows: the size and middle colour of the one it was cut from, e.g. " (picture 1000x600 #ff0000)" (Robolectric's legacy bitmaps lose the pixels when cut). */
    private static String picture(View view) {
        android.graphics.drawable.Drawable drawable = view instanceof android.widget.ImageView ? ((android.widget.ImageView) view).getDrawable() : null;
        if (!(drawable instanceof android.graphics.drawable.BitmapDrawable) || ((android.graphics.drawable.BitmapDrawable) drawable).getBitmap() == null) {
            return "";
        }
        android.graphics.Bitmap bitmap = ((android.graphics.drawable.BitmapDrawable) drawable).getBitmap();
        while (shadowOf(bitmap).getCreatedFromBitmap() != null) {
            bitmap = shadowOf(bitmap).getCreatedFromBitmap();
        }
        return " (picture " + bitmap.getWidth() + "x" + bitmap.getHeight() + String.format(" #%06x", bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2) & 0xffffff) + ")";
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
        if (id >>> 24 == 0) {       // an id set in code, no resource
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
