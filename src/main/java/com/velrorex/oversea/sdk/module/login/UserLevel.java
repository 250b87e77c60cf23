/*
 * Fetches the VIP level of a role for the logged-in account and records whether the server flagged
 * the account for a questionnaire. getVIPLevel posts a signed request from a Runnable handed to
 * ThreadUtil.runInSubThread. It verifies a signature over the reply's level and timestamps and
 * reports through VIPLevelCallBack. The singleton's cishu and isQuestionnaire fields are shared by
 * every call, so isQuestionnaire keeps the last value a reply supplied until clearVip resets it.
 */
package com.velrorex.oversea.sdk.module.login;

import android.app.Activity;

import com.velrorex.oversea.sdk.base.CheckUrl;
import com.velrorex.oversea.sdk.base.EMALog;
import com.velrorex.oversea.sdk.base.EMAUtil;
import com.velrorex.oversea.sdk.base.NEOChangeLanguage;
import com.velrorex.oversea.sdk.base.ResourceUtil;
import com.velrorex.oversea.sdk.base.ThreadUtil;
import com.velrorex.oversea.sdk.base.http.HttpRequestor;
import com.velrorex.oversea.sdk.callback.VIPLevelCallBack;

import java.net.SocketTimeoutException;
import java.util.HashMap;

import org.json.JSONObject;

public class UserLevel {
    private static UserLevel userLevel;
    /**
     * Set to 1 when a mismatch retry is queued and back to 0 on the next reply; shared across all
     * requests.
     */
    int cishu = 0;
    /**
     * -1 means unknown. Only 1 makes isQuestionnaire() true; any other value the server sends
     * reads as false.
     */
    int isQuestionnaire = -1;

    private UserLevel() {

    }

    public static synchronized UserLevel getInstance() {
        if (userLevel == null) {
            userLevel = new UserLevel();
        }
        return userLevel;
    }

    /**
     * 获取玩测用户贵宾等级
     *
     * @param activity
     * @param serverId
     * @param roleId
     * @param lvCallBack
     */
    public void getVIPLevel(final Activity activity, final String serverId, final String roleId, final VIPLevelCallBack lvCallBack) {
        //启动子线程
        ThreadUtil.runInSubThread(new Runnable() {
            @Override
            public void run() {
                EMALog.d("getVIPLevel ThreadUtil");
                // Without a stored login nothing is sent and lvCallBack is not called.
                UserInfo userLoginInfo = EMAUser.getInstance().getUserLoginInfo(activity.getApplicationContext());
                if (userLoginInfo != null) {
                    HashMap params = new HashMap();
                    params.put("account", userLoginInfo.getAccount());
                    params.put("op_id", "" + ResourceUtil.getOpId(activity));
                    params.put("game_id", "" + ResourceUtil.getGameId(activity));
                    params.put("server_id", serverId);
                    params.put("role_id", roleId);
                    params.put("timestamp", EMAUtil.getTimestamp(false));
                    String sign = EMAUtil.getSign(params);
                    // lang is put after sign, so it is sent but not covered by the request
                    // signature.
                    params.put("sign", sign);
                    params.put("lang", NEOChangeLanguage.getLanguage(activity));
                    try {
                        String result = (new HttpRequestor()).doPost(CheckUrl.levelUrl(), params);
                        EMALog.i(" getVIPLevel reuslt:" + result);
                        JSONObject json = new JSONObject(result);
                        int code = json.getInt("code");
                        String msg = json.getString("msg");
                        if (code == 0) {
                            JSONObject jdata = json.getJSONObject("data");
                            String level = jdata.getString("level");
                            String timestamps = jdata.getString("timestamps");
                            String sign1 = jdata.getString("sign");
                            // isQuestionnaire is optional in the reply. When it is missing or not
                            // numeric, the error is only logged and the previous value stays.
                            try {
                                isQuestionnaire = jdata.getInt("isQuestionnaire");
                            } catch (Exception e) {
                                EMALog.e("e:" + e.getMessage());
                            }
                            // The check signature covers only timestamp, taken from the reply's
                            // timestamps, and the level under the key levle.
                            HashMap<String, Object> params1 = new HashMap<String, Object>();
                            params1.put("timestamp", timestamps);
                            params1.put("levle", level);
                            String mysign = EMAUtil.getSign(params1);
                            EMALog.i(" getVIPLevel mysign:" + mysign);
                            // On the first mismatch one retry is queued, and this call still
                            // reports level "0" below. Any other reply (the retry's too) ends the
                            // count, so the next request may retry again.
                            if (!mysign.equals(sign1) && cishu == 0) {
                                cishu++;
                                getVIPLevel(activity, serverId, roleId, lvCallBack);
                            } else {
                                cishu = 0;
                            }
                            // Worked case: the first reply mismatches, so cishu becomes 1, a retry
                            // is queued and this call reports 0. If the retry's reply matches,
                            // cishu returns to 0 and lvCallBack gets a second didSuccess with the
                            // real level.
                            if (!mysign.equals(sign1)) {
                                lvCallBack.didSuccess("0");
                            } else {
                                lvCallBack.didSuccess(level);
                            }
                        } else {
                            lvCallBack.didFail(code, msg);
                        }
                    } catch (SocketTimeoutException e) {
                        // A socket timeout reports 100001. Any other failure, including bad JSON
                        // or missing keys, reports 100003.
                        lvCallBack.didFail(100001, "getVIPLevel" + e.getLocalizedMessage());
                    } catch (Exception e) {
                        lvCallBack.didFail(100003, "getVIPLevel" + e.getLocalizedMessage());
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    /**
     * Resets only the questionnaire flag; cishu is left as it is.
     */
    public void clearVip() {
        isQuestionnaire = -1;
    }

    public boolean isQuestionnaire() {
        return isQuestionnaire == 1;
    }
}
