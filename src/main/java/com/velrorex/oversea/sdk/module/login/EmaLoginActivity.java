package com.velrorex.oversea.sdk.module.login;

import com.velrorex.oversea.sdk.base.CheckUrl;
import com.velrorex.oversea.sdk.base.EMALog;
import com.velrorex.oversea.sdk.base.ThreadUtil;
import com.velrorex.oversea.sdk.base.ToastHelper;
import com.velrorex.oversea.sdk.base.http.HttpRequestor;

import org.json.JSONObject;

/**
 * The web login page. The page ends by sending the browser to CheckUrl.getTokenUrl(); that
 * address answers with the login reply, which is taken as a login from the login screen.
 */
public class EmaLoginActivity extends SupportActivity {

    @Override
    protected boolean takeOver(final String url) {
        if (!url.startsWith(CheckUrl.getTokenUrl())) {
            return false;
        }
        ThreadUtil.runInSubThread(() -> {
            try {
                String result = new HttpRequestor().doGet(url, null);
                JSONObject reply = new JSONObject(result);
                if (reply.getInt("code") == 0) {
                    EMAUser.getInstance().setLoginInfo(this, result);
                    runOnUiThread(this::finish);
                } else {
                    ToastHelper.toast(this, reply.getString("msg"));
                }
            } catch (Exception e) {
                EMALog.w("web login:" + e.getLocalizedMessage());
            }
        });
        return true;
    }
}
