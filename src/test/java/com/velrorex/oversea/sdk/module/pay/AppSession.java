package com.velrorex.oversea.sdk.module.pay;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;

import com.torbenix.m1.EmaEntry;
import com.unity3d.player.UnityPlayer;
import com.velrorex.oversea.sdk.base.CheckUrl;
import com.velrorex.oversea.sdk.base.EMAUtil;
import com.velrorex.oversea.sdk.base.http.HttpRequestor;
import com.velrorex.oversea.sdk.module.login.EMAUser;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Predicate;

import standin.SdkBackend;

/**
 * The app as the engine drives it, against the backend stand-in: EmaEntry started and
 * initialized, a guest logged in as the login screen does it, the engine's messages read back.
 */
public class AppSession {
    public final SdkBackend backend;
    public EmaEntry entry;
    /** The debounce that Login, Pay and SwitchAccout share (EMAUtil.onCheck). */
    public static final String GLOBAL = "EMAUtil.onCheck";
    /** When each debounced SDK call (2 s per name) last ran, across tests. */
    static final Map<String, Long> lastCalls = new HashMap<>();

    public AppSession(String... options) throws Exception {
        backend = new SdkBackend(SdkBackend.PORT, options);
        synchronized (UnityPlayer.messages) {
            UnityPlayer.messages.clear();
        }
    }

    /** EmaEntry with Initialize(go, secret, 0, 1) done. */
    public AppSession start(String secret) {
        entry = Robolectric.buildActivity(EmaEntry.class).setup().get();
        entry.Initialize("go", secret, 0, 1);
        await("OnInitSuccess");
        return this;
    }

    /** Login, then on the login screen the guest login: its reply handed to EMAUser as LoginView does. */
    public void loginAsGuest() throws InterruptedException {
        call(GLOBAL, () -> entry.Login());
        started(i -> i.getComponent() != null && i.getComponent().getClassName().endsWith(".EMALoginLayoutActivity"));
        new Thread(() -> {
            try {
                HashMap<String, String> params = new HashMap<>();
                params.put("user_type", "5");
                params.put("username", EMAUtil.getBase64(EMAUtil.getDEVICE_ID(entry)).trim());
                EMAUser.getInstance().setLoginInfo(entry, new HttpRequestor().doPost(CheckUrl.checkLogin(), params));
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }).start();
    }

    /**
     * Runs an engine call once its SDK call's 2 s debounce is over. EMAManager's names share one
     * window: any of its calls restarts it, and a call of the name that opened it is dropped.
     */
    public void call(String sdkName, Runnable engineCall) throws InterruptedException {
        if (!sdkName.equals(GLOBAL) && !sdkName.equals("ema_pay_ok")) sdkName = "EMAManager.onCheck";
        long wait = lastCalls.getOrDefault(sdkName, 0L) + 2100 - System.currentTimeMillis();
        if (wait > 0) Thread.sleep(wait);
        engineCall.run();
        lastCalls.put(sdkName, System.currentTimeMillis());
    }

    /** The payload of the next engine message to go.method, waiting up to 15 s. */
    public String await(String method) {
        String prefix = "go." + method + "(";
        for (int i = 0; i < 750; i++) {
            synchronized (UnityPlayer.messages) {
                for (String m : UnityPlayer.messages) {
                    if (m.startsWith(prefix)) {
                        UnityPlayer.messages.remove(m);
                        return m.substring(prefix.length(), m.length() - 1);
                    }
                }
            }
            idle();
        }
        throw new AssertionError("no " + method + " in " + UnityPlayer.messages);
    }

    /** The next started activity that the test asks for (others are passed over), waiting up to 15 s. */
    public Intent started(Predicate<Intent> which) {
        for (int i = 0; i < 750; i++) {
            Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (intent != null && which.test(intent)) return intent;
            if (intent == null) idle();
        }
        throw new AssertionError("no such activity started");
    }

    /** Opens the next started activity of the given class. */
    public <T extends Activity> T open(Class<T> type) {
        Intent intent = started(i -> i.getComponent() != null && i.getComponent().getClassName().equals(type.getName()));
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** The dialog in front, waiting up to 15 s for one of the given class. */
    public <T extends Dialog> T dialog(Class<T> type) {
        for (int i = 0; i < 750; i++) {
            Dialog d = ShadowDialog.getLatestDialog();
            if (type.isInstance(d) && d.isShowing()) return type.cast(d);
            idle();
        }
        throw new AssertionError("no " + type.getSimpleName());
    }

    public void idle() {
        try {
            Thread.sleep(20);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20));
    }
}
