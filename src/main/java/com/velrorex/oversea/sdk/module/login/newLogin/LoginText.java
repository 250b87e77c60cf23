package com.velrorex.oversea.sdk.module.login.newLogin;

import android.app.Activity;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.velrorex.oversea.sdk.base.ResourceUtil;

/**
 * Singleton that swaps the activity content to a web page with a back link.
 */
public class LoginText {

    private static LoginText loginText;

    private LoginText() {
    }

    /**
     * Synchronized so two callers cannot each create an instance.
     */
    public static synchronized LoginText getInstance() {
        if (loginText == null) {
            loginText = new LoginText();
        }
        return loginText;
    }

    /**
     * Replaces the whole activity content with ema_logintext and loads url into its WebView. An
     * empty url loads nothing, and the back text then returns to the login view.
     */
    public void setLogintext(Activity act,ResourceUtil mResourceUtil,String url){
        act.setContentView(mResourceUtil.getLayoutId("ema_logintext"));
        TextView backText = act.findViewById(mResourceUtil.getIdentifier("back_login_text", "id"));
        WebView webView = act.findViewById(mResourceUtil.getIdentifier("login_textweb", "id"));
        if (!TextUtils.isEmpty(url)) webView.loadUrl(url);
        backText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (TextUtils.isEmpty(url)) {
                    LoginView.getInstance().setLoginView(act, mResourceUtil);
                } else {
                    SignUp.getInstance().setSignUp(act, mResourceUtil);
                }
            }
        });
    }
}
