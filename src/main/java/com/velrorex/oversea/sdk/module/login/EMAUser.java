package com.velrorex.oversea.sdk.module.login;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

import com.velrorex.oversea.sdk.base.EMALog;
import com.velrorex.oversea.sdk.base.ThreadUtil;
import com.velrorex.oversea.sdk.base.sharePreferences.PreferencesUtils;
import com.velrorex.oversea.sdk.callback.InitCallBack;
import com.velrorex.oversea.sdk.module.init.InitManager;
import com.velrorex.oversea.sdk.module.pay.OrderInfo;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds the logged-in user and the pending order. The user is the "data" of a login or upgrade
 * reply ({account, token, type, username, nickname}); it is kept in the preferences file
 * "ema_user", so the next start can log in again with it.
 */
public class EMAUser {

    private static final EMAUser instance = new EMAUser();
    private static final String FILE = "ema_user";
    private static final String KEY = "user_info";

    private UserInfo userInfo;
    private OrderInfo orderInfo;
    private boolean isLogin;

    private EMAUser() {
    }

    public static EMAUser getInstance() {
        return instance;
    }

    /**
     * The user in memory, else the stored one; null when there is none.
     */
    public synchronized UserInfo getUserLoginInfo(Context context) {
        if (userInfo == null) {
            String saved = PreferencesUtils.readFromPreferences(context, FILE, KEY);
            if (!TextUtils.isEmpty(saved)) {
                try {
                    userInfo = parse(new JSONObject(saved));
                } catch (JSONException e) {
                    EMALog.w("getUserLoginInfo:" + e.getLocalizedMessage());
                }
            }
        }
        return userInfo;
    }

    /**
     * Stores the user of a successful login reply and goes on as an accepted stored login does
     * (LoginManager.login): the activation check when the game asks for it, then the login
     * success. Runs on the caller's (worker) thread.
     */
    public void setLoginInfo(Context context, String result) {
        UserInfo info = store(context, result);
        if (info == null) {
            return;
        }
        Activity activity = InitManager.getInstance().getActivity();
        if ("0".equals(InitManager.getInstance().isActivite)
                || ActivationManager.getInstance().activationAccount(activity) == 0) {
            LoginManager.getInstance().loginSuccess(info);
        } else {
            ActivationManager.getInstance().showActivation(activity);
        }
    }

    /**
     * An upgraded guest account: the reply's user (when it gives one) replaces the stored one,
     * and the game hears didUpgradeSuccess.
     */
    public void setUpgradeData(String result) {
        store(InitManager.getInstance().getActivity(), result);
        final InitCallBack callBack = LoginManager.getInstance().getmLoginCallBack();
        ThreadUtil.runInUiThread(new Runnable() {
            @Override
            public void run() {
                callBack.didUpgradeSuccess();
            }
        });
    }

    public synchronized void clearLoginInfo(Context context) {
        userInfo = null;
        isLogin = false;
        PreferencesUtils.deletePreferences(context, FILE, KEY);
    }

    public boolean isLogin() {
        return isLogin;
    }

    public void setIsLogin(boolean isLogin) {
        this.isLogin = isLogin;
    }

    public OrderInfo getUserOrderInfo() {
        return orderInfo;
    }

    /**
     * The create-order reply's data; null order when it is not an order.
     */
    public void setOrderInfo(String data) {
        try {
            JSONObject order = new JSONObject(data);
            orderInfo = new OrderInfo(order.getString("order_id"), order.getString("product_id"));
        } catch (JSONException e) {
            EMALog.w("setOrderInfo:" + e.getLocalizedMessage());
            orderInfo = null;
        }
    }

    public void clearOrderInfo() {
        orderInfo = null;
    }

    private synchronized UserInfo store(Context context, String result) {
        try {
            JSONObject data = new JSONObject(result).getJSONObject("data");
            UserInfo info = parse(data);
            PreferencesUtils.savePreferences(context, FILE, KEY, data.toString());
            userInfo = info;
            return info;
        } catch (JSONException e) {
            EMALog.w("no user in reply:" + e.getLocalizedMessage());
            return null;
        }
    }

    private static UserInfo parse(JSONObject data) throws JSONException {
        return new UserInfo(data.getString("account"), data.getString("token"), data.optString("type"),
                data.optString("username"), data.optString("nickname"));
    }
}
