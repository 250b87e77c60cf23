package com.ixsazo.tow;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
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
 * type viewIdName text         into the window in front (dialog or activity)
 * tap viewIdName
 * tap listViewIdName row      a row of a list (from 0)
 * wait ms
 * </pre>
 * Arguments are split at spaces; 'quoted text' is one argument. Lines starting with # are
 * skipped. After each line the main looper runs and the screen/dialog/drop-down list in front is
 * printed, and the latest toast if a new one showed; the engine stand-in prints each message it gets.
 */
@RunWith(RobolectricTestRunner.class)
public class AppDriver {
    static final String[] STATIC_PACKAGES = {"com.torbenix.m1.", "com.torbenix.launch.", "com.torbenix.lss."};

    final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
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
    void start(Class<? extends Activity> first) {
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

    void act(String line) throws Exception {
        String[] words = line.split("\\s+", 3);
        switch (words[0]) {
            case "call":
                call(split(line.substring(4).trim()));
                break;
            case "type":
                View v = window().findViewById(id(words[1]));
                if (v == null) throw new IllegalArgumentException("no view " + words[1]);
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

    void tap(String name) {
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
            if (m.getReturnType() != void.class) System.out.println("= " + ret);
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
        int id = res.getIdentifier(name, "id", RuntimeEnvironment.getApplication().getPackageName());
        return id != 0 ? id : res.getIdentifier(name, "id", "android");
    }

    Activity front() {
        return stack.get(stack.size() - 1).get();
    }

    Dialog dialog() {
        Dialog d = ShadowDialog.getLatestDialog();
        return d != null && d.isShowing() ? d : null;
    }

    View window() {
        android.widget.PopupWindow p = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        if (p != null && p.isShowing()) return p.getContentView();
        Dialog d = dialog();
        return d != null ? d.getWindow().getDecorView() : front().getWindow().getDecorView();
    }

    int toasts;

    /** Runs the main looper, then does the system's part until nothing more happens. */
    void settle() {
        shadowOf(Looper.getMainLooper()).idle();
        while (follow()) shadowOf(Looper.getMainLooper()).idle();
        Dialog d = dialog();
        String now = front().getClass().getSimpleName() + (d == null ? "" : " | dialog " + d.getClass().getSimpleName()
                + title(d));
        android.widget.PopupWindow p = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        if (p != null && p.isShowing()) now += " | drop-down list";
        if (!now.equals(lastFront)) System.out.println("[front] " + now);
        lastFront = now;
        if (org.robolectric.shadows.ShadowToast.shownToastCount() != toasts) {
            toasts = org.robolectric.shadows.ShadowToast.shownToastCount();
            System.out.println("[toast] " + org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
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
                shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(p.requestedPermissions);
                int[] results = new int[p.requestedPermissions.length];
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
                    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(names);
                    Intent answer = new Intent().putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", names)
                            .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[names.length]);
                    sa.receiveResult(i, Activity.RESULT_OK, answer);
                } else {
                    // the started lists are the app's, not c's: the activity in front asked
                    open(i, stack.get(stack.size() - 1));
                }
            }
        }
        Intent next;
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

    final List<Intent> handled = new ArrayList<>();
    final List<ShadowActivity.PermissionsRequest> answered = new ArrayList<>();
    final java.util.Map<ActivityController<? extends Activity>, ActivityController<? extends Activity>> callers = new java.util.HashMap<>();

    void open(Intent i, ActivityController<? extends Activity> caller) {
        if (i.getComponent() == null) {
            System.out.println("[intent] " + i);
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
}
