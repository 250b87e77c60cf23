/*
 * Runs the account side of the SDK as a lazily created singleton. login first tries to restore a
 * stored session by posting it to the token-check endpoint on a worker thread; if that fails, it
 * opens either a web login page or the native login activity, depending on isOpenHtml. An accepted
 * session goes through loginSuccess, which may first run a recall request, and then success, which
 * reports to the game's InitCallBack through InitManager's login-URL step and starts the periodic
 * token check. The logout paths clear stored login data and stop that timer. The other methods
 * build signed parameter maps from the stored UserInfo for account upgrade, support pages, bind
 * info and Helpshift conversations, and rely on the Activity and callback that login stored last.
 */
package com.velrorex.oversea.sdk.module.login;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;

import com.velrorex.oversea.sdk.base.CheckUrl;
import com.velrorex.oversea.sdk.base.EMALog;
import com.velrorex.oversea.sdk.base.EMAUtil;
import com.velrorex.oversea.sdk.base.NEOChangeLanguage;
import com.velrorex.oversea.sdk.base.NetWorkUtil;
import com.velrorex.oversea.sdk.base.ProgressUtil;
import com.velrorex.oversea.sdk.base.ResourceUtil;
import com.velrorex.oversea.sdk.base.ThreadUtil;
import com.velrorex.oversea.sdk.base.ToastHelper;
import com.velrorex.oversea.sdk.base.http.HttpRequestor;
import com.velrorex.oversea.sdk.base.log.Collections;
import com.velrorex.oversea.sdk.base.push.NotificationUtil;
import com.velrorex.oversea.sdk.base.sharePreferences.PreferencesUtils;
import com.velrorex.oversea.sdk.callback.BaseCallBack;
import com.velrorex.oversea.sdk.callback.BaseResultCallBack;
import com.velrorex.oversea.sdk.callback.InitCallBack;
import com.velrorex.oversea.sdk.callback.ReCallCallBack;
import com.velrorex.oversea.sdk.config.SdkConfig;
import com.velrorex.oversea.sdk.module.init.InitManager;
import com.velrorex.oversea.sdk.module.login.newLogin.EMALoginLayoutActivity;
import com.velrorex.oversea.sdk.module.login.newLogin.thirdLogin.ThirdLoginManager;
import com.velrorex.oversea.sdk.module.pay.PayManager;
import com.helpshift.Helpshift;

import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

/**
 * All state lives in one instance. act and mLoginCallBack are written by login (the callback also
 * by logout) and read later from worker threads and timers, so methods such as accountUpgradeNew
 * or checkLogout expect login to have run first.
 */
public class LoginManager {
    /**
     * Created on the first getInstance call and never replaced after that.
     */
    private static LoginManager loginManager;

    /**
     * Receives login and logout results. Each login and logout call replaces it, and success and
     * checkLogout read whichever was stored last.
     */
    private InitCallBack mLoginCallBack;

    /**
     * The Activity passed to the last login call. loginSuccess, success and accountUpgradeNew use
     * it, so they depend on login having run.
     */
    private Activity act;

    /**
     * Filled from the bind_email field of a successful bindInfo response.
     */
    private String mEmail;

    /**
     * When true, selects the web flows (htmlLogin, accountUpgradeOld); when false, selects the
     * native EMALoginLayoutActivity flows.
     */
    private boolean isOpenHtml = false;

    /**
     * Gates tokenCheck: while it is false, a successful login starts no timer.
     */
    private boolean isCheckToken = false;

    /**
     * Runs the periodic token check. Each tokenCheck call that gets past the isCheckToken gate
     * creates a new one.
     */
    private Timer mTimer;

    /**
     * The token-check period in seconds. The default of 300 gives a check every 300000 ms;
     * setCheckTime replaces it with a value that includes random jitter.
     */
    private int checkTime = 300;

    /**
     * Set to true when the is_bind field of the bindInfo response equals "1".
     */
    private boolean isBind = false;

    /**
     * Set to true when the is_fetch field of the bindInfo response equals "1".
     */
    private boolean isFetch = false;

    boolean iso = true;

