/*
 * Drives the reward-claim screen for a bound email. showClaimRewardView puts the layout into the
 * activity and shows the bound email kept in LoginManager; the claim button opens a confirmation
 * dialog, and confirming calls bindExchange. bindExchange sends a signed GET with the server, role
 * and path ids on a worker thread and passes the server's code and msg to the callback set through
 * setmBaseCallBack. One lazily created instance is shared, so the callback and errorMsg hold
 * whatever the last caller left.
 */
package com.velrorex.oversea.sdk.module.bindemail;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.velrorex.oversea.sdk.base.CheckUrl;
import com.velrorex.oversea.sdk.base.EMALog;
import com.velrorex.oversea.sdk.base.EMAUtil;
import com.velrorex.oversea.sdk.base.NetWorkUtil;
import com.velrorex.oversea.sdk.base.ResourceUtil;
import com.velrorex.oversea.sdk.base.ThreadUtil;
import com.velrorex.oversea.sdk.base.ToastHelper;
import com.velrorex.oversea.sdk.base.http.HttpRequestor;
import com.velrorex.oversea.sdk.callback.BaseCallBack;
import com.velrorex.oversea.sdk.config.SdkConfig;
import com.velrorex.oversea.sdk.module.init.InitManager;
import com.velrorex.oversea.sdk.module.login.EMAUser;
import com.velrorex.oversea.sdk.module.login.LoginManager;
import com.velrorex.oversea.sdk.module.login.UserInfo;

import java.util.HashMap;

import org.json.JSONObject;

public class ClaimRewardView {

    private static ClaimRewardView claimRewardView;
    /**
     * Called without a null check after the request, so it must be set before bindExchange runs.
     */
    private BaseCallBack mBaseCallBack;
    /**
     * Holds the msg from the last reply with code 139, and stays "" until such a reply arrives.
     */
    public String errorMsg = "";

    private ClaimRewardView() {

    }

    public void setmBaseCallBack(BaseCallBack mBaseCallBack) {
        this.mBaseCallBack = mBaseCallBack;
    }

    /**
     * Synchronized so concurrent first calls cannot create two instances.
     */
    public synchronized static ClaimRewardView getInstance() {
        if (claimRewardView == null) {
            claimRewardView = new ClaimRewardView();
        }
        return claimRewardView;
    }

    /**
     * The three ids are only carried through to the confirmation dialog; path_id becomes the
     * exchangeId that bindExchange sends.
     */
    public void showClaimRewardView(Activity act, String server_id, String role_id, String path_id, ResourceUtil resourceUtil) {
        act.setContentView(resourceUtil.getLayoutId("ema_bind_reward"));

        TextView back = act.findViewById(resourceUtil.getIdentifier("back_reward", "id"));
        TextView neo_reward_username = act.findViewById(resourceUtil.getIdentifier("reward_email", "id"));
        Button claim_reward = act.findViewById(resourceUtil.getIdentifier("reward_ok", "id"));

        // An empty stored email leaves the layout's own text in place.
        String userName = LoginManager.getInstance().getEmail();
        if (!TextUtils.isEmpty(userName)) {
            neo_reward_username.setText(userName);
        }

        claim_reward.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EMALog.i("confirm  Details");
                showClaimConfirm(act, server_id, role_id, path_id);
            }
        });

        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                act.finish();
            }
        });

    }

    public void showClaimConfirm(Activity activity, String serverId, String roleId, String exchangeId) {
        // Built on the UI thread, since an AlertDialog has to be created and shown there.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ResourceUtil.getInstance(activity).getIdentifier("newDialog", "style");
                AlertDialog.Builder builder = new AlertDialog.Builder( activity);
                ResourceUtil resourceUtil = ResourceUtil.getInstance(activity);
                builder.setTitle("")
                        .setMessage(resourceUtil.getString("ema_rewardtext3"))
                        .setNegativeButton(resourceUtil.getString("ema_rewardtext4"), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        })
                        .setPositiveButton(resourceUtil.getString("ema_rewardtext5"), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Only the positive button starts the request; the negative one
                                // just closes the dialog.
                                bindExchange(activity, serverId, roleId, exchangeId);
                                dialog.dismiss();
                            }
                        })
                        .show();
            }
        });
    }


    /**
     * With no network or no login the method returns here silently, with no toast and no callback.
     */
    public void bindExchange(Activity act, String server_id, String role_id, String exchange_id) {
        if (!NetWorkUtil.isNetworkAvailable(act)) {
            return;
        }
        final UserInfo userInfo = EMAUser.getInstance().getUserLoginInfo(InitManager.getInstance().getActivity());
        if (userInfo == null || userInfo.getAccessToken() == null) {
            return;
        }
        ThreadUtil.runInSubThread(new Runnable() {
            @Override
            public void run() {
                try {
                    // An empty timestamp, or a login lost by the time the worker runs, also
                    // returns without a callback.
                    String timestamp = EMAUtil.getTimestamp();
                    if (TextUtils.isEmpty(timestamp)) {
                        return;
                    }

                    UserInfo userInfo = EMAUser.getInstance().getUserLoginInfo(InitManager.getInstance().getActivity());
                    if (userInfo == null || userInfo.getAccessToken() == null) {
                        return;
                    }
                    HashMap<String, String> map = new HashMap<>();
                    map.put("client_id", SdkConfig.getInstance().getClient_id());
                    map.put("op_id", ResourceUtil.getOpId(act) + "");
                    map.put("game_id", ResourceUtil.getGameId(act) + "");
                    map.put("account", userInfo.getAccount());
                    map.put("token", userInfo.getAccessToken());
                    map.put("timestamp", timestamp);
                    // The exchange id is sent under the key path_id.
                    map.put("path_id", exchange_id);
                    map.put("server_id", server_id);
                    map.put("role_id", role_id);
                    // Signed over every entry above, so a new field must be put into the map
                    // before this line.
                    map.put("sign", EMAUtil.getSign(map));

                    // Sent as a GET on this worker thread, unlike the POST used for binding.
                    String result = new HttpRequestor().doGet(CheckUrl.bindExchangeUrl(), map);
                    EMALog.i("result:" + result);
                    JSONObject jsonObject = new JSONObject(result);

                    int code = jsonObject.getInt("code");
                    String msg = jsonObject.getString("msg");
                    ToastHelper.toast(act, msg);
                    // Code 0 marks the reward fetched, reports success and closes the screen. Code
                    // 139 also marks it fetched and keeps msg in errorMsg, but reports failure and
                    // leaves the screen open. Any other code only reports failure.
                    if (code == 0) {
                        LoginManager.getInstance().setIsFetch(true);
                        mBaseCallBack.didSuccess();
                        act.finish();
                    } else if (code == 139) {
                        errorMsg = msg;
                        LoginManager.getInstance().setIsFetch(true);
                        mBaseCallBack.didFail(code, msg);
                    } else {
                        mBaseCallBack.didFail(code, msg);
                    }
                } catch (Exception e) {
                    // Network or JSON errors report 100003 with the exception text.
                    EMALog.w("emailCode Exception:" + e.getLocalizedMessage());
                    mBaseCallBack.didFail(100003, e.getLocalizedMessage());
                }
            }
        });
    }
}
