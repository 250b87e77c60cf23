/*
 * Runs three invite-code requests for the logged-in user: creating an invite code, verifying one
 * for a role, and exchanging one. Each public method opens a progress dialog, then works on a
 * background thread. There it checks the stored login and timestamp, builds and signs a parameter
 * map with game, operator, server, role, account and token, and sends a GET. It reports the parsed
 * reply through InviteCodeCallBack. Network and parsing failures reach the callback as didError
 * with code 100003.
 */
package com.velrorex.oversea.sdk.module.login;

import android.app.Activity;
import android.text.TextUtils;

import com.velrorex.oversea.sdk.base.CheckUrl;
import com.velrorex.oversea.sdk.base.EMALog;
import com.velrorex.oversea.sdk.base.EMAUtil;
import com.velrorex.oversea.sdk.base.ProgressUtil;
import com.velrorex.oversea.sdk.base.ResourceUtil;
import com.velrorex.oversea.sdk.base.ThreadUtil;
import com.velrorex.oversea.sdk.base.ToastHelper;
import com.velrorex.oversea.sdk.base.http.HttpRequestor;
import com.velrorex.oversea.sdk.callback.InviteCodeCallBack;
import com.velrorex.oversea.sdk.config.SdkConfig;
import com.velrorex.oversea.sdk.module.init.InitManager;

import java.util.HashMap;

import org.json.JSONObject;

/**
 *  邀请码信息管理类
 */
public class InviteManager {

    private static InviteManager inviteManager;

    private InviteManager() {

    }

    /**
     * Synchronized lazy creation; the class keeps no state besides this instance, so concurrent
     * requests share nothing here.
     */
    public static synchronized InviteManager getInstance() {
        if (inviteManager == null) {
            inviteManager = new InviteManager();
        }
        return inviteManager;
    }


