/*
 * Single shared entry point for the Facebook, Google, Twitter and VK logins. init(Context) must
 * run first: it fetches each provider's singleton, initialises it with the context, and keeps the
 * context for logout. Each login method then runs an EMAUtil.onCheck guard and passes an Activity
 * and a LoginThirdCallback to the matching provider. Results that come back to an Activity are
 * routed to the providers by onActivityResult. For VK, the one-argument vkLogin wraps the flow in
 * a progress dialog and sends a successful user ID to LoginView for server verification.
 */
package com.velrorex.oversea.sdk.module.login.newLogin.thirdLogin;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.velrorex.oversea.sdk.base.CheckUrl;
import com.velrorex.oversea.sdk.base.EMALog;
import com.velrorex.oversea.sdk.base.EMAUtil;
import com.velrorex.oversea.sdk.base.ProgressUtil;
import com.velrorex.oversea.sdk.base.ThreadUtil;
import com.velrorex.oversea.sdk.base.ToastHelper;
import com.velrorex.oversea.sdk.module.login.newLogin.LoginView;
import com.velrorex.oversea.sdk.module.login.newLogin.thirdLogin.facebook.FacebookManager;
import com.velrorex.oversea.sdk.module.login.newLogin.thirdLogin.google.GooglePlusManager;
import com.velrorex.oversea.sdk.module.login.newLogin.thirdLogin.twitter.TwitterManager;
import com.velrorex.oversea.sdk.module.login.newLogin.thirdLogin.vk.VKLoginActivity;
import com.velrorex.oversea.sdk.module.login.newLogin.thirdLogin.vk.VkManager;
import com.google.firebase.FirebaseApp;

/**
 * vkontakte, facebook ,google, twitter
 */
public class ThirdLoginManager {
    /**
     * A provider field stays null if its getInstance call threw during init, and each use below
     * checks for null before calling it.
     */
    private FacebookManager mFacebook;
    private GooglePlusManager mGoogle;
    private TwitterManager mTwitter;
    private VkManager mVk;
    /**
     * Context saved by init and passed to FirebaseApp.initializeApp in logout; it is null until
     * init runs.
     */
    private Context act;

    private static ThirdLoginManager instance;
    /**
     * Callback from the latest two-argument vkLogin call, read back through getLoginThirdCallback.
     */
    private LoginThirdCallback mCallBack;

    private ThirdLoginManager() {
    }

    /**
     * Synchronized so that concurrent first calls build only one instance, which is then reused
     * for the rest of the process.
     */
    public static synchronized ThirdLoginManager getInstance() {
        if (instance == null) {
            instance = new ThirdLoginManager();
        }
        return instance;
    }

    public void init(Context context) {
        act = context;
        // Each provider is set up in its own try block, so an Exception from one is logged and the
        // rest still initialise. If init throws after getInstance returned, the field still holds
        // that provider.
        try {
            mFacebook = FacebookManager.getInstance();
            mFacebook.init(context);
        } catch (Exception e) {
            e.printStackTrace();
            EMALog.e("facebook loginManager is not exist,e:" + e.getMessage());
        }

        try {
            mGoogle = GooglePlusManager.getInstance();
            mGoogle.init(context);
        } catch (Exception e) {
            e.printStackTrace();
            EMALog.e("google loginManager is not exist,e:" + e.getMessage());
        }

        try {
            mTwitter = TwitterManager.getInstance();
            mTwitter.init(context);
        } catch (Exception e) {
            e.printStackTrace();
            EMALog.e("twitter loginManager is not exist,e:" + e.getMessage());
        }

        try {
            mVk = VkManager.getInstance();
            mVk.init(context);
        } catch (Exception e) {
            e.printStackTrace();
            EMALog.e("twitter loginManager is not exist,e:" + e.getMessage());
        }
    }

    /**
     * 3rd platform Google login
     *
     * @param activity param
     * @param callback callback
     */
    public void googleLogin(final Activity activity, final LoginThirdCallback callback) {
        // When EMAUtil.onCheck() returns true, or mGoogle is null, the call returns without ever
        // invoking the callback.
        if (EMAUtil.onCheck()) {
            return;
        }
        if (null != mGoogle) {
            mGoogle.login(activity, callback);
        }
    }

