/*
 * Asks the server whether the current account's role has a recall reward, and checks the reply's
 * own signature before acting on it. reCall builds a signed request from the stored login and
 * posts it from a Runnable given to ThreadUtil.runInSubThread. It then rebuilds a signature over
 * five fields of the reply and compares it with the sign the server sent. A matching reward either
 * shows EMAReCallDialog on the UI thread or goes to reCallCallBack.didSuccess. Every other outcome
 * goes to didFail with a code string.
 */
package com.velrorex.oversea.sdk.module.login;

import android.app.Activity;

import com.velrorex.oversea.sdk.base.CheckUrl;
import com.velrorex.oversea.sdk.base.EMALog;
import com.velrorex.oversea.sdk.base.EMAUtil;
import com.velrorex.oversea.sdk.base.ResourceUtil;
import com.velrorex.oversea.sdk.base.ThreadUtil;
import com.velrorex.oversea.sdk.base.http.HttpRequestor;
import com.velrorex.oversea.sdk.callback.ReCallCallBack;
import com.velrorex.oversea.sdk.config.SdkConfig;
import com.velrorex.oversea.sdk.module.view.EMAReCallDialog;

import java.util.HashMap;

import org.json.JSONObject;

public class ReCallManager {
    public static final String SET_RECALL = "set_recall";

    private static ReCallManager reCallManager;

    private ReCallManager() {

    }

    public static synchronized ReCallManager getInstance() {
        if (reCallManager == null) {
            reCallManager = new ReCallManager();
        }
        return reCallManager;
    }

    /**
     * 查询召回奖励，签名校验通过后弹窗或回调
     *
     * @param activity
     * @param roleId
     * @param type
     * @param isShow
     * @param reCallCallBack
     */
    public void reCall(final Activity activity, final String roleId, final String type, final boolean isShow, final ReCallCallBack reCallCallBack) {
        //启动子线程
        ThreadUtil.runInSubThread(new Runnable() {
            @Override
            public void run() {
                EMALog.i("reCall ThreadUtil");
                // Without a stored login the task ends here, and reCallCallBack is never called.
                UserInfo userLoginInfo = EMAUser.getInstance().getUserLoginInfo(activity.getApplicationContext());
                if (userLoginInfo != null) {
                    HashMap params = new HashMap();
                    params.put("account", userLoginInfo.getAccount());
                    params.put("op_id", "" + ResourceUtil.getOpId(activity));
                    params.put("client_id", SdkConfig.getInstance().getClient_id());
                    params.put("game_id", "" + ResourceUtil.getGameId(activity));
                    params.put("type", type + "");
                    params.put("role_id", roleId);
                    // sign is taken over the seven keys put so far and then added, so the request
                    // signature covers account, ids, type, role and timestamp.
                    params.put("timestamp", EMAUtil.getTimestamp(false));
                    String sign = EMAUtil.getSign(params);
                    params.put("sign", sign);
                    try {
                        String result = (new HttpRequestor()).doPost(CheckUrl.reCallUrl(), params);
                        EMALog.i(" reCall reuslt:" + result);
                        JSONObject json = new JSONObject(result);
                        int code = json.getInt("code");
                        String msg = json.getString("msg");
                        if (code == 0) {
                            JSONObject jdata = json.getJSONObject("data");
                            String flag = jdata.getString("flag");
                            // flag 0 marks the reward case. Any other flag is passed to didFail as
                            // the code; for example, flag 2 gives didFail("2", msg).
                            if (flag.equals("0")) {
                                String goods = jdata.getString("goods");
                                String timestamps = jdata.getString("timestamps");
                                String am = jdata.getString("amount");
                                String rolei = jdata.getString("role_id");
                                String sign1 = jdata.getString("sign");
                                // The check map copies the reply's timestamps value under the key
                                // timestamp, along with role_id, amount, flag and goods. The local
                                // signature must equal the reply's sign field for the reward to be
                                // used.
                                HashMap<String, Object> params1 = new HashMap<String, Object>();
                                params1.put("timestamp", timestamps);
                                params1.put("role_id", rolei);
                                params1.put("amount", am);
                                params1.put("flag", flag);
                                params1.put("goods", goods);
                                String mysign = EMAUtil.getSign(params1);
                                EMALog.i(" reCall mysign:" + mysign);
                                if (mysign.equals(sign1)) {
                                    // With isShow, the dialog is posted through runOnUiThread and
                                    // reCallCallBack gets no success call. Without it, didSuccess
                                    // receives the flag, which is always 0 here, and the goods
                                    // string.
                                    if (isShow) {
                                        activity.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                EMAReCallDialog reCallDialog = new EMAReCallDialog(activity);
                                                reCallDialog.show();
                                            }
                                        });
                                    } else {
                                        reCallCallBack.didSuccess(flag, goods);
                                    }

                                } else {
                                    // A signature mismatch reports code -1 together with the
                                    // top-level msg.
                                    reCallCallBack.didFail("-1", msg);
                                }

                            } else {
                                reCallCallBack.didFail("" + flag, msg);
                            }

                        } else {
                            reCallCallBack.didFail(code + "", msg);
                        }
                    } catch (Exception e) {
                        // Network errors, bad JSON and missing reply keys all end here with code
                        // 100003, reporting "reCall" followed by the exception message.
                        reCallCallBack.didFail("100003", "reCall" + e.getLocalizedMessage());
                        e.printStackTrace();
                    }

                }
            }
        });
    }


}
