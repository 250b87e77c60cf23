/*
 * Hosts a bottom-anchored dialog holding the Twitter login button, opened by EMAShareManager when
 * no Twitter session exists. onCreate builds and shows the dialog. Login success or failure
 * dismisses it, and the dismiss listener finishes the activity, so the activity lasts only as long
 * as the dialog. Login failures go to EMAShareManager's stored callback, and activity results are
 * forwarded to the button so the Twitter login flow can complete.
 */
package com.velrorex.oversea.sdk.module.share;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.velrorex.oversea.sdk.base.EMALog;
import com.velrorex.oversea.sdk.base.NEOChangeLanguage;
import com.twitter.sdk.android.core.Callback;
import com.twitter.sdk.android.core.Result;
import com.twitter.sdk.android.core.TwitterException;
import com.twitter.sdk.android.core.TwitterSession;
import com.twitter.sdk.android.core.identity.TwitterLoginButton;

public class TwitterLoginActivity extends Activity {
    private TwitterLoginButton loginButton;
    private Dialog dialog;
    private View contentView;


    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the base context with the app's chosen language before any resources load, so the
        // dialog's text follows that setting.
        super.attachBaseContext(NEOChangeLanguage.updateAppLanguage(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        View decorView = getWindow().getDecorView();
        show(decorView);


    }

    /**
     * 底部弹出Dialog
     */
    public void show(View view) {
        //使用先前设置好的ActionSheetDialogStyle样式的dialog
        dialog = new Dialog(this, getResources().getIdentifier("ActionSheetDialogStyle", "style", getPackageName()));
        //获取Dialog中的布局
        //填充对话框的布局
        contentView = LayoutInflater.from(this).inflate(getResources().getIdentifier("ema_share_layout", "layout", getPackageName()), null);
        // The style, layout and view ID are all looked up by name at run time; getIdentifier
        // returns 0 for a missing name, so renaming these resources breaks the lookup.
        loginButton = contentView.findViewById(getResources().getIdentifier("ema_twwitter_login_button", "id", getPackageName()));
        loginButton.setCallback(new Callback<TwitterSession>() {
            @Override
            public void success(Result<TwitterSession> result) {
                // Dismissing fires the listener set below, which finishes this activity; a
                // successful login does not itself open the tweet composer here.
                dialog.dismiss();
            }

            @Override
            public void failure(TwitterException exception) {
                dialog.dismiss();
                EMALog.d(exception.getLocalizedMessage()+" , "+exception.getMessage());

                EMAShareManager.getInstance().mShareCallBack.didError("Twwitter Login failure:"+exception.getMessage());
            }
        });

        dialog.setContentView(contentView);
        Window dialogWindow = dialog.getWindow();
        dialogWindow.setGravity(Gravity.BOTTOM);
        WindowManager.LayoutParams lp = dialogWindow.getAttributes();  //获取对话框当前的参数值
        // With bottom gravity, y moves the dialog 20 pixels up from the bottom edge.
        lp.y = 20;   //新位置Y坐标
        dialogWindow.setAttributes(lp);

        dialog.show();//显示对话框

        // This also finishes the activity when the user dismisses the dialog without logging in,
        // for example with the back key.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                TwitterLoginActivity.this.finish();
            }
        });


    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        try {
            // The login button needs this result to finish authentication; errors are printed
            // rather than passed on.
            loginButton.onActivityResult(requestCode, resultCode, data);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }
}