    /**
     *
     * 发起邀请
     */
    public void invite(final Activity activity,final String server_id,final String role_id,final InviteCodeCallBack inviteCodeCallBack) {

        // Runs on a background thread. With no login it toasts and stops; an empty timestamp
        // clears the stored login. Code 0 passes invite_code and count to didInviteCodeSuccess.
        // Any other code calls didError and toasts msg, a caught exception calls didError (100003).
        ProgressUtil.getInstance().openProgressDialog();
        // The dialog is opened on the caller's thread before the task starts. It is closed on each
        // early return below and after the try block.
        ThreadUtil.runInSubThread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Neither early return calls the callback, so a caller gets no
                    // InviteCodeCallBack result at all without a login or a timestamp.
                    UserInfo user = EMAUser.getInstance().getUserLoginInfo(InitManager.getInstance().getActivity());
                    if (user == null || user.getAccessToken() == null) {
                        ToastHelper.toast(InitManager.getInstance().getActivity(), ResourceUtil.getInstance(InitManager.getInstance().getActivity()).getString("ema_no_login"));
                        ProgressUtil.getInstance().closeProgressDialog();
                        return;
                    }

                    String timestamp = EMAUtil.getTimestamp();
                    if(TextUtils.isEmpty(timestamp)){
                        EMAUser.getInstance().clearLoginInfo(activity.getApplicationContext());
                        EMALog.i("getTimestamp is null");
                        ProgressUtil.getInstance().closeProgressDialog();
                        return;
                    }

                    HashMap<String, String> parameters = new HashMap<String, String>();
                    parameters.put("game_id", ResourceUtil.getGameId(activity) + "");
                    parameters.put("server_id", server_id);
                    parameters.put("role_id", role_id);
                    parameters.put("account", user.getAccount());
                    // The access token is sent alongside the account, unlike the activation
                    // requests, which send only the account.
                    parameters.put("token", user.getAccessToken());
                    parameters.put("op_id",ResourceUtil.getOpId(activity)+"");
                    parameters.put("timestamp", timestamp);
                    parameters.put("client_id",SdkConfig.getInstance(). getClient_id());
                    // Computed after all other entries are put, so the signature input includes
                    // the server, role, token and operator ids.
                    parameters.put("sign", EMAUtil.getSign(parameters));

                    HttpRequestor requestor = new HttpRequestor();
                    String result = requestor.doGet(CheckUrl.inviteUrl(), parameters);

                    EMALog.i("activation:" + result);

                    JSONObject object = new JSONObject(result);
                    int code = object.getInt("code");
                    String msg = object.getString("msg");

                    if (code == 0) {

                        JSONObject data = object.getJSONObject("data");

                        String invite_code = data.getString("invite_code");


                        // getInt throws if count is missing or not numeric. The catch below then
                        // reports it through didError.
                        int count = data.getInt("count");

                        // 邀请码
                        inviteCodeCallBack.didInviteCodeSuccess(invite_code,count);

                    } else {
                        // Here msg is toasted only on failure, after the callback; inviteVerify
                        // and inviteExchange toast it before the callback for every code.
                        inviteCodeCallBack.didError(code,msg);
                        ToastHelper.toast(activity,msg);
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                    // The callback receives "invite " followed by the exception's message; an
                    // exception with no message produces "invite null" through string
                    // concatenation.
                    inviteCodeCallBack.didError(100003, "invite " + e.getLocalizedMessage());
                }
                ProgressUtil.getInstance().closeProgressDialog();
            }
        });

    }


    /**
     *
     * 角色邀请码校验
     */
    public void inviteVerify(final Activity activity,final String inviteCode,final String path_id,final String server_id,final String role_id,final InviteCodeCallBack inviteCodeCallBack) {

        // Same flow as invite, but the request also carries invite_code and path_id and ends in
        // didVerifySuccess, which carries no data.
        ProgressUtil.getInstance().openProgressDialog();
        ThreadUtil.runInSubThread(new Runnable() {
            @Override
            public void run() {
                try {
                    // As in invite, a missing login or timestamp ends the task without any
                    // callback; only the empty timestamp clears the stored login.
                    UserInfo user = EMAUser.getInstance().getUserLoginInfo(InitManager.getInstance().getActivity());
                    if (user == null || user.getAccessToken() == null) {
                        ToastHelper.toast(InitManager.getInstance().getActivity(), ResourceUtil.getInstance(InitManager.getInstance().getActivity()).getString("ema_no_login"));
                        ProgressUtil.getInstance().closeProgressDialog();
                        return;
                    }

                    String timestamp = EMAUtil.getTimestamp();
                    if(TextUtils.isEmpty(timestamp)){
                        EMAUser.getInstance().clearLoginInfo(activity.getApplicationContext());
                        EMALog.i("getTimestamp is null");
                        ProgressUtil.getInstance().closeProgressDialog();
                        return;
                    }

                    HashMap<String, String> parameters = new HashMap<>();
                    parameters.put("game_id", ResourceUtil.getGameId(activity) + "");
                    parameters.put("op_id", ResourceUtil.getOpId(activity)+"");
                    parameters.put("server_id", server_id);
                    parameters.put("role_id", role_id);
                    parameters.put("account", user.getAccount());
                    parameters.put("token", user.getAccessToken());
                    // Spaces are stripped before the code is signed, so " AB 12" is sent as
                    // "AB12". A null inviteCode throws inside the try, reported through didError.
                    parameters.put("invite_code", inviteCode.trim().replaceAll(" ", ""));
                    parameters.put("path_id",path_id);
                    parameters.put("timestamp", timestamp);
                    parameters.put("client_id",SdkConfig.getInstance(). getClient_id());
                    // The sign is computed over the stripped invite_code, so the server must check
                    // it against "AB12" rather than " AB 12".
                    parameters.put("sign", EMAUtil.getSign(parameters));

                    HttpRequestor requestor = new HttpRequestor();
                    String result = requestor.doGet(CheckUrl.inviteVerifyUrl(), parameters);

                    EMALog.i("inviteVerify:" + result);

                    JSONObject object = new JSONObject(result);
                    int code = object.getInt("code");
                    String msg = object.getString("msg");

                    // msg is toasted before the callback for every code, including success.
                    ToastHelper.toast(activity,msg);

                    if (code == 0) {
                        inviteCodeCallBack.didVerifySuccess();

                    } else {
                        inviteCodeCallBack.didError(code,msg);

                    }

                } catch (Exception e) {
                    e.printStackTrace();
                    // The "inviteVerify " prefix names the request in the message, so a null
                    // exception message arrives as "inviteVerify null".
                    inviteCodeCallBack.didError(100003, "inviteVerify " + e.getLocalizedMessage());
                }
                ProgressUtil.getInstance().closeProgressDialog();
            }
        });

    }


    /**
     *
     * 邀请码兑换
     */
    public void inviteExchange(final Activity activity,final String invite_code,final String path_id,final String server_id,final String role_id,final InviteCodeCallBack inviteCodeCallBack) {

        // Mirrors inviteVerify field for field except for the target URL and the final
        // didExchangeSuccess. The order of the put calls differs, but a HashMap keeps no order
        // anyway.
        ProgressUtil.getInstance().openProgressDialog();
        ThreadUtil.runInSubThread(new Runnable() {
            @Override
            public void run() {
                try {
                    UserInfo user = EMAUser.getInstance().getUserLoginInfo(InitManager.getInstance().getActivity());
                    if (user == null || user.getAccessToken() == null) {
                        ToastHelper.toast(InitManager.getInstance().getActivity(), ResourceUtil.getInstance(InitManager.getInstance().getActivity()).getString("ema_no_login"));
                        ProgressUtil.getInstance().closeProgressDialog();
                        return;
                    }

                    String timestamp = EMAUtil.getTimestamp();
                    if(TextUtils.isEmpty(timestamp)){
                        EMAUser.getInstance().clearLoginInfo(activity.getApplicationContext());
                        EMALog.i("getTimestamp is null");
                        ProgressUtil.getInstance().closeProgressDialog();
                        return;
                    }

                    HashMap<String, String> parameters = new HashMap<>();
                    parameters.put("game_id", ResourceUtil.getGameId(activity) + "");
                    parameters.put("server_id", server_id);
                    parameters.put("op_id", ResourceUtil.getOpId(activity)+"");
                    parameters.put("role_id", role_id);
                    // A null invite_code throws here inside the try and reaches didError with code
                    // 100003. Spaces are removed before signing, as in inviteVerify.
                    parameters.put("invite_code", invite_code.trim().replaceAll(" ", ""));
                    parameters.put("path_id",path_id);
                    parameters.put("account", user.getAccount());
                    parameters.put("token", user.getAccessToken());
                    parameters.put("timestamp", timestamp);
                    parameters.put("client_id",SdkConfig.getInstance(). getClient_id());
                    parameters.put("sign", EMAUtil.getSign(parameters));

                    HttpRequestor requestor = new HttpRequestor();
                    String result = requestor.doGet(CheckUrl.inviteExchangeUrl(), parameters);

                    EMALog.i("inviteExchange:" + result);

                    JSONObject object = new JSONObject(result);
                    int code = object.getInt("code");
                    String msg = object.getString("msg");

                    // Toasted for every code before the callback runs, so the user sees the
                    // server's message even on success.
                    ToastHelper.toast(activity,msg);

                    if (code == 0) {
                        inviteCodeCallBack.didExchangeSuccess();

                    } else {
                        inviteCodeCallBack.didError(code,msg);

                    }

                } catch (Exception e) {
                    e.printStackTrace();
                    inviteCodeCallBack.didError(100003, "inviteExchange " + e.getLocalizedMessage());
                }
                // Runs after success, a server error or a caught exception; the early returns
                // above close the dialog themselves.
                ProgressUtil.getInstance().closeProgressDialog();
            }
        });

    }
}