    /**
     * Private, so getInstance is the only way to obtain the manager.
     */
    private LoginManager() {
    }

    public void setIsBind(boolean bind) {
        isBind = bind;
    }

    public boolean getIsBind() {
        return isBind;
    }

    public void setIsFetch(boolean fetch) {
        isFetch = fetch;
    }

    public boolean getIsFetch() {
        return isFetch;
    }

    public void setEmail(String email) {
        mEmail = email;
    }

    public String getEmail() {
        return mEmail;
    }


    /**
     * Synchronized so that two threads calling at the same moment cannot each create an instance.
     */
    public static synchronized LoginManager getInstance() {

        if (loginManager == null) {
            loginManager = new LoginManager();
        }

        return loginManager;

    }

    public InitCallBack getmLoginCallBack() {
        return mLoginCallBack;
    }

    /**
     * The progress dialog opened below is closed on every path that ends the flow: after a code 0
     * check, or inside htmlLogin or login(Activity).
     */
    public void login(final Activity activity, InitCallBack loginCallBack) {
        EMALog.d("LoginManager login  in !");
        act = activity;
        mLoginCallBack = loginCallBack;

        ProgressUtil.getInstance().openProgressDialog();

        Collections.getInstance().saveLog(activity, "EMA_SDK_ALERT_SDK", EMAUtil.getLogMsg(activity));

        // Checking the stored session makes a blocking HTTP call, so that work runs off the UI
        // thread.
        ThreadUtil.runInSubThread(new Runnable() {
            @Override
            public void run() {
                EMALog.d("ThreadUtil runInSubThread !");
                // A null result means no session is stored, and control goes straight to the
                // interactive login at the end.
                UserInfo userLoginInfo = EMAUser.getInstance().getUserLoginInfo(activity.getApplicationContext());
                if (userLoginInfo != null) {
                    HashMap<String, String> params = new HashMap<>();
                    params.put("client_id", SdkConfig.getInstance().getClient_id());
                    params.put("account", userLoginInfo.getAccount());
                    params.put("op_id", ResourceUtil.getOpId(activity) + "");
                    params.put("game_id", ResourceUtil.getGameId(activity) + "");
                    params.put("device_id", EMAUtil.getDEVICE_ID(activity.getApplicationContext()));
                    params.put("token", userLoginInfo.getAccessToken());
                    params.put("type", userLoginInfo.getType());
                    if (!TextUtils.isEmpty(NotificationUtil.getInstance().getFireBaseTokenId())) {
                        params.put("firebase_instance_id", NotificationUtil.getInstance().getFireBaseTokenId());
                    }
                    params.put("timestamp", EMAUtil.getTimestamp(true));
                    // The sign is computed over the entries put so far. is_small_login and
                    // machine_model are added after it, so they are sent but are not part of the
                    // signed set.
                    params.put("sign", EMAUtil.getSign(params));
                    params.put("is_small_login", "2");
                    params.put("machine_model", EMAUtil.getDeviceName());
                    try {
                        HttpRequestor requestor = new HttpRequestor();
                        String checkResult = requestor.doPost(CheckUrl.checkTokenUrl(), params);
                        EMALog.d(" checkResult:" + checkResult);
                        JSONObject object = new JSONObject(checkResult);
                        int code = object.getInt("code");
                        // Only code 0 counts as a valid stored session. Any other code, or an
                        // exception from the request or from JSON parsing, falls through to the
                        // interactive login.
                        if (code == 0) {
                            // When isActivite equals "0", the session is accepted at once.
                            // Otherwise activation runs on a second worker thread and either
                            // completes the login or shows the activation screen.
                            if ("0".equals(InitManager.getInstance().isActivite)) {
                                loginSuccess(userLoginInfo);
                            } else {
                                ThreadUtil.runInSubThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        int code = ActivationManager.getInstance().activationAccount(InitManager.getInstance().getActivity());
                                        EMALog.e("code:" + code);
                                        if (code == 0) {
                                            loginSuccess(userLoginInfo);
                                        } else {
                                            ActivationManager.getInstance().showActivation(InitManager.getInstance().getActivity());
                                        }
                                    }
                                });
                            }

                            // The dialog closes here without waiting for the activation thread.
                            // The return keeps the interactive login below from opening as well.
                            ProgressUtil.getInstance().closeProgressDialog();
                            return;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                EMALog.d("test thread end !");
                // Picks the web login page or the native login activity; both close the progress
                // dialog that login opened.
                if (isOpenHtml) {
                    htmlLogin(activity);
                } else {
                    login(activity);
                }

            }
        });


    }


