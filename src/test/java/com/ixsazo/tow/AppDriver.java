package com.ixsazo.tow;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.torbenix.launch.LaunchActivity;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowStatFs;

import standin.SdkBackend;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * The start: runs the app under Robolectric, doing the engine's part and a person's taps. It
 * starts the backend stand-in (unless one runs already; system property "backend" gives its
 * options, or "off" for none), launches LaunchActivity, grants its permissions as a user would, follows into the engine
 * activity, then runs the script named by the system property "script", one action a line:
 * <pre>
 * call Method args...          an engine activity method (EmaEntry), or
 * call Class.method args...    a static method of com.torbenix.m1 / launch / lss
 * type viewIdName text         into the window in front (dialog or activity); android:custom is
 *                              the text field that a dialog was given (AlertDialog.setView)
 * tap viewIdName
 * tap listViewIdName row      a row of a list (from 0)
 * back                         the back key, on the window in front
 * wait ms
 * grant true|false             how the user answers permission requests from now on
 * pick [file]                  answers the last outside request (picker, camera, crop) with file; none cancels
 * link url                     the user follows a link on the web page in front
 * log text                     prints what the app logged since the last "log" under tags containing text
 * </pre>
 * Arguments are split at spaces; 'quoted text' is one argument. Lines starting with # are
 * skipped. After each line the main looper runs and the screen/dialog/drop-down list in front is
 * printed, and the latest toast if a new one showed; the engine stand-in prints each message it gets.
 */
@RunWith(RobolectricTestRunner.class)
public class AppDriver {
    static final String[] STATIC_PACKAGES = {"com.torbenix.m1.", "com.torbenix.launch.", "com.torbenix.lss."};

    final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
    /** How the user answers the system's permission requests. */
    public boolean grant = true;
    String lastFront = "";

    public static void main(String[] args) {
        if (args.length > 0 && !args[0].isEmpty()) System.setProperty("script", args[0]);
        Result result = JUnitCore.runClasses(AppDriver.class);
        result.getFailures().forEach(f -> System.out.println(f.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        String backend = System.getProperty("backend", "").trim();
        try {
            if (!backend.equals("off")) new SdkBackend(SdkBackend.PORT, backend.isEmpty() ? new String[0] : backend.split("\\s+"));
        } catch (java.net.BindException e) {
            System.out.println("[backend] one runs already on port " + SdkBackend.PORT + ": using it");
        }
        start(LaunchActivity.class);
        String script = System.getProperty("script");
        if (script == null) return;
        for (String line : Files.readAllLines(Paths.get(script))) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) continue;
            System.out.println("> " + line);
            act(line);
            settle();
        }
    }

    /** Launches the first activity and, as a user would, grants what it asks. */
    public void start(Class<? extends Activity> first) {
        try {
            device();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        synchronized (com.unity3d.player.UnityPlayer.messages) {
            com.unity3d.player.UnityPlayer.messages.clear();
        }
        // a browser, as a phone has one, for the web pages the app opens
        android.content.ComponentName browser = new android.content.ComponentName("com.android.browser", "com.android.browser.Browser");
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(browser);
        android.content.IntentFilter web = new android.content.IntentFilter(Intent.ACTION_VIEW);
        web.addCategory(Intent.CATEGORY_DEFAULT);
        web.addDataScheme("http");
        web.addDataScheme("https");
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(browser, web);
        // granted on install, as normal permissions are
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.INTERNET,
                android.Manifest.permission.ACCESS_NETWORK_STATE);
        stack.add(Robolectric.buildActivity(first).setup());
        settle();
        View image = front().findViewById(id("image_pm"));
        if (image != null && image.getVisibility() == View.VISIBLE) {
            image.performClick();
            settle();
            tap("button1");
            settle();
        }
    }

