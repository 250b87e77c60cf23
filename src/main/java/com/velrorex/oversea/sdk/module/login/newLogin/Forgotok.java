/*
 * Shows a confirmation screen displaying the submitted email. One button goes to the main login
 * view and the back button returns to the forgot-password form. It holds no state beyond its
 * lazily created singleton.
 */
package com.velrorex.oversea.sdk.module.login.newLogin;

import android.app.Activity;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.velrorex.oversea.sdk.base.ResourceUtil;

/**
 * 忘记密码界面导出
 */
public class Forgotok {
    private static Forgotok forgotOk;

    private Forgotok() {
    }

    public static synchronized Forgotok getInstance() {
        if (forgotOk == null) {
            forgotOk = new Forgotok();
        }
        return forgotOk;
    }

    public void forgotOk(final Activity act, final ResourceUtil mResourceUtil, String userName) {

        act.setContentView(mResourceUtil.getLayoutId("ema_forgot_ok"));


        TextView back = act.findViewById(mResourceUtil.getIdentifier("back_forgot_ok", "id"));
        Button login = act.findViewById(mResourceUtil.getIdentifier("forgot_ok", "id"));
        TextView username = act.findViewById(mResourceUtil.getIdentifier("forgotok_email", "id"));
        // The name is displayed exactly as passed in; the login button then goes to the main login
        // view rather than the email login screen.
        username.setText(userName);
        login.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                LoginView.getInstance().setLoginView(act, mResourceUtil);
            }
        });
        back.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                ForgotPassWord.getInstance().forgotPassWord(act,mResourceUtil);
            }
        });


    }
}
