/*
 * Hosts a blank, white, full-screen activity for VK login and passes outcomes to the callback
 * registered with ThirdLoginManager. onCreate sets up the layout and calls init, then login.
 * onVKLoginSuccess and onVKLoginFailure forward to that callback when one is set, then finish.
 * onStop marks the activity as having left the foreground, which closeSelf checks before
 * finishing.
 */
package com.velrorex.oversea.sdk.module.login.newLogin.thirdLogin.vk;

import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AppCompatActivity;

import com.velrorex.oversea.sdk.base.EMALog;
import com.velrorex.oversea.sdk.module.login.newLogin.thirdLogin.LoginThirdCallback;
import com.velrorex.oversea.sdk.module.login.newLogin.thirdLogin.OAuthUser;
import com.velrorex.oversea.sdk.module.login.newLogin.thirdLogin.ThirdLoginManager;

public class VKLoginActivity extends AppCompatActivity {
    /**
     * Set true by the first onStop and never cleared; it is the only condition closeSelf checks.
     */
    private boolean isLogin = false;

    public void init() {
        try {
            EMALog.i("VK init!!!");

        } catch (Exception e) {
            EMALog.i("VK init failed:" + e.getMessage());
        }
    }

    public void login() {
    }

    /**
     * The callback is looked up from ThirdLoginManager at call time; a null callback is skipped,
     * but the activity still finishes.
     */
    public void onVKLoginFailure(String message) {
        LoginThirdCallback callback = ThirdLoginManager.getInstance().getLoginThirdCallback();
        if (callback != null) {
            callback.onFailure(message);
        }
        EMALog.e("VK Activity to finish");
        finish();
        System.exit(0);
    }

    public void onVKLoginSuccess(OAuthUser user) {
        LoginThirdCallback callback = ThirdLoginManager.getInstance().getLoginThirdCallback();
        if (callback != null) {
            callback.onSuccess(user);
        }
        EMALog.e("VK Activity to finish");
        finish();
        System.exit(0);
    }

    @Override
     protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        RelativeLayout layout = new RelativeLayout(VKLoginActivity.this);
        RelativeLayout.LayoutParams vlp = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT
        );
        layout.setLayoutParams(vlp);
        layout.setBackgroundColor(Color.WHITE);
        setContentView(layout);
        init();
        login();
    }

    public static void checkLogin(LoginThirdCallback callback) {
    }

    /**
     * If the activity has been stopped once, finish runs about 50 ms later on the main thread;
     * before any onStop, the call does nothing.
     */
    public void closeSelf() {
        EMALog.i("vkLogin user is closeSelf:" + isLogin);
        if (isLogin) {
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    finish();
                }
            }, 50);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        EMALog.i("vkLogin onResume:");
    }

    @Override
    protected void onStop() {
        super.onStop();
        EMALog.i("vkLogin onStop:");
        isLogin = true;
    }
}
