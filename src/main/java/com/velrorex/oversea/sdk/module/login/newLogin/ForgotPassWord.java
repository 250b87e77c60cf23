/*
 * Shows the forgot-password screen and submits a reset request for the entered email.
 * forgotPassWord installs the layout, stores the activity and resource helper in the singleton,
 * and wires the send and back buttons. Send validates the input and calls passwordVerify, which
 * relies on mAct having been set by forgotPassWord. passwordVerify opens a progress dialog on the
 * UI thread, then builds signed parameters on a worker thread and posts them. A zero response code
 * shows a confirmation and returns to the email login screen; any other code shows the server's
 * message.
 */
package com.velrorex.oversea.sdk.module.login.newLogin;

import android.app.Activity;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.velrorex.oversea.sdk.base.CheckUrl;
import com.velrorex.oversea.sdk.base.EMALog;
import com.velrorex.oversea.sdk.base.EMAUtil;
import com.velrorex.oversea.sdk.base.NetWorkUtil;
import com.velrorex.oversea.sdk.base.ProgressUtil;
import com.velrorex.oversea.sdk.base.ResourceUtil;
import com.velrorex.oversea.sdk.base.ThreadUtil;
import com.velrorex.oversea.sdk.base.ToastHelper;
import com.velrorex.oversea.sdk.base.http.HttpRequestor;
import com.velrorex.oversea.sdk.base.log.Collections;
import com.velrorex.oversea.sdk.config.SdkConfig;
import com.velrorex.oversea.sdk.module.init.InitManager;

import java.util.HashMap;

import org.json.JSONObject;

public class ForgotPassWord {
    /**
     * Lazily created singleton; getInstance is synchronized so concurrent first calls share one
     * object.
     */
    private  static ForgotPassWord forgotPassWord;
    private EditText account;//通行证输入框
    /**
     * Activity and resources from the latest forgotPassWord call, read later by passwordVerify and
     * its background work.
     */
    private  Activity mAct;
    private  ResourceUtil mResourceUtils;
    private ForgotPassWord(){}
    public static synchronized ForgotPassWord getInstance(){
        if (forgotPassWord == null){
            forgotPassWord = new ForgotPassWord();
        }
        return forgotPassWord;
    }
    /**
     * 忘记密码
     */
    public void forgotPassWord(final Activity act,final ResourceUtil mResourceUtil){
        //加载忘记密码布局
        act.setContentView(mResourceUtil.getLayoutId("ema_forgot"));
        mAct = act;
        mResourceUtils = mResourceUtil;
        TextView back = act.findViewById(mResourceUtil.getIdentifier("back_forgot", "id"));

        Button send = act.findViewById(mResourceUtil.getIdentifier("forgot_send", "id"));
        account = act.findViewById(mResourceUtil.getIdentifier("forgotemail", "id"));
        //默认文字显示，根据语言显示
        if (EMAUtil.isRtl(account.getContext())) {
            account.setTextDirection(View.TEXT_DIRECTION_RTL);
        } else {
            account.setTextDirection(View.TEXT_DIRECTION_LTR);
        }
        send.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                String userName = account.getText().toString().trim().replaceAll(" ","");
                // 判断用户名为空
               if (TextUtils.isEmpty(userName)) {
                    ToastHelper.toast(act, ResourceUtil.getInstance(mAct).getString("ema_email_null"));
                    return;
                }else if (!LoginNEO.getInstance().isEmail(userName)) {
                   ToastHelper.toast(act,ResourceUtil.getInstance(mAct).getString("ema_not_email"));
                   return;
               }else{
                   passwordVerify(userName);
               }
            }
        });
        back.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Back rebuilds the email login screen in the same activity.
                LoginNEO.getInstance().setLoginNEO(act, mResourceUtil);
            }
        });
    }
    /**
     * 忘记密码 密码验证
     * @param userName
     */
    public void passwordVerify(final String userName) {
        // When EMAUtil.onCheck returns true the call returns at once. It is checked first, so no
        // offline toast or dialog appears in that case.
        if (EMAUtil.onCheck()) {
            return;
        }
        if (!NetWorkUtil.isNetworkAvailable(mAct)) {
            ToastHelper.toast(mAct,ResourceUtil.getInstance(mAct).getString("ema_unNetwork"));
            return;
        }
        EMALog.d("userName:" + userName);
        //主线程中打开progressDialog
        ThreadUtil.runInUiThread(new Runnable() {
            @Override
            public void run() {
                ProgressUtil.getInstance().openProgressDialog(mAct);
            }
        });
        ThreadUtil.runInSubThread(new Runnable() {
            @Override
            public void run() {
                // 获取时间戳
                String timestamp = EMAUtil.getTimestamp();
                // Without a timestamp the request cannot be signed, so the dialog is closed and
                // error 100003 is logged instead of sending.
                if (TextUtils.isEmpty(timestamp)) {
                    ProgressUtil.getInstance().closeProgressDialog(mAct);
                    Collections.getInstance().saveLog(mAct, "EMA_SDK_RECHARGE",EMAUtil.getErrorMsg(100003, "getTimestamp is null"));
                    return;
                }
                //拼装参数
                final HashMap<String, Object> params = new HashMap<>();
                String client_id = SdkConfig.getInstance().getClient_id();
                params.put("client_id", client_id);
                params.put("username", userName);
                params.put("timestamp",timestamp);
                // The signature is computed over client_id, username and timestamp before "sign"
                // is added, so the sign entry is not part of its own input.
                String sign = EMAUtil.getSign(params);
                params.put("sign",sign);
                //提交请求并且解析数据
                try {
                    HttpRequestor request = new HttpRequestor();
                    String result = request.doPost(CheckUrl.checkPassWord(),params);
                    EMALog.d("result:" + result);
                    JSONObject resultjson = new JSONObject(result);
                    int code = resultjson.getInt("code");
                    String msg = resultjson.getString("msg");

                    // Code 0 means the server accepted the request; the success toast uses the
                    // activity held by InitManager rather than mAct.
                    if (0 == code) {
                        ToastHelper.toast(InitManager.getInstance().getActivity(), ResourceUtil.getInstance(mAct).getString("forgot_ok_text2"));
                        ProgressUtil.getInstance().closeProgressDialog(mAct);
                        // Switching screens touches views, so it is posted from this worker to
                        // mAct's UI thread.
                        mAct.runOnUiThread(new Runnable() {

                            @Override
                            public void run() {
                                LoginNEO.getInstance().setLoginNEO(mAct, ResourceUtil.getInstance(mAct));
                            }
                        });

                    } else {
                        ToastHelper.toast(mAct,msg);
                        ProgressUtil.getInstance().closeProgressDialog(mAct);
                    }
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
                // Closes the dialog once more after the try block, so it is dismissed even when
                // the request or JSON parsing throws.
                ProgressUtil.getInstance().closeProgressDialog(mAct);
            }
        });
    }
}