    public void act(String line) throws Exception {
        String[] words = line.split("\\s+", 3);
        switch (words[0]) {
            case "call":
                call(split(line.substring(4).trim()));
                break;
            case "type":
                View v = window().findViewById(id(words[1]));
                if (v == null) throw new IllegalArgumentException("no view " + words[1]);
                if (v instanceof android.view.ViewGroup) v = ((android.view.ViewGroup) v).getChildAt(0); // a dialog's own view
                ((TextView) v).setText(words.length > 2 ? words[2] : "");
                break;
            case "tap":
                if (words.length > 2) {
                    // a row of a list: tap listViewIdName rowNumber (from 0)
                    android.widget.AdapterView<?> list = (android.widget.AdapterView<?>) window().findViewById(id(words[1]));
                    int row = Integer.parseInt(words[2]);
                    list.performItemClick(list.getAdapter().getView(row, null, list), row, list.getItemIdAtPosition(row));
                } else {
                    tap(words[1]);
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
                long end = System.currentTimeMillis() + Long.parseLong(words[1]);
                while (System.currentTimeMillis() < end) {
                    Thread.sleep(20);
                    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
                    follow();
                }
                break;
            default:
                throw new IllegalArgumentException("unknown action: " + line);
        }
    }

    public void tap(String name) {
        View v = window().findViewById(id(name));
        if (v == null) throw new IllegalArgumentException("no view " + name);
        v.performClick();
    }

    void call(List<String> words) throws Exception {
        String name = words.remove(0);
        Object target = null;
        Class<?> cls;
        int dot = name.lastIndexOf('.');
        if (dot > 0) {
            cls = findClass(name.substring(0, dot));
            name = name.substring(dot + 1);
        } else {
            cls = Class.forName(RuntimeEnvironment.getApplication().getString(com.torbenix.launch.R.string.UnityPlayerActivity2));
            for (ActivityController<? extends Activity> c : stack) {
                if (cls.isInstance(c.get())) target = c.get();
            }
        }
        for (Method m : cls.getMethods()) {
            if (!m.getName().equals(name) || m.getParameterCount() != words.size()) continue;
            if (target == null && !Modifier.isStatic(m.getModifiers())) continue;
            Object[] args = new Object[words.size()];
            for (int i = 0; i < args.length; i++) args[i] = convert(words.get(i), m.getParameterTypes()[i]);
            Object ret = m.invoke(target, args);
            if (m.getReturnType() != void.class) System.out.println("= " + (ret instanceof Object[] ? java.util.Arrays.toString((Object[]) ret) : ret));
            return;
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

    int id(String name) {
        android.content.res.Resources res = RuntimeEnvironment.getApplication().getResources();
        if (name.startsWith("android:")) return res.getIdentifier(name.substring(8), "id", "android");
        int id = res.getIdentifier(name, "id", RuntimeEnvironment.getApplication().getPackageName());
        return id != 0 ? id : res.getIdentifier(name, "id", "android");
    }

    public Activity front() {
        return stack.get(stack.size() - 1).get();
    }

    public Dialog dialog() {
        Dialog d = ShadowDialog.getLatestDialog();
        return d != null && d.isShowing() ? d : null;
    }

    View window() {
        android.widget.PopupWindow p = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        if (p != null && p.isShowing()) return p.getContentView();
        Dialog d = dialog();
        return d != null ? d.getWindow().getDecorView() : front().getWindow().getDecorView();
    }

    /** Runs the main looper, then does the system's part until nothing more happens. */
    public void settle() {
        shadowOf(Looper.getMainLooper()).idle();
        while (follow()) shadowOf(Looper.getMainLooper()).idle();
        Dialog d = dialog();
        String now = front().getClass().getSimpleName() + (d == null ? "" : " | dialog " + d.getClass().getSimpleName()
                + title(d));
        android.widget.PopupWindow p = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        if (p != null && p.isShowing()) now += " | drop-down list";
        if (!now.equals(lastFront)) System.out.println("[front] " + now);
        lastFront = now;
        for (; toasts < org.robolectric.shadows.ShadowToast.shownToastCount(); toasts++) {
            System.out.println("[toast] " + org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        }
        android.app.NotificationManager nm = RuntimeEnvironment.getApplication().getSystemService(android.app.NotificationManager.class);
        for (android.app.Notification n : shadowOf(nm).getAllNotifications()) {
            if (shown.add(n)) System.out.println("[notification] " + n.extras.get(android.app.Notification.EXTRA_TITLE) + ": " + n.extras.get(android.app.Notification.EXTRA_TEXT));
        }
    }

    int toasts;
    final java.util.Set<android.app.Notification> shown = java.util.Collections.newSetFromMap(new java.util.IdentityHashMap<>());
    final java.util.Map<String, org.robolectric.android.controller.ServiceController<?>> services = new java.util.HashMap<>();

    /** Creates a service of the manifest that the app started (once) and hands it the intent. */
    void startService(Intent i) {
        try {
            RuntimeEnvironment.getApplication().getPackageManager().getServiceInfo(i.getComponent(), 0);
            @SuppressWarnings("unchecked")
            Class<? extends android.app.Service> cls = (Class<? extends android.app.Service>) Class.forName(i.getComponent().getClassName());
            services.computeIfAbsent(cls.getName(), n -> Robolectric.buildService(cls, i).create()).withIntent(i).startCommand(0, services.size());
            System.out.println("[service] " + cls.getSimpleName());
        } catch (Exception e) {
            System.out.println("[service] not started: " + i);
        }
    }

    static String title(Dialog d) {
        View t = d.findViewById(android.R.id.title);
        if (t == null) t = d.findViewById(d.getContext().getResources().getIdentifier("alertTitle", "id", "android"));
        return t instanceof TextView ? " \"" + ((TextView) t).getText() + "\"" : "";
    }

    /**
     * The system's part: answers permission requests as granted, opens activities that were
     * started, closes finished ones and hands their result back. True if anything changed.
     */
    boolean follow() {
        boolean changed = false;
        for (ActivityController<? extends Activity> c : new ArrayList<>(stack)) {
            ShadowActivity sa = shadowOf(c.get());
            ShadowActivity.PermissionsRequest p = sa.getLastRequestedPermission();
            if (p != null && !answered.contains(p)) {
                answered.add(p);
                answer(p.requestedPermissions);
                int[] results = answers(p.requestedPermissions.length);
                c.get().onRequestPermissionsResult(p.requestCode, p.requestedPermissions, results);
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
        while ((next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            changed = true;
            startService(next);
        }
        while ((next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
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
                android.content.Context owner = d.getContext();
                while (owner instanceof android.content.ContextWrapper && !(owner instanceof Activity)) {
                    owner = ((android.content.ContextWrapper) owner).getBaseContext();
                }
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

    /**
     * The user's answer to a permission request; after a first refusal the system offers a
     * rationale, after a second it asks no more.
     */
    void answer(String[] permissions) {
        if (grant) shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permissions);
        for (String p : permissions) {
            shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setShouldShowRequestPermissionRationale(p, !grant && refused.add(p));
        }
        listHeld();
    }

    String[] manifest;

    /**
     * Robolectric's package manager counts each permission the manifest lists as the app's: there
     * it lists only those that the app holds.
     */
    void listHeld() {
        android.content.pm.PackageInfo info = shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).getInternalMutablePackageInfo(RuntimeEnvironment.getApplication().getPackageName());
        if (manifest == null) manifest = info.requestedPermissions;
        List<String> held = new ArrayList<>();
        for (String p : manifest) {
            if (RuntimeEnvironment.getApplication().checkSelfPermission(p) == 0) held.add(p);
        }
        info.requestedPermissions = held.toArray(new String[0]);
        info.requestedPermissionsFlags = new int[held.size()];
    }

    final java.util.Set<String> refused = new java.util.HashSet<>();

    int[] answers(int n) {
        int[] results = new int[n];
        java.util.Arrays.fill(results, grant ? 0 : -1);
        return results;
    }

    /** Runs the app (as "wait" does) until the engine gets method, at most ms; its line or null. */
    public String await(String method, long ms) throws Exception {
        for (long end = System.currentTimeMillis() + ms; System.currentTimeMillis() < end; ) {
            synchronized (com.unity3d.player.UnityPlayer.messages) {
                for (String m : com.unity3d.player.UnityPlayer.messages) {
                    if (m.contains("." + method + "(")) return m;
                }
            }
            act("wait 50");
        }
        return null;
    }

    final List<Intent> handled = new ArrayList<>();
    final List<ShadowActivity.PermissionsRequest> answered = new ArrayList<>();
    final java.util.Map<ActivityController<? extends Activity>, ActivityController<? extends Activity>> callers = new java.util.HashMap<>();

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

    /** The last outside request for a result (picker, camera, crop screen) and who made it. */
    Intent outside;
    ActivityController<? extends Activity> outsideCaller;
    int logsShown;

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
            try (java.io.OutputStream o = RuntimeEnvironment.getApplication().getContentResolver().openOutputStream(out)) {
                Files.copy(Paths.get(file), o);
            }
        }
        Intent data = file == null ? null : out != null ? new Intent() : new Intent().setData(Uri.fromFile(new java.io.File(file)));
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
     * The device: the app's runtime permissions not granted yet, a camera app that also offers
     * the crop screen, one shared storage (Robolectric keeps the public folders apart) with this
     * machine's free space, a battery, and a media player that plays any sound for a second
     * (Robolectric decodes none).
     */
    void device() throws Exception {
        listHeld();
        ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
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
        java.io.File storage = android.os.Environment.getExternalStoragePublicDirectory("");
        ShadowEnvironment.setExternalStorageDirectory(storage.toPath());
        ShadowStatFs.registerStats(storage, (int) (storage.getTotalSpace() / ShadowStatFs.BLOCK_SIZE),
                (int) (storage.getFreeSpace() / ShadowStatFs.BLOCK_SIZE), (int) (storage.getUsableSpace() / ShadowStatFs.BLOCK_SIZE));
        RuntimeEnvironment.getApplication().sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("level", 80).putExtra("scale", 100));
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
    }
}
