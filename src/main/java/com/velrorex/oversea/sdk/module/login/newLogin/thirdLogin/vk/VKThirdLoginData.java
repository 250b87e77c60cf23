/*
 * Describes the VK entry on the third-party login screen: its icon path, the key "vkontakte", and
 * the user type "17", the same code VKUser.getType returns and the one sent to loginVerify. Both
 * click paths start ThirdLoginManager.vkLogin only when the view's context is an Activity.
 * getClick passes no callback, while click supplies one that carries a successful result into
 * server login verification.
 */
package com.velrorex.oversea.sdk.module.login.newLogin.thirdLogin.vk;

import android.app.Activity;
import android.view.View;

import com.velrorex.oversea.sdk.base.CheckUrl;
import com.velrorex.oversea.sdk.base.EMALog;
import com.velrorex.oversea.sdk.base.ProgressUtil;
import com.velrorex.oversea.sdk.base.ThreadUtil;
import com.velrorex.oversea.sdk.base.ToastHelper;
import com.velrorex.oversea.sdk.module.login.newLogin.LoginView;
import com.velrorex.oversea.sdk.module.login.newLogin.thirdLogin.BaseThirdLoginData;
import com.velrorex.oversea.sdk.module.login.newLogin.thirdLogin.LoginThirdCallback;
import com.velrorex.oversea.sdk.module.login.newLogin.thirdLogin.OAuthUser;
import com.velrorex.oversea.sdk.module.login.newLogin.thirdLogin.ThirdLoginManager;

public class VKThirdLoginData implements BaseThirdLoginData {

    @Override
    public String getImage() {
        return "neocraft/img/vk_login_icon";
    }

    @Override
    public String getUserType() {
        return String.valueOf(17);
    }

    @Override
    public String loginKey() {
        return "vkontakte";
    }

    @Override
    public View.OnClickListener getClick() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(view.getContext() instanceof Activity){
                    ThirdLoginManager.getInstance().vkLogin(((Activity)view.getContext()));
                }
            }
        };
    }

    /**
     * On success, a progress dialog is opened on the UI thread, and loginVerify is called with the
     * VK user ID, the type "17" and the login check URL; exceptions there are only logged. On
     * failure, the error is shown as a toast and the progress dialog is closed.
     */
    @Override
    public void click(View view) {
        if (view.getContext() instanceof Activity) {
            ThirdLoginManager.getInstance().vkLogin(((Activity) view.getContext()), new LoginThirdCallback() {
                public void onSuccess(OAuthUser oAuthUser) {
                    EMALog.i("vkLogin OAuthUser:" + oAuthUser.getUserId());
                    try {
                        ThreadUtil.runInUiThread(new Runnable() {
                            @Override
                            public void run() {
                                ProgressUtil.getInstance().openProgressDialog(((Activity) view.getContext()));
                            }
                        });
                        LoginView.getInstance().loginVerify(oAuthUser.getUserId() , "", "17", "", CheckUrl.checkLogin());
                    } catch (Exception e) {
                        EMALog.i("vkLogin user is Exception:" + e.getLocalizedMessage());
                    }
                }

                public void onFailure(String error) {
                    ToastHelper.toast(((Activity) view.getContext()), error);
                    EMALog.d("onFilure:" + error);
                    ProgressUtil.getInstance().closeProgressDialog();
                }
            });
        }
    }
}
