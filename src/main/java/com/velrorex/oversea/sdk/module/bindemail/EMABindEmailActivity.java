/*
 * Hosts either the email-binding screen or the reward-claim screen, chosen in onCreate from the
 * isOpenBind extra, and keeps the window in sticky immersive full screen. The chosen view
 * singleton fills the activity's content and does the rest of the work.
 */
package com.velrorex.oversea.sdk.module.bindemail;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.velrorex.oversea.sdk.base.EMALog;
import com.velrorex.oversea.sdk.base.NEOChangeLanguage;
import com.velrorex.oversea.sdk.base.ProgressUtil;
import com.velrorex.oversea.sdk.base.ResourceUtil;

public class EMABindEmailActivity extends Activity {
    private ResourceUtil mResourceUtil;
    @Override
    protected void attachBaseContext(Context base) {
        // The base context is passed through NEOChangeLanguage before any resource is looked up,
        // so layouts and strings load through the adjusted context.
        super.attachBaseContext(NEOChangeLanguage.updateAppLanguage(base));
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // This must come before setContentView, which the view singletons call below; requesting a
        // window feature after content is set throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        NEOChangeLanguage.setLanguage(this, NEOChangeLanguage.getLanguage(this));
        mResourceUtil = ResourceUtil.getInstance(this);
        // A missing extra counts as true, so the bind screen is the default.
        if (getIntent().getBooleanExtra("isOpenBind", true)) {
            BindEmailView.getInstance().showBindView(this, mResourceUtil);
        } else {//领取奖励
            // Extras that are absent arrive as null and are passed on unchanged.
            String serverId = getIntent().getStringExtra("server_id");
            String roleId = getIntent().getStringExtra("role_id");
            String exchangeId = getIntent().getStringExtra("path_id");
            ClaimRewardView.getInstance().showClaimRewardView(this, serverId, roleId, exchangeId, mResourceUtil);
        }
        Window window = getWindow();
        // The flags are applied once now and again whenever the system UI changes, because
        // revealing the bars clears them.
        setHideVirtualKey(window);
        window.getDecorView().setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
            @Override
            public void onSystemUiVisibilityChange(int visibility) {
                setHideVirtualKey(window);
            }
        });
    }

    public void setHideVirtualKey(Window window) {
        window.getDecorView().setSystemUiVisibility( View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View
                .SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View
                .SYSTEM_UI_FLAG_HIDE_NAVIGATION // hide nav bar
                | View.SYSTEM_UI_FLAG_FULLSCREEN // hide status bar
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
    }

    @Override
    public void onBackPressed() {
        EMALog.i("call onBackPressed!");
        finish();
    }

    @Override
    protected void onDestroy() {
        try {
            // Closes a progress dialog that bindEmail may still have open when the activity is
            // finished; an exception here is only printed, so super.onDestroy still runs.
            ProgressUtil.getInstance().closeProgressDialog(this);
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onDestroy();
    }


    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // The immersive flags are applied again on each focus gain, for example after a dialog
        // closes.
        if (hasFocus) {
            View decorView = getWindow().getDecorView();
            int uiOptions = View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View
                    .SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View
                    .SYSTEM_UI_FLAG_HIDE_NAVIGATION // hide nav bar
                    | View.SYSTEM_UI_FLAG_FULLSCREEN // hide status bar
                    | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY; // 设置沉浸式的属性
            decorView.setSystemUiVisibility(uiOptions);
        }
    }

    @Override
    protected void onPause() {
        EMALog.i("EMABindEmailActivity onPause");
        super.onPause();
    }

    @Override
    protected void onResume() {
        EMALog.i(" EMABindEmailActivity onResume");
        super.onResume();
    }

    @Override
    protected void onStart() {
        EMALog.i(" EMABindEmailActivity onStart");
        super.onStart();


    }

    @Override
    protected void onRestart() {
        EMALog.i(" EMABindEmailActivity onRestart");
        super.onRestart();
    }
}
