/*
 * Opens the questionnaire page for the logged-in user. callQuestionnaire runs in a Runnable handed
 * to ThreadUtil.runInSubThread. It reads the stored login from EMAUser and gathers account, role,
 * device and SDK values into a map. It signs that map with EMAUtil.getSign, turns it into a query
 * string and passes the full URL to LoginManager.loadWebView. Nothing is returned: a missing login
 * shows a toast, and a missing timestamp only logs.
 */
package com.velrorex.oversea.sdk.module.login;

import android.app.Activity;
import android.text.TextUtils;

import com.velrorex.oversea.sdk.base.CheckUrl;
import com.velrorex.oversea.sdk.base.EMALog;
import com.velrorex.oversea.sdk.base.EMAUtil;
import com.velrorex.oversea.sdk.base.NEOChangeLanguage;
import com.velrorex.oversea.sdk.base.ResourceUtil;
import com.velrorex.oversea.sdk.base.ThreadUtil;
import com.velrorex.oversea.sdk.base.ToastHelper;
import com.velrorex.oversea.sdk.config.SdkConfig;
import com.velrorex.oversea.sdk.module.init.InitManager;

import java.util.HashMap;

public class QteManager {
    private static QteManager qteManager;

    private QteManager() {

    }

    public static synchronized QteManager getInstance() {
        if (qteManager == null) {
            qteManager = new QteManager();
        }
        return qteManager;
    }

    public void callQuestionnaire(final Activity activity, final String roleId, final String roleName, final String serverId) {
        EMALog.i("open callQuestionnaire！");
        ThreadUtil.runInSubThread(new Runnable() {
            @Override
            public void run() {
                try {

                    // The login lookup and the toast use the activity held by InitManager, while
                    // the ids, device id and language below come from the activity passed in.
                    UserInfo userLoginInfo = EMAUser.getInstance().getUserLoginInfo(InitManager.getInstance().getActivity());
                    // An access token is required; a login with a null token is treated the same
                    // as no login.
                    if (userLoginInfo == null || userLoginInfo.getAccessToken() == null) {
                        ToastHelper.toast(InitManager.getInstance().getActivity(), ResourceUtil.getInstance(InitManager.getInstance().getActivity()).getString("ema_no_login"));
                        return;
                    }

                    String timestamp = EMAUtil.getTimestamp();
                    // An empty timestamp stops the call here with only a log line, so no page
                    // opens.
                    if (TextUtils.isEmpty(timestamp)) {
                        EMALog.i("getTimestamp is null");
                        return;
                    }
                    String account = userLoginInfo.getAccount();


                    String token = userLoginInfo.getAccessToken();


                    HashMap params = new HashMap();
                    params.put("client_id", SdkConfig.getInstance().getClient_id());
                    params.put("op_id", "" + ResourceUtil.getOpId(activity));
                    params.put("game_id", "" + ResourceUtil.getGameId(activity));
                    params.put("account", account);
                    params.put("token", token);
                    params.put("server_id", serverId);
                    params.put("role_id", roleId);
                    params.put("role_name", roleName);//角色名称
                    params.put("username", userLoginInfo.getUserName());
                    params.put("os", EMAUtil.getOS());
                    params.put("device_name", EMAUtil.getDeviceName());
                    // os and deviceOs both carry the same EMAUtil.getOS value.
                    params.put("deviceOs", EMAUtil.getOS());
                    params.put("deviceId", EMAUtil.getDEVICE_ID(activity));
                    params.put("gameVersion", InitManager.getInstance().getAppVersion());
                    params.put("version", SdkConfig.getInstance().getSdk_version());
                    params.put("timestamp", timestamp);
                    params.put("lang", NEOChangeLanguage.getLanguage(activity));
                    params.put("ip", EMAUtil.getClientIp());
                    // The signature is computed over every key put above and is added last, so it
                    // does not sign itself. Any parameter added after this line would be sent
                    // unsigned.
                    String sign = EMAUtil.getSign(params);
                    params.put("sign", sign);


                    final String query = EMAUtil.buildGetParams(params);
                    String url = CheckUrl.getQuestionnaire() + "?" + query;

                    // The signed values travel in the URL query, not in a POST body.
                    LoginManager.getInstance().loadWebView(activity, url, false, 2, true);

                } catch (Exception e) {
                    // Any exception in the steps above is only logged; the caller gets no signal.
                    EMALog.e("Exception:" + e.getMessage());
                    e.printStackTrace();

                }
            }
        });
    }


}