    /**
     * 显示loginUrl 页面
     */
    private void htmlLogin(final Activity activity) {
        EMALog.i("open htmlLogin!");
        HashMap<String, String> parames = new HashMap<>();
        String timeStamp = EMAUtil.getTimestamp(true);
        // The signed request needs a timestamp. When it is empty, the method closes the dialog and
        // reports error 20001 to both the callback and the event log instead of opening a page.
        if (TextUtils.isEmpty(timeStamp)) {
            ProgressUtil.getInstance().closeProgressDialog();
            getInstance().getmLoginCallBack().didLoginFail(20001, "getTimestamp is null");
            Collections.getInstance().saveLog(InitManager.getInstance().getActivity(), "EMA_SDK_LOGIN", EMAUtil.getErrorMsg(20001, "getTimestamp is null"));
            return;
        }

        parames.put("client_id", SdkConfig.getInstance().getClient_id());
        parames.put("redirect", CheckUrl.getTokenUrl());
        // The account is set to the device ID, the same value sent as device_id.
        parames.put("account", EMAUtil.getDEVICE_ID(activity.getApplicationContext()));

        parames.put("op_id", ResourceUtil.getOpId(activity) + "");
        parames.put("game_id", ResourceUtil.getGameId(activity) + "");
        parames.put("device_id", EMAUtil.getDEVICE_ID(activity.getApplicationContext()));
        parames.put("timestamp", timeStamp);
        if (!TextUtils.isEmpty(NotificationUtil.getInstance().getFireBaseTokenId())) {
            parames.put("firebase_instance_id", NotificationUtil.getInstance().getFireBaseTokenId());
        }
        // The signature covers every entry above, including firebase_instance_id, which is present
        // only when a Firebase token exists.
        parames.put("sign", EMAUtil.getSign(parames));

        String query = EMAUtil.buildGetParams(parames);
        // The signed map becomes a query string on the index URL. loadWebView opens it in
        // EmaLoginActivity (type 1) without a close button.
        String url = CheckUrl.indexUrl() + "?" + query;
        loadWebView(activity, url, false, 1, true);
        ProgressUtil.getInstance().closeProgressDialog();
    }

    /**
     * 显示登录界面
     *
     * @param activity
     */
    private void login(final Activity activity) {
        EMALog.i("open login!");
        Intent intent = new Intent(activity, EMALoginLayoutActivity.class);
        // isOpenLogin separates this entry from accountUpgradeNew, which opens the same activity
        // with false and role extras.
        intent.putExtra("isOpenLogin", true);
        activity.startActivity(intent);
        ProgressUtil.getInstance().closeProgressDialog();
    }

    /**
     * Clears the VIP level, the stored credentials and third-party sessions, and logs out of
     * Helpshift when EMAUtil.isZd is true. It then reports didLogoutSuccess on the UI thread and
     * stops the token timer.
     */
    public void logout(Activity activity, InitCallBack loginCallBack) {

        mLoginCallBack = loginCallBack;

        UserLevel.getInstance().clearVip();

        EMAUser.getInstance().clearLoginInfo(activity.getApplicationContext());

        ThirdLoginManager.getInstance().logout();

        if (EMAUtil.isZd(activity)) {
            EMALog.i("Helpshift logout");
            Helpshift.logout();
        }

        ThreadUtil.runInUiThread(new Runnable() {
            @Override
            public void run() {
                EMALog.d("ThreadUtil runInUiThread");
                mLoginCallBack.didLogoutSuccess();
            }
        });

        stopCheckToken();

    }

