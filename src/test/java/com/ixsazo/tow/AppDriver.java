package com.ixsazo.tow;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.torbenix.launch.LaunchActivity;
import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

import standin.SdkBackend;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.BindException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;

/**
 * The start: runs the app under Robolectric, doing the engine's part and a person's taps. It
 * starts the backend stand-in (system property "backend": its options, or "off" for none; one
 * that runs already is used), launches LaunchActivity, answers its permission request as a user
 * would (system property "grant": false refuses), follows into the engine activity once granted,
 * then runs the script named by the system property "script",
 * one action a line:
 * <pre>
 * call Method args...          an engine activity method (EmaEntry), or
 * call Class.method args...    a static method of com.torbenix.m1 / launch / lss, or of a class named in full
 * type viewIdName text         into the window in front (dialog or activity); android:custom is
 *                              the text field that a dialog was given (AlertDialog.setView)
 * tap viewIdName
 * tap listViewIdName row       a row of a list (from 0)
 * back                         the back key, on the window in front
 * wait ms
 * grant true|false             how the user answers permission requests from now on
 * pick [file]                  answers the last outside request (picker, camera, crop) with file; none cancels
 * link url                     the user follows a link on the web page in front
 * log text                     prints what the app logged since the last "log" under tags containing text
 * </pre>
 * Arguments are split at spaces; 'quoted text' is one argument. Lines starting with # are
 * skipped. type and tap wait (the app running) up to 5 s for their view. After each line the main
 * looper runs and the screen/dialog/drop-down list in front is printed, new toasts,
 * notifications and clipboard text too; the engine stand-in prints each message it gets. Tests
 * drive the app the same way: start, act (a script line), await (an engine message), until,
 * printed.
 */
@RunWith(RobolectricTestRunner.class)
public class AppDriver {
    static final String[] STATIC_PACKAGES = {"com.torbenix.m1.", "com.torbenix.launch.", "com.torbenix.lss."};
    /** When the last engine call was made in this process: the SDK's 2 s debounces outlive a run. */
    static long lastCall;

    final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
    /** How the user answers the system's permission requests. */
    public boolean grant = true;
    /** The last request to another app (a page, a picker, the camera, a share), not answered yet. */
    public Intent outside;
    ActivityController<? extends Activity> outsideCaller;
    SdkBackend backend;
    PrintStream console;
    final ByteArrayOutputStream printed = new ByteArrayOutputStream();
    String lastFront = "";
    Activity lastActivity;
    int toasts;
    String lastClip;
    int logsShown;
    String[] manifest;
    final Set<Notification> shown = Collections.newSetFromMap(new IdentityHashMap<>());
    final Map<String, ServiceController<?>> services = new HashMap<>();
    final Set<String> refused = new HashSet<>();
    final List<Intent> handled = new ArrayList<>();
    final List<ShadowActivity.PermissionsRequest> answered = new ArrayList<>();
    final Map<ActivityController<? extends Activity>, ActivityController<? extends Activity>> callers = new HashMap<>();

    public static void main(String[] args) {
        if (args.length > 0 && !args[0].isEmpty()) System.setProperty("script", args[0]);
        Result result = JUnitCore.runClasses(AppDriver.class);
        result.getFailures().forEach(f -> System.out.println(f.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        grant = Boolean.parseBoolean(System.getProperty("grant", "true"));
        start(System.getProperty("backend", ""));
        String script = System.getProperty("script");
        if (script != null) script(script);
    }

    /**
     * Starts the backend stand-in with the options given ("off": none), then the app: LaunchActivity,
     * and, as a user would, grants what it asks.
     */
    public void start(String backendOptions) throws Exception {
        backendOptions = backendOptions.trim();
        try {
            if (!backendOptions.equals("off")) backend = new SdkBackend(SdkBackend.PORT, backendOptions.isEmpty() ? new String[0] : backendOptions.split("\\s+"));
        } catch (BindException e) {
            System.out.println("[backend] one runs already on port " + SdkBackend.PORT + ": using it");
        }
        console = System.out;
        // as "setprop log.tag.FA VERBOSE" on a device: Firebase Analytics logs each event it takes
        ShadowLog.setLoggable("FA", Log.VERBOSE);
        System.setOut(new PrintStream(new OutputStream() {
            public void write(int b) {
                console.write(b);
                printed.write(b);
            }

            public void write(byte[] b, int off, int len) {
                console.write(b, off, len);
                printed.write(b, off, len);
            }
        }, true));
        Thread.sleep(Math.max(0, lastCall + 2100 - System.currentTimeMillis()));
        device();
        synchronized (UnityPlayer.messages) {
            UnityPlayer.messages.clear();
        }
        stack.add(Robolectric.buildActivity(LaunchActivity.class).setup());
        settle();
        View image = front().findViewById(id("image_pm"));
        if (image != null && image.getVisibility() == View.VISIBLE) {
            image.performClick();
            settle();
            act("tap button1");
        }
    }

    /** start, then the game's Initialize and, if guest, a guest login on the login screen: each must succeed. */
    public void startGame(String backendOptions, boolean guest) throws Exception {
        start(backendOptions);
        act("call Initialize goName com.ixsazo.tow 0 1");
        if (await("OnInitSuccess", 10000) == null) throw new AssertionError("no OnInitSuccess");
        if (!guest) return;
        act("call Login");
        act("tap login_guest");
        if (await("OnLoginSuccess", 10000) == null) throw new AssertionError("no OnLoginSuccess");
    }

    /** Stops the backend stand-in that start started; the console is the console again. */
    public void stop() {
        if (backend != null) backend.stop();
        if (console != null) System.setOut(console);
    }

    /** All that was printed since start: the driver's, the engine's, the app's and the backend's lines. */
    public String printed() {
        return printed.toString();
    }

    /** Runs a script file, printing each line before its action. */
    public void script(String file) throws Exception {
        for (String line : Files.readAllLines(Paths.get(file))) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) continue;
            System.out.println("> " + line);
            act(line);
        }
    }