    /**
     * 3rd platform Facebook login
     *
     * @param activity account Activity param
     * @param callback callback
     */
    public void facebookLogin(final Activity activity, final LoginThirdCallback callback) {
        if (EMAUtil.onCheck()) {
            return;
        }
        if (null != mFacebook) {
            mFacebook.login(activity, callback);
        }
    }

    /**
     * 3rd platform Twitter login
     *
     * @param activity account Activity param
     * @param callback callback
     */
    public void twitterLogin(final Activity activity, final LoginThirdCallback callback) {
        if (EMAUtil.onCheck()) {
            return;
        }
        if (null != mTwitter) {
            // Anything thrown by the Twitter login, Errors included, reaches the caller only as an
            // onFailure message with the throwable's localized text.
            try {
                mTwitter.login(activity, callback);
            } catch (Throwable t) {
                callback.onFailure("Authorization failed:" + t.getLocalizedMessage());
            }
        }
    }

    /**
     * onActivityResult，think for call onActivityResult of 3rd platform
     *
     * @param requestCode param
     * @param resultCode param
     * @param data param
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Forwards every result to Facebook, Google and Twitter without looking at requestCode; VK
        // is not forwarded from here.
        if (null != mFacebook) {
            mFacebook.onActivityResult(requestCode, resultCode, data);
        }
        if (null != mGoogle) {
            mGoogle.onActivityResult(requestCode, resultCode, data);
        }
        if (null != mTwitter) {
            mTwitter.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * logout 3rd platform
     */
    public void logout() {
        // Only the Google session is signed out, and only when FirebaseApp.initializeApp with the
        // context saved by init returns an app; otherwise nothing happens.
        if (mGoogle != null) {
            if (FirebaseApp.initializeApp(act) != null) {
                mGoogle.logout();
            }
        }


        return;
    }

    /**
     * Delegates the VK session check straight to VKLoginActivity, without the onCheck guard or
     * mVk.
     */
    public void checkVK(final LoginThirdCallback callback) {
        VKLoginActivity.checkLogin(callback);
    }

    public void vkLogin(final Activity act) {
        if (!EMAUtil.onCheck("vk", act, true)) {
            // This dialog stays open until verification finishes or onFailure closes it.
            ProgressUtil.getInstance().openProgressDialog(act);
            // Success is not passed on to any caller: the user ID goes to LoginView.loginVerify
            // with CheckUrl.checkLogin(), while a failure shows a toast and closes the progress
            // dialog.
            vkLogin(act, new LoginThirdCallback() {
                @Override
                public void onSuccess(OAuthUser user) {
                    EMALog.i("vkLogin OAuthUser:" + user.getUserId());
                    try {
                        // The dialog is reopened through ThreadUtil.runInUiThread before
                        // verification starts; an exception from loginVerify is only logged.
                        ThreadUtil.runInUiThread(new Runnable() {
                            @Override
                            public void run() {
                                ProgressUtil.getInstance().openProgressDialog(act);
                            }
                        });
                        LoginView.getInstance().loginVerify(user.getUserId(), "", "17", "", CheckUrl.checkLogin());
                    } catch (Exception e) {
                        EMALog.i("vkLogin user is Exception:" + e.getLocalizedMessage());
                    }
                }

                @Override
                public void onFailure(String error) {
                    ToastHelper.toast(act, error);
                    EMALog.d("onFilure:" + error);
                    ProgressUtil.getInstance().closeProgressDialog();
                }
            });
        }
    }

    public void vkLogin(final Activity activity, LoginThirdCallback callback) {
        // Unlike the one-argument overload, a true result from EMAUtil.onCheck here stops the
        // login.
        if (EMAUtil.onCheck("vkLogin", activity, false)) {
            return;
        }
        // The callback is stored even when mVk is null, so getLoginThirdCallback can return a
        // callback whose login never started.
        mCallBack = callback;
        if (null != mVk) {
            mVk.login(activity, callback);
        }
    }

    /**
     * Returns null before init runs, or when VkManager.getInstance threw.
     */
    public VkManager getVkManager() {
        return mVk;
    }

    private VkManager vkManager;

    public LoginThirdCallback getLoginThirdCallback() {
        return mCallBack;
    }
}