    /**
     * Logout started by the SDK itself, from the token check. Unlike logout, it keeps the VIP data
     * and the Helpshift login, and it reports through didCheeckLogoutSuccess on the callback
     * stored by the last login or logout.
     */
    public void checkLogout(Activity activity) {
        EMAUser.getInstance().clearLoginInfo(activity.getApplicationContext());
        ThirdLoginManager.getInstance().logout();
        ThreadUtil.runInUiThread(new Runnable() {
            @Override
            public void run() {
                mLoginCallBack.didCheeckLogoutSuccess();
            }
        });
        // Cancels the same timer whose task led here, so no further checks run until the next
        // success.
        stopCheckToken();
    }


    /**
     * Runs before success. While the set_recall preference is empty, the login goes through
     * ReCallManager first; once the preference holds a value, success is called directly.
     */
    public void loginSuccess(final UserInfo userInfo) {
        String recall = "";
        try {
            recall = PreferencesUtils.readFromPreferences(act, "set_recall", "set_recall");
            EMALog.i("recall is:" + recall);
        } catch (Exception e) {
            // If reading the preference fails, recall stays empty, so the recall request is made.
            EMALog.e("recall Exception:" + e.getLocalizedMessage());
        }
        if (TextUtils.isEmpty(recall)) {
            ReCallManager.getInstance().reCall(act, "0", "1", true, new ReCallCallBack() {
                @Override
                public void didSuccess(String resultCode, String goods) {
                    EMALog.i("recall goods:" + goods);
                }

                @Override
                public void didFail(String resultCode, String error) {
                    EMALog.i("recall resultCode:" + resultCode + ",error" + error);
                    PreferencesUtils.savePreferences(act, "set_recall", "set_recall", "true");
                    LoginManager.this.success(userInfo);
                }
            });
        } else {
            success(userInfo);
        }
    }

    /**
     * 登录成功的
     *
     * @param userInfo
     */
    public void success(final UserInfo userInfo) {
        try {
            // The return exits the whole method, so tokenCheck is skipped too. Without a callback,
            // a user or a non-empty account, no timer starts and nothing is reported.
            if (mLoginCallBack == null || userInfo == null || TextUtils.isEmpty(userInfo.getAccount())) return;

            // didLoginSuccess reaches the game only after InitManager.showLoginUrl reports
            // success. Its didFail branch sends nothing to mLoginCallBack.
            ThreadUtil.runInUiThread(new Runnable() {
                @Override
                public void run() {
                    InitManager.getInstance().showLoginUrl(act, new BaseResultCallBack() {
                        @Override
                        public void didSuccess(String result) {
                            mLoginCallBack.didLoginSuccess(userInfo);
                        }

                        @Override
                        public void didFail(int code, String msg) {
                        }
                    });
                }
            });

            // These steps run on the calling thread right after posting, so they do not wait for
            // the UI-thread callback.
            EMAUser.getInstance().setIsLogin(true);
            random();
            // Type "5" records an EMA_SDK_GUEST_LOGIN event; every other type records
            // EMA_SDK_LOGIN_SUCCESS.
            if (userInfo.getType().equals("5")) {
                Collections.getInstance().saveLog(act, "EMA_SDK_GUEST_LOGIN", EMAUtil.getLogMsg(act));
            } else {
                Collections.getInstance().saveLog(act, "EMA_SDK_LOGIN_SUCCESS", EMAUtil.getLogMsg(act));
            }

            ToastHelper.toast(act, ResourceUtil.getInstance(act).getString("ema_login_success"));
        } catch (Throwable e) {
            Collections.getInstance().saveLog(InitManager.getInstance().getActivity(), "EMA_SDK_LOGIN", EMAUtil.getErrorMsg(20001, e.getLocalizedMessage()));
        }

        tokenCheck();


    }

    /**
     * Queries existing purchases and subscriptions in the background, passing the same random
     * value to both PayManager calls. nextInt(300) yields 0 to 299, so the +1 gives 1 to 300.
     */
    private void random() {
        ThreadUtil.runInSubThread(new Runnable() {
            @Override
            public void run() {
                Random random = new Random();
                int val = random.nextInt(300) + 1;
                PayManager.getInstance().getPurchases(val);
                PayManager.getInstance().getPurchasesSubs(val);
            }
        });
    }