    /** One script line, then the main looper runs; what a call returned. */
    public Object act(String line) throws Exception {
        String[] words = line.split("\\s+", 3);
        Object ret = null;
        switch (words[0]) {
            case "call":
                ret = call(split(line.substring(4).trim()));
                break;
            case "type":
                View v = view(words[1]);
                if (v instanceof ViewGroup) v = ((ViewGroup) v).getChildAt(0); // a dialog's own view
                ((TextView) v).setText(words.length > 2 ? words[2] : "");
                break;
            case "tap":
                if (words.length > 2) {
                    AdapterView<?> list = (AdapterView<?>) view(words[1]);
                    int row = Integer.parseInt(words[2]);
                    list.performItemClick(list.getAdapter().getView(row, null, list), row, list.getItemIdAtPosition(row));
                } else {
                    view(words[1]).performClick();
                }
                break;
            case "back":
                if (dialog() != null) dialog().onBackPressed();
                else front().onBackPressed();
                break;
            case "grant":
                grant = Boolean.parseBoolean(words[1]);
                break;
            case "pick":
                pick(words.length > 1 ? words[1] : null);
                break;
            case "link":
                WebView web = find(window(), WebView.class);
                if (!shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, words[1])) web.loadUrl(words[1]);
                break;
            case "log":
                List<ShadowLog.LogItem> logs = ShadowLog.getLogs();
                for (ShadowLog.LogItem l : logs.subList(Math.min(logsShown, logs.size()), logs.size())) {
                    if (l.tag.contains(words[1])) System.out.println("[log] " + l.tag + ": " + l.msg);
                }
                logsShown = logs.size();
                break;
            case "wait":
                until(() -> false, Long.parseLong(words[1]));
                break;
            default:
                throw new IllegalArgumentException("unknown action: " + line);
        }
        settle();
        return ret;
    }

    /** The view of that id name in the window in front, once there (5 s at most). */
    View view(String name) throws InterruptedException {
        View[] v = new View[1];
        if (!until(() -> (v[0] = window().findViewById(id(name))) != null, 5000)) throw new IllegalArgumentException("no view " + name);
        return v[0];
    }

    /**
     * Runs the app (the system's part too) until check holds, at most ms; whether it held. The
     * main looper's clock goes on as the real one does, which the app's other threads keep.
     */
    public boolean until(BooleanSupplier check, long ms) throws InterruptedException {
        long now = System.currentTimeMillis();
        for (long end = now + ms; !check.getAsBoolean(); ) {
            if (now >= end) return false;
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(System.currentTimeMillis() - now));
            now = System.currentTimeMillis();
            follow();
            show();
        }
        return true;
    }

    /** Runs the app until the engine gets method, at most ms: the payload of the first such message not awaited yet, or null. */
    public String await(String method, long ms) throws InterruptedException {
        String[] payload = new String[1];
        until(() -> {
            synchronized (UnityPlayer.messages) {
                for (Iterator<String> i = UnityPlayer.messages.iterator(); i.hasNext(); ) {
                    String m = i.next();
                    int open = m.indexOf('(');
                    if (!m.substring(0, open).endsWith("." + method)) continue;
                    i.remove();
                    payload[0] = m.substring(open + 1, m.length() - 1);
                    return true;
                }
                return false;
            }
        }, ms);
        return payload[0];
    }

    Object call(List<String> words) throws Exception {
        String name = words.remove(0);
        Object target = null;
        Class<?> cls;
        int dot = name.lastIndexOf('.');
        if (dot > 0) {
            cls = findClass(name.substring(0, dot));
            name = name.substring(dot + 1);
        } else {
            cls = Class.forName(app().getString(com.torbenix.launch.R.string.UnityPlayerActivity2));
            for (ActivityController<? extends Activity> c : stack) {
                if (cls.isInstance(c.get())) target = c.get();
            }
        }
        for (Method m : cls.getMethods()) {
            if (!m.getName().equals(name) || m.getParameterCount() != words.size()) continue;
            if (target == null && !Modifier.isStatic(m.getModifiers())) continue;
            Object[] args = new Object[words.size()];
            for (int i = 0; i < args.length; i++) args[i] = convert(words.get(i), m.getParameterTypes()[i]);
            lastCall = System.currentTimeMillis();
            Object ret = m.invoke(target, args);
            if (m.getReturnType() != void.class) System.out.println("= " + (ret instanceof Object[] ? Arrays.toString((Object[]) ret) : ret));
            return ret;
        }
        throw new IllegalArgumentException("no method " + name + " with " + words.size() + " arguments in " + cls.getSimpleName());
    }

    static Class<?> findClass(String name) throws ClassNotFoundException {
        for (String p : STATIC_PACKAGES) {
            try {
                return Class.forName(p + name);
            } catch (ClassNotFoundException ignored) {
            }
        }
        return Class.forName(name);
    }

    static Object convert(String s, Class<?> type) {
        if (type == int.class) return Integer.parseInt(s);
        if (type == long.class) return Long.parseLong(s);
        if (type == float.class) return Float.parseFloat(s);
        if (type == double.class) return Double.parseDouble(s);
        if (type == boolean.class) return Boolean.parseBoolean(s);
        return s;
    }

    static List<String> split(String s) {
        List<String> out = new ArrayList<>();
        int i = 0;
        while (i < s.length()) {
            if (s.charAt(i) == ' ') {
                i++;
            } else if (s.charAt(i) == '\'') {
                int end = s.indexOf('\'', i + 1);
                if (end < 0) end = s.length();
                out.add(s.substring(i + 1, end));
                i = end + 1;
            } else {
                int end = s.indexOf(' ', i);
                if (end < 0) end = s.length();
                out.add(s.substring(i, end));
                i = end;
            }
        }
        return out;
    }

    static int id(String name) {
        Resources res = app().getResources();
        if (name.startsWith("android:")) return res.getIdentifier(name.substring(8), "id", "android");
        int id = res.getIdentifier(name, "id", app().getPackageName());
        return id != 0 ? id : res.getIdentifier(name, "id", "android");
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    public Activity front() {
        return stack.get(stack.size() - 1).get();
    }

    /** The topmost dialog that is still showing. */
    public Dialog dialog() {
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; i >= 0; i--) if (shown.get(i).isShowing()) return shown.get(i);
        return null;
    }

    static PopupWindow popup() {
        PopupWindow p = shadowOf(app()).getLatestPopupWindow();
        return p != null && p.isShowing() ? p : null;
    }

    View window() {
        Dialog d = dialog();
        return popup() != null ? popup().getContentView() : d != null ? d.getWindow().getDecorView() : front().getWindow().getDecorView();
    }

    /** Runs the main looper, then does the system's part until nothing more happens; prints what changed. */
    void settle() {
        shadowOf(Looper.getMainLooper()).idle();
        while (follow()) shadowOf(Looper.getMainLooper()).idle();
        show();
    }

    /** Prints the screen/dialog in front if it changed (or is a new one), new toasts, notifications and clipboard text. */
    void show() {
        Dialog d = dialog();
        String now = front().getClass().getSimpleName() + (d == null ? "" : " | dialog " + d.getClass().getSimpleName() + title(d))
                + (popup() != null ? " | drop-down list" : "");
        if (!now.equals(lastFront) || front() != lastActivity) System.out.println("[front] " + now);
        lastFront = now;
        lastActivity = front();
        for (; toasts < ShadowToast.shownToastCount(); toasts++) {
            System.out.println("[toast] " + ShadowToast.getTextOfLatestToast());
        }
        for (Notification n : shadowOf(app().getSystemService(NotificationManager.class)).getAllNotifications()) {
            if (shown.add(n)) System.out.println("[notification] " + n.extras.get(Notification.EXTRA_TITLE) + ": " + n.extras.get(Notification.EXTRA_TEXT));
        }
        ClipData clip = app().getSystemService(ClipboardManager.class).getPrimaryClip();
        String copied = clip == null ? null : String.valueOf(clip.getItemAt(0).getText());
        if (copied != null && !copied.equals(lastClip)) System.out.println("[clipboard] " + copied);
        lastClip = copied;
    }

    static String title(Dialog d) {
        View t = d.findViewById(android.R.id.title);
        if (t == null) t = d.findViewById(id("android:alertTitle"));
        return t instanceof TextView ? " \"" + ((TextView) t).getText() + "\"" : "";
    }

    /**
     * The system's part: answers permission requests, opens activities and services that were
     * started, closes finished activities and hands their result back. True if anything changed.
     */
    boolean follow() {
        boolean changed = false;
        for (ActivityController<? extends Activity> c : new ArrayList<>(stack)) {
            ShadowActivity sa = shadowOf(c.get());
            ShadowActivity.PermissionsRequest p = sa.getLastRequestedPermission();
            if (p != null && !answered.contains(p)) {
                answered.add(p);
                answer(p.requestedPermissions);
                c.get().onRequestPermissionsResult(p.requestCode, p.requestedPermissions, answers(p.requestedPermissions.length));
                changed = true;
            }
            ShadowActivity.IntentForResult r;
            while ((r = sa.getNextStartedActivityForResult()) != null) {
                changed = true;
                Intent i = r.intent;
                handled.add(i);
                if ("android.content.pm.action.REQUEST_PERMISSIONS".equals(i.getAction())) {
                    String[] names = i.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES");
                    answer(names);
                    Intent answer = new Intent().putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", names)
                            .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", answers(names.length));
                    shadowOf(front()).receiveResult(i, Activity.RESULT_OK, answer);
                } else {
                    // the started lists are the app's, not c's: the activity in front asked
                    open(i, stack.get(stack.size() - 1));
                }
            }
        }
        Intent next;
        while ((next = shadowOf(app()).getNextStartedService()) != null) {
            changed = true;
            startService(next);
        }
        while ((next = shadowOf(app()).getNextStartedActivity()) != null) {
            changed = true;
            Intent i = next;
            if (!handled.removeIf(h -> h == i)) open(i, null);
        }
        for (ActivityController<? extends Activity> c : new ArrayList<>(stack)) {
            if (!c.get().isFinishing()) continue;
            changed = true;
            boolean wasFront = c.get() == front();
            ActivityController<? extends Activity> caller = callers.remove(c);
            if (c.get().isChangingConfigurations()) continue;
            // the system takes away the windows of a finished activity: its dialogs go with it
            for (Dialog d : ShadowDialog.getShownDialogs()) {
                Context owner = d.getContext();
                while (owner instanceof ContextWrapper && !(owner instanceof Activity)) owner = ((ContextWrapper) owner).getBaseContext();
                if (owner == c.get() && d.isShowing()) d.dismiss();
            }
            c.pause().stop().destroy();
            stack.remove(c);
            if (caller != null && stack.contains(caller)) {
                shadowOf(caller.get()).receiveResult(c.getIntent(), shadowOf(c.get()).getResultCode(), shadowOf(c.get()).getResultIntent());
            }
            if (wasFront && !stack.isEmpty()) stack.get(stack.size() - 1).restart().resume();
        }
        return changed;
    }

    /** Creates a service of the manifest that the app started (once) and hands it the intent. */
    void startService(Intent i) {
        try {
            app().getPackageManager().getServiceInfo(i.getComponent(), 0);
            @SuppressWarnings("unchecked")
            Class<? extends Service> cls = (Class<? extends Service>) Class.forName(i.getComponent().getClassName());
            services.computeIfAbsent(cls.getName(), n -> Robolectric.buildService(cls, i).create()).withIntent(i).startCommand(0, services.size());
            System.out.println("[service] " + cls.getSimpleName());
        } catch (Exception e) {
            System.out.println("[service] not started: " + i);
        }
    }

    void open(Intent i, ActivityController<? extends Activity> caller) {
        if (i.getComponent() == null) {
            System.out.println("[intent] " + i);
            outside = i;
            outsideCaller = caller;
            return;
        }
        try {
            @SuppressWarnings("unchecked")
            Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(i.getComponent().getClassName());
            if (!stack.isEmpty() && !front().isFinishing()) stack.get(stack.size() - 1).pause();
            ActivityController<? extends Activity> c = Robolectric.buildActivity(cls, i).setup();
            stack.add(c);
            if (caller != null) callers.put(c, caller);
        } catch (ClassNotFoundException e) {
            System.out.println("[intent] no class " + i.getComponent().getClassName());
        }
    }

    /**
     * The user's answer to a permission request; after a first refusal the system offers a
     * rationale, after a second it asks no more.
     */
    void answer(String[] permissions) {
        if (grant) shadowOf(app()).grantPermissions(permissions);
        for (String p : permissions) {
            shadowOf(app().getPackageManager()).setShouldShowRequestPermissionRationale(p, !grant && refused.add(p));
        }
        listHeld();
    }

    int[] answers(int n) {
        int[] results = new int[n];
        Arrays.fill(results, grant ? 0 : -1);
        return results;
    }

    /**
     * Robolectric's package manager counts each permission the manifest lists as the app's: there
     * it lists only those that the app holds.
     */
    void listHeld() {
        PackageInfo info = shadowOf(app().getPackageManager()).getInternalMutablePackageInfo(app().getPackageName());
        if (manifest == null) manifest = info.requestedPermissions;
        List<String> held = new ArrayList<>();
        for (String p : manifest) {
            if (app().checkSelfPermission(p) == 0) held.add(p);
        }
        info.requestedPermissions = held.toArray(new String[0]);
        info.requestedPermissionsFlags = new int[held.size()];
    }

    /**
     * The other app's answer to the outside request: a camera or crop screen writes the file to
     * the output the request names, a picker returns its URI; no file cancels.
     */
    void pick(String file) throws Exception {
        if (outside == null) throw new IllegalStateException("no outside request to answer");
        Intent request = outside;
        outside = null;
        Uri out = file == null ? null : request.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        if (out != null) {
            try (OutputStream o = app().getContentResolver().openOutputStream(out)) {
                Files.copy(Paths.get(file), o);
            }
        }
        Intent data = file == null ? null : out != null ? new Intent() : new Intent().setData(Uri.fromFile(new File(file)));
        shadowOf(outsideCaller.get()).receiveResult(request, file == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK, data);
    }

    static <T> T find(View v, Class<T> type) {
        if (type.isInstance(v)) return type.cast(v);
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            T t = find(((ViewGroup) v).getChildAt(i), type);
            if (t != null) return t;
        }
        return null;
    }

    /**
     * The device: the app's runtime permissions not granted yet (normal ones granted on
     * install), a browser, a camera app that also offers the crop screen, one shared storage
     * (Robolectric keeps the public folders apart) with this machine's free space, a battery, and
     * a media player that plays any sound for a second (Robolectric decodes none).
     */
    void device() throws Exception {
        shadowOf(app()).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE);
        listHeld();
        ShadowPackageManager pm = shadowOf(app().getPackageManager());
        ComponentName browser = new ComponentName("com.android.browser", "com.android.browser.Browser");
        pm.addActivityIfNotPresent(browser);
        IntentFilter web = new IntentFilter(Intent.ACTION_VIEW);
        web.addCategory(Intent.CATEGORY_DEFAULT);
        web.addDataScheme("http");
        web.addDataScheme("https");
        pm.addIntentFilterForActivity(browser, web);
        pm.setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        ComponentName camera = new ComponentName("com.android.camera", "com.android.camera.Camera");
        pm.addActivityIfNotPresent(camera);
        IntentFilter shoot = new IntentFilter(MediaStore.ACTION_IMAGE_CAPTURE);
        IntentFilter crop = new IntentFilter("com.android.camera.action.CROP");
        crop.addDataType("image/*");
        for (IntentFilter f : new IntentFilter[]{shoot, crop}) {
            f.addCategory(Intent.CATEGORY_DEFAULT);
            pm.addIntentFilterForActivity(camera, f);
        }
        File storage = Environment.getExternalStoragePublicDirectory("");
        ShadowEnvironment.setExternalStorageDirectory(storage.toPath());
        ShadowStatFs.registerStats(storage, (int) (storage.getTotalSpace() / ShadowStatFs.BLOCK_SIZE),
                (int) (storage.getFreeSpace() / ShadowStatFs.BLOCK_SIZE), (int) (storage.getUsableSpace() / ShadowStatFs.BLOCK_SIZE));
        app().sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("level", 80).putExtra("scale", 100));
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
    }
}
