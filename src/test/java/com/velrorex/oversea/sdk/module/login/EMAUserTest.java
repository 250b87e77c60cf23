package com.velrorex.oversea.sdk.module.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.velrorex.oversea.sdk.base.CheckUrl;
import com.velrorex.oversea.sdk.base.sharePreferences.PreferencesUtils;
import com.velrorex.oversea.sdk.callback.InitCallBack;
import com.velrorex.oversea.sdk.module.init.InitManager;
import com.velrorex.oversea.sdk.module.login.newLogin.EMALoginLayoutActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Proxy;

/** A login accepted on the login screen reaches the game as didLoginSuccess and is kept. */
@RunWith(RobolectricTestRunner.class)
public class EMAUserTest {

    @Test
    public void loginReplyFromTheLoginScreenLogsTheGameIn() throws Exception {
        CheckUrl.setServerUrl("http://127.0.0.1:1");
        try {
            Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
            PreferencesUtils.savePreferences(activity, "set_recall", "set_recall", "true");
            InitManager.getInstance().isActivite = "0";
            final UserInfo[] loggedIn = new UserInfo[1];
            InitCallBack callBack = (InitCallBack) Proxy.newProxyInstance(InitCallBack.class.getClassLoader(),
                    new Class<?>[]{InitCallBack.class}, (proxy, method, args) -> {
                        if (method.getName().equals("didLoginSuccess")) {
                            loggedIn[0] = (UserInfo) args[0];
                        }
                        return null;
                    });

            LoginManager.getInstance().login(activity, callBack);
            Intent screen = null;
            for (int i = 0; i < 250 && screen == null; i++) {
                Thread.sleep(20);
                screen = shadowOf(activity).getNextStartedActivity();
            }
            assertEquals(EMALoginLayoutActivity.class.getName(), screen.getComponent().getClassName());

            // what LoginView does with the backend's reply to the login form
            EMAUser.getInstance().setLoginInfo(activity, "{\"code\":0,\"msg\":\"ok\",\"data\":{\"account\":\"a1\","
                    + "\"token\":\"t1\",\"type\":\"0\",\"username\":\"u1\",\"nickname\":\"n1\"}}");
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals("a1", loggedIn[0].getAccount());
            assertEquals("t1", loggedIn[0].getAccessToken());
            assertEquals("n1", loggedIn[0].getNickName());
            assertTrue(EMAUser.getInstance().isLogin());
            assertTrue(PreferencesUtils.readFromPreferences(activity, "ema_user", "user_info").contains("\"a1\""));
        } finally {
            CheckUrl.setServerUrl(null);
        }
    }
}