    /**
     * Dispatches on the same isOpenHtml flag as login, so the upgrade screen follows the same
     * style as the login screen.
     */
    public void accountUpgrade(final String server_id, final String role_id, final String role_name, final String custom_data) {
        if (isOpenHtml) {
            accountUpgradeOld(server_id, role_id, role_name, custom_data);
        } else {
            accountUpgradeNew(server_id, role_id, role_name, custom_data);
        }
    }

    /**
     * Needs act from an earlier login call, because both the Intent and startActivity use it.
     */
    public void accountUpgradeNew(String server_id, String role_id, String role_name, String custom_data) {
        EMALog.i("open accountUpgradeNew!");
        Intent intent = new Intent(act, EMALoginLayoutActivity.class);
        intent.putExtra("isOpenLogin", false);
        intent.putExtra("server_id", server_id);
        intent.putExtra("role_id", role_id);
        intent.putExtra("role_name", role_name);
        intent.putExtra("custom_data", custom_data);
        act.startActivity(intent);
    }

    /**
     * Web upgrade flow. It reads the stored credentials on a worker thread, builds a signed query,
     * and opens it in EmaLoginActivity with the close button shown.
     */
    public void accountUpgradeOld(final String server_id, final String role_id, final String role_name, final String custom_data) {
        ThreadUtil.runInSubThread(new Runnable() {
            @Override
            public void run() {
                UserInfo userLoginInfo = EMAUser.getInstance().getUserLoginInfo(InitManager.getInstance().getActivity());
                if (userLoginInfo != null) {
                    if (userLoginInfo.getAccessToken() != null) {
                        String timeStamp = EMAUtil.getTimestamp();
                        // A missing timestamp ends the request quietly, with no toast and no
                        // callback.
                        if (TextUtils.isEmpty(timeStamp)) {
                            EMALog.i("getTimestamp is null");
                            return;
                        }
                        HashMap<String, String> parames = new HashMap<>();
                        parames.put("client_id", SdkConfig.getInstance().getClient_id());
                        parames.put("op_id", ResourceUtil.getOpId(InitManager.getInstance().getActivity()) + "");
                        parames.put("game_id", ResourceUtil.getGameId(InitManager.getInstance().getActivity()) + "");
                        parames.put("account", userLoginInfo.getAccount());
                        parames.put("token", userLoginInfo.getAccessToken());
                        parames.put("timestamp", timeStamp);
                        parames.put("server_id", server_id);
                        parames.put("role_id", role_id);
                        parames.put("role_name", role_name);
                        parames.put("sign", EMAUtil.getSign(parames));
                        // custom_data is put after sign, so it travels in the query but is outside
                        // the signed set.
                        parames.put("custom_data", custom_data);
                        String query = EMAUtil.buildGetParams(parames);
                        String url = CheckUrl.accountUpgrade() + "?" + query;
                        loadWebView(InitManager.getInstance().getActivity(), url, true, 1, true);
                    } else {
                        // A stored session without a token is treated like no session: only the
                        // ema_no_login toast appears.
                        ToastHelper.toast(InitManager.getInstance().getActivity(), ResourceUtil.getInstance(InitManager.getInstance().getActivity()).getString("ema_no_login"));
                    }
                } else {
                    ToastHelper.toast(InitManager.getInstance().getActivity(), ResourceUtil.getInstance(InitManager.getInstance().getActivity()).getString("ema_no_login"));
                }
            }
        });

    }

