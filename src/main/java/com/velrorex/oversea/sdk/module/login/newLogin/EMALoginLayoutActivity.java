/*
 * Hosts the SDK's login screens in a full-screen activity whose content is swapped in by singleton
 * screen builders. An intent extra picks the first screen. When "isOpenLogin" is true or absent it
 * opens the login view; otherwise it opens the sign-up screen, fed with server, role and
 * custom-data extras. Pause, resume, destroy and activity results are forwarded to the platform
 * object when the manager reports the platform as open. Activity results also go to the
 * third-party login manager. Pressing back reports a cancelled login to the registered callback in
 * login mode, then finishes.
 */
package com.velrorex.oversea.sdk.module.login.newLogin;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import androidx.fragment.app.FragmentActivity;

import com.velrorex.oversea.sdk.base.EMALog;
import com.velrorex.oversea.sdk.base.NEOChangeLanguage;
import com.velrorex.oversea.sdk.base.ProgressUtil;
import com.velrorex.oversea.sdk.base.ResourceUtil;
import com.velrorex.oversea.sdk.module.EMAManager;
import com.velrorex.oversea.sdk.module.login.LoginManager;
import com.velrorex.oversea.sdk.module.login.newLogin.thirdLogin.ThirdLoginManager;
import com.velrorex.oversea.sdk.platform.NeoPlatform;

public class EMALoginLayoutActivity extends FragmentActivity {
    private final static String TAG = "EMATEST";

    /**
     * True when the activity was opened for login rather than sign-up; onBackPressed reads it to
     * decide whether a cancel is reported.
     */
    private boolean isOpenLogin;
    private ResourceUtil mResourceUtil;

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the base context with the language-adjusted one before the activity uses it, so
        // resources resolve in the SDK's chosen language.
        super.attachBaseContext(NEOChangeLanguage.updateAppLanguage(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Window window = getWindow();

        // The window flags and the no-title feature are set before any content view is installed,
        // because requestWindowFeature must run before setContentView, which the screen builders
        // call below.
        window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        NEOChangeLanguage.setLanguage(EMALoginLayoutActivity.this, NEOChangeLanguage.getLanguage(EMALoginLayoutActivity.this));

        mResourceUtil = ResourceUtil.getInstance(this);

        // Defaults to true, so an intent without the extra opens the login view.
        isOpenLogin = getIntent().getBooleanExtra("isOpenLogin", true);
        if (isOpenLogin) {
            LoginView.getInstance().setLoginView(this, mResourceUtil);
        } else {
            // Any of these extras is null if the caller omitted it; each is passed on unchanged.
            String serverId = getIntent().getStringExtra("server_id");
            String roleId = getIntent().getStringExtra("role_id");
            String roleName = getIntent().getStringExtra("role_name");
            String customData = getIntent().getStringExtra("custom_data");
            NeoUpdateSignUp.getInstance().setSignUp(this, mResourceUtil, serverId, roleId, roleName, customData);
        }

        // The listener re-applies the system UI visibility whenever it changes, for example when
        // the user swipes the bars back in.
        setHideVirtualKey(window);
        window.getDecorView().setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
            @Override
            public void onSystemUiVisibilityChange(int visibility) {
                setHideVirtualKey(window);
            }
        });
    }

    public void setHideVirtualKey(Window window) {
        // Uses the same visibility value as onWindowFocusChanged, so both paths leave the window
        // in one state.
        window.getDecorView().setSystemUiVisibility(5894);
    }

    @Override
    public void onBackPressed() {
        EMALog.i("call onBackPressed!");

        if (isOpenLogin) {
            if (LoginManager.getInstance().getmLoginCallBack() != null) {
                // In login mode the callback receives code 20002 with "Login cancel" when the user
                // backs out; in sign-up mode nothing is reported before finishing.
                LoginManager.getInstance().getmLoginCallBack().didLoginFail(20002, "Login cancel");
            }
        }

        finish();
    }

    @Override
    protected void onDestroy() {
        try {
            // Closes any progress dialog tied to this activity so it does not outlive the window;
            // exceptions are only printed, so super.onDestroy still runs.
            ProgressUtil.getInstance().closeProgressDialog(EMALoginLayoutActivity.this);
            if (EMAManager.getInstance().getIsOpenPlatform()) {
                NeoPlatform.getInstance().onDestroy();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onDestroy();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Re-applies the system UI value when focus returns, such as after a dialog or another app
        // closes.
        if (hasFocus) {
            Window window = getWindow();
            View decorView = window.getDecorView();
            decorView.setSystemUiVisibility(5894);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        try {
            if (EMAManager.getInstance().getIsOpenPlatform()) {
                NeoPlatform.getInstance().onActivityResult(requestCode, resultCode, data);
            }
            // Third-party login receives every result whatever the platform flag says; Throwable
            // is caught so a failing handler does not crash the activity.
            ThirdLoginManager.getInstance().onActivityResult(requestCode, resultCode, data);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onPause() {
        EMALog.i("EMALoginLayoutActivity onPause");
        if (EMAManager.getInstance().getIsOpenPlatform()) {
            NeoPlatform.getInstance().onPause();
        }
        super.onPause();
    }

    @Override
    protected void onResume() {
        EMALog.i(" EMALoginLayoutActivity onResume");
        if (EMAManager.getInstance().getIsOpenPlatform()) {
            NeoPlatform.getInstance().onResume();
        }
        super.onResume();
    }

    @Override
    protected void onStart() {
        EMALog.i(" EMALoginLayoutActivity onStart");
        super.onStart();
    }

    @Override
    protected void onRestart() {
        EMALog.i(" EMALoginLayoutActivity onRestart");
        super.onRestart();
    }
}
