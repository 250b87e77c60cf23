package com.torbenix.m1;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.os.Looper;

import com.unity3d.player.UnityPlayer;
import com.velrorex.oversea.sdk.base.CheckUrl;
import com.velrorex.oversea.sdk.base.EMAUtil;
import com.velrorex.oversea.sdk.base.http.HttpRequestor;
import com.velrorex.oversea.sdk.base.sharePreferences.PreferencesUtils;
import com.velrorex.oversea.sdk.module.init.InitManager;
import com.velrorex.oversea.sdk.module.login.EMAUser;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import standin.SdkBackend;

/**
 * Test support for the SDK jobs: the engine's part. EmaEntry started and initialised against the
 * backend stand-in, a guest logged in as the login screen does it, engine messages awaited.
 */
public class Engine {

    public static EmaEntry start() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.INTERNET);
        EmaEntry entry = Robolectric.buildActivity(EmaEntry.class).setup().get();
        int mark = mark();
        entry.Initialize("goName", "com.ixsazo.tow", 0, 0, 1);
        await(mark, "OnInitSuccess");
        return entry;
    }

    /** Where the next engine message will be. */
    public static int mark() {
        synchronized (UnityPlayer.messages) {
            return UnityPlayer.messages.size();
        }
    }

    /** Runs the main looper until the engine gets method (after mark); its payload. */
    public static String await(int mark, String method) throws InterruptedException {
        String[] found = new String[1];
        until(() -> {
            synchronized (UnityPlayer.messages) {
                for (String m : UnityPlayer.messages.subList(mark, UnityPlayer.messages.size())) {
                    if (m.startsWith("goName." + method + "(")) {
                        found[0] = m.substring(m.indexOf('(') + 1, m.length() - 1);
                        return true;
                    }
                }
                return false;
            }
        });
        return found[0];
    }

    /** Runs the main looper until check holds (10 s at most). */
    public static void until(BooleanSupplier check) throws InterruptedException {
        for (int i = 0; !check.getAsBoolean(); i++) {
            if (i == 500) throw new AssertionError("timed out; engine got " + UnityPlayer.messages);
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** The stand-in's state field of that name (what it keeps from the requests). */
    @SuppressWarnings("unchecked")
    public static <T> T backendState(SdkBackend backend, String field) throws Exception {
        Field f = SdkBackend.class.getDeclaredField(field);
        f.setAccessible(true);
        return (T) f.get(backend);
    }

    static long lastLogin;

    /**
     * Logs a guest of the stand-in in as on a later start: the backend's guest login stored as
     * EMAUser keeps it, then Login, which logs the stored user in (no recall offer).
     */
    public static void guest(String deviceId) throws Exception {
        Map<String, String> params = new HashMap<>();
        params.put("username", EMAUtil.getBase64(deviceId).trim());
        params.put("user_type", "5");
        JSONObject reply = new JSONObject(new HttpRequestor().doPost(CheckUrl.checkLogin(), params));
        Activity activity = InitManager.getInstance().getActivity();
        EMAUser.getInstance().clearLoginInfo(activity);
        PreferencesUtils.savePreferences(activity, "ema_user", "user_info", reply.getJSONObject("data").toString());
        PreferencesUtils.savePreferences(activity, "set_recall", "set_recall", "true");
        Thread.sleep(Math.max(0, lastLogin + 2100 - System.currentTimeMillis())); // the SDK takes one call in 2 s
        lastLogin = System.currentTimeMillis();
        int mark = mark();
        ((EmaEntry) UnityPlayer.currentActivity).Login();
        await(mark, "OnLoginSuccess");
    }
}