    /**
     * Opens the support web page in SupportActivity (type 2, landscape flag true, no close
     * button). The signed query is built from the stored session, the role data and device
     * details. Without a stored session or token, it shows only the ema_no_login toast.
     */
    public void support(final Activity activity, final String roleId, final String roleName, final String serverId, final String customData) {
        ThreadUtil.runInSubThread(new Runnable() {
            @Override
            public void run() {
                UserInfo userLoginInfo = EMAUser.getInstance().getUserLoginInfo(InitManager.getInstance().getActivity());
                if (userLoginInfo != null) {
                    if (userLoginInfo.getAccessToken() != null) {
                        String timeStamp = EMAUtil.getTimestamp();
                        if (TextUtils.isEmpty(timeStamp)) {
                            EMALog.i("getTimestamp is null");
                            return;
                        }
                        HashMap<String, String> parames = new HashMap<>();
                        parames.put("client_id", SdkConfig.getInstance().getClient_id());
                        parames.put("account", userLoginInfo.getAccount());
                        parames.put("username", userLoginInfo.getUserName());
                        parames.put("op_id", ResourceUtil.getOpId(activity) + "");
                        parames.put("game_id", ResourceUtil.getGameId(activity) + "");
                        parames.put("server_id", serverId);
                        parames.put("role_id", roleId);
                        parames.put("role_name", roleName);
                        parames.put("lang", NEOChangeLanguage.getLanguage(activity));
                        parames.put("version", SdkConfig.getInstance().getSdk_version());
                        parames.put("os", EMAUtil.getOS());
                        parames.put("device_name", EMAUtil.getDeviceName());
                        parames.put("token", userLoginInfo.getAccessToken());
                        parames.put("timestamp", timeStamp);
                        parames.put("deviceId", EMAUtil.getDEVICE_ID(activity));
                        parames.put("deviceOs", EMAUtil.getAndroidOS());
                        parames.put("gameVersion", InitManager.getInstance().getAppVersion());
                        parames.put("ip", EMAUtil.getClientIp());
                        // The signature is computed over every entry above. A parameter added
                        // after this line would be sent but left outside the signed set.
                        parames.put("sign", EMAUtil.getSign(parames));
                        String query = EMAUtil.buildGetParams(parames);
                        String url = CheckUrl.supportUrl() + "?" + query;
                        loadWebView(activity, url, false, 2, true);
                    } else {
                        ToastHelper.toast(InitManager.getInstance().getActivity(), ResourceUtil.getInstance(InitManager.getInstance().getActivity()).getString("ema_no_login"));
                    }
                } else {
                    ToastHelper.toast(InitManager.getInstance().getActivity(), ResourceUtil.getInstance(InitManager.getInstance().getActivity()).getString("ema_no_login"));
                }
            }
        });

    }

    /**
     * Type 1 opens EmaLoginActivity, and any other value opens SupportActivity; isLand is passed
     * only to SupportActivity. The Intent is started through runOnUiThread, so worker threads can
     * call this method directly.
     */
    public void loadWebView(final Activity activity, final String url, final boolean isOpenClose, final int type, final boolean isLand) {

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Intent intent = null;
                if (type == 1) {
                    intent = new Intent(activity, EmaLoginActivity.class);
                    intent.putExtra("webUrl", url);
                    intent.putExtra("showCloseView", isOpenClose);
                } else {
                    intent = new Intent(activity, SupportActivity.class);
                    intent.putExtra("webUrl", url);
                    intent.putExtra("showCloseView", isOpenClose);
                    intent.putExtra("isLand", isLand);
                }
                activity.startActivity(intent);
            }
        });

    }

    /**
     * Does nothing unless setCheckToken(true) was called. A cancelled Timer cannot be rescheduled,
     * so each call stops the previous Timer and creates a new daemon one.
     */
    private void tokenCheck() {
        if (!isCheckToken)
            return;
        stopCheckToken();
        mTimer = new Timer(true);
        TimerTask timerTask = new TimerTask() {
            @Override
            public void run() {
                // The timer thread only hands off to a worker thread, which makes the blocking
                // HTTP call.
                ThreadUtil.runInSubThread(new Runnable() {
                    @Override
                    public void run() {
                        // Uses InitManager's current Activity rather than act, so each check works
                        // with whatever Activity InitManager holds at that moment.
                        Activity activity = InitManager.getInstance().getActivity();
                        UserInfo userLoginInfo = EMAUser.getInstance().getUserLoginInfo(activity.getApplicationContext());
                        if (userLoginInfo != null) {
                            String timeStamp = EMAUtil.getTimestamp();
                            if (TextUtils.isEmpty(timeStamp)) {
                                EMALog.i("getTimestamp is null");
                                return;
                            }
                            HashMap<String, String> params = new HashMap<>();
                            params.put("client_id", SdkConfig.getInstance().getClient_id());
                            params.put("account", userLoginInfo.getAccount());
                            params.put("op_id", ResourceUtil.getOpId(activity) + "");
                            params.put("game_id", ResourceUtil.getGameId(activity) + "");
                            params.put("device_id", EMAUtil.getDEVICE_ID(activity.getApplicationContext()));
                            params.put("token", userLoginInfo.getAccessToken());
                            params.put("type", userLoginInfo.getType());
                            params.put("timestamp", timeStamp);
                            params.put("sign", EMAUtil.getSign(params));
                            try {
                                HttpRequestor requestor = new HttpRequestor();
                                String result = requestor.doPost(CheckUrl.checkTokenUrl(), params);
                                JSONObject object = new JSONObject(result);
                                int code = object.getInt("code");
                                // Code 0 only logs. Code 118 shows the ema_login_Expired toast and
                                // runs checkLogout, which cancels this timer. Any other code or
                                // failure leaves the timer to try again next period.
                                if (code == 0) {
                                    EMALog.d("token is ok!");
                                } else if (code == 118) {
                                    EMALog.i("token code:" + code);
                                    ToastHelper.toast(activity, ResourceUtil.getInstance(activity).getString("ema_login_Expired"));
                                    checkLogout(activity);
                                }
                            } catch (Exception e) {
                                EMALog.i("token Exception:" + e.getLocalizedMessage());
                                e.printStackTrace();
                            }
                        } else {
                            EMALog.i("Check token faild ,UserInfo is null!");
                        }

                    }
                });

            }
        };
        // Both the first delay and the period are checkTime seconds. With checkTime at 450, the
        // first check runs 450000 ms after login and then every 450000 ms.
        mTimer.schedule(timerTask, getCheckTime() * 1000, getCheckTime() * 1000);
    }

    /**
     * mTimer keeps its reference after cancel. Calling Timer.cancel again has no further effect,
     * so repeated stops are harmless.
     */
    public void stopCheckToken() {
        if (mTimer != null) {
            EMALog.i("mTimer is cancel!");
            mTimer.cancel();
        }
    }

    public void setOpenHtml(boolean openHtml) {
        isOpenHtml = openHtml;
    }

    public void setCheckToken(boolean checkToken) {
        isCheckToken = checkToken;
    }

    public int getCheckTime() {
        return checkTime;
    }

    public void setCheckTime(int checkTime) {
        Random random = new Random();
        // Adds 1 to 300 seconds of random jitter to the given value; for example,
        // setCheckTime(600) stores a value from 601 to 900. Only timers created by later
        // tokenCheck calls use the new value.
        this.checkTime = checkTime + (random.nextInt(300) + 1);
    }

    /**
     * 绑定信息
     *
     * @param act
     * @param pathId
     * @param baseCallBack
     */
    public void bindInfo(final Activity act, final String pathId, final BaseCallBack baseCallBack) {
        // With no network, the method returns at once, and baseCallBack gets neither didSuccess
        // nor didFail.
        if (!NetWorkUtil.isNetworkAvailable(act)) {
            EMALog.i("NetWorkUtil is un NetworkAvailable");
            return;
        }
        ThreadUtil.runInSubThread(new Runnable() {
            @Override
            public void run() {
                try {
                    String timeStamp = EMAUtil.getTimestamp();
                    // This return and the two below also skip the callback, so the caller hears
                    // nothing when the timestamp, the stored user or the token is missing.
                    if (TextUtils.isEmpty(timeStamp)) {
                        EMALog.i("timeStamp is null");
                        return;
                    }
                    UserInfo userLoginInfo = EMAUser.getInstance().getUserLoginInfo(InitManager.getInstance().getActivity());
                    if (userLoginInfo == null) {
                        EMALog.i("userLoginInfo is null");
                        return;
                    }
                    if (userLoginInfo.getAccessToken() == null) {
                        EMALog.i("userLoginInfo is null");
                        return;
                    }
                    HashMap<String, String> params = new HashMap<>();
                    params.put("client_id", SdkConfig.getInstance().getClient_id());
                    params.put("op_id", ResourceUtil.getOpId(act) + "");
                    params.put("game_id", ResourceUtil.getGameId(act) + "");
                    params.put("account", userLoginInfo.getAccount());
                    params.put("token", userLoginInfo.getAccessToken());
                    params.put("timestamp", timeStamp);
                    params.put("path_id", pathId);
                    params.put("sign", EMAUtil.getSign(params));
                    HttpRequestor requestor = new HttpRequestor();
                    // Unlike the token check, this endpoint is called with GET.
                    String result = requestor.doGet(CheckUrl.bindInfoUrl(), params);
                    EMALog.i("result:" + result);
                    JSONObject object = new JSONObject(result);
                    int code = object.getInt("code");
                    // msg is read before the code is checked, so a response without msg throws and
                    // ends in the catch below without a callback.
                    String msg = object.getString("msg");
                    if (code == 0) {
                        JSONObject jsonObject = object.getJSONObject("data");
                        // Stores the email and both flags on the singleton before didSuccess, so
                        // the callback can read them through the getters. Both didSuccess and
                        // didFail run on this worker thread.
                        LoginManager.getInstance().setEmail(jsonObject.getString("bind_email"));
                        LoginManager.getInstance().setIsBind(jsonObject.getString("is_bind").equals("1"));
                        LoginManager.getInstance().setIsFetch(jsonObject.getString("is_fetch").equals("1"));
                        baseCallBack.didSuccess();
                    } else {
                        baseCallBack.didFail(code,msg);
                    }
                } catch (Exception e) {
                    // Failures in the request or the JSON are only logged, and baseCallBack is not
                    // called.
                    EMALog.w("emailCode Exception:" + e.getLocalizedMessage());
                }

            }
        });
    }

    /**
     * Logs Helpshift in as the stored account, when there is one and it is non-empty, before
     * opening a conversation.
     */
    public void openSupport(Activity activity, String roleName, String roleId, String level, String serverName) {
        EMALog.i(":openSupport");
        EMALog.i("Helpshift roleName:" + roleName);
        EMALog.i("Helpshift roleId:" + roleId);
        EMALog.i("Helpshift lv:" + level);
        EMALog.i("Helpshift serverName:" + serverName);
        UserInfo userLoginInfo = EMAUser.getInstance().getUserLoginInfo(InitManager.getInstance().getActivity());
        Map<String, String> config = new HashMap<>();
        // A null UserInfo becomes an empty account. That keeps userId out of the login config, but
        // the empty value still fills the userid field below.
        String account = userLoginInfo == null ? "" : userLoginInfo.getAccount();
        if (!TextUtils.isEmpty(account)) {
            config.put("userId", account);
        }
        EMALog.i("openSupport Helpshift.login：" + Helpshift.login(config));
        Map<String, Object> data = new HashMap<>();
        Map<String, Object> characterInfo = new HashMap<>();
        HashMap<String, String> isPro = new HashMap<>();
        Map<String, String> user_id = new HashMap<>();
        // Each custom field is a map with a type and a value. The level uses type number; every
        // other field is singleline.
        user_id.put("type", "singleline");
        user_id.put("value", account);

        Map<String, String> character_name = new HashMap<>();
        character_name.put("type", "singleline");
        Map<String, String> character_id = new HashMap<>();
        character_id.put("type", "singleline");
        Map<String, String> character_level = new HashMap<>();
        character_level.put("type", "number");
        Map<String, String> server_name = new HashMap<>();
        server_name.put("type", "singleline");
        character_name.put("value", roleName);
        character_id.put("value", roleId);
        character_level.put("value", level);
        server_name.put("value", serverName);

        characterInfo.put("character_name", character_name);
        characterInfo.put("character_id", character_id);
        characterInfo.put("character_level", character_level);
        characterInfo.put("server_name", server_name);
        characterInfo.put("userid", user_id);
        // is_pro is sent as an empty map.
        characterInfo.put("is_pro", isPro);
        // All the fields go under the cifs key of the conversation data handed to
        // showConversation.
        data.put("cifs", characterInfo);
        Helpshift.showConversation(activity, data);
    }
}
