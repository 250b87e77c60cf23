/*
 * Drives the email-binding screen. showBindView puts the layout into the calling activity and
 * wires its buttons: the code button requests a verification email through a captcha step and then
 * starts a resend countdown, and the confirm button checks the input and calls bindEmail.
 * bindEmail checks network and login, shows a progress dialog, posts a signed request on a worker
 * thread and reports the server's answer through the callback set with setmBaseCallBack. One
 * lazily created instance holds the button, timer and callback, so each showBindView call replaces
 * the button that the countdown writes to.
 */
package com.velrorex.oversea.sdk.module.bindemail;

import android.app.Activity;
import android.os.CountDownTimer;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebView;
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
import com.velrorex.oversea.sdk.callback.BaseCallBack;
import com.velrorex.oversea.sdk.callback.BaseResultCallBack;
import com.velrorex.oversea.sdk.callback.HttpCallback2;
import com.velrorex.oversea.sdk.config.SdkConfig;
import com.velrorex.oversea.sdk.module.init.InitManager;
import com.velrorex.oversea.sdk.module.login.EMAUser;
import com.velrorex.oversea.sdk.module.login.LoginManager;
import com.velrorex.oversea.sdk.module.login.UserInfo;
import com.velrorex.oversea.sdk.module.login.newLogin.LoginNEO;
import com.velrorex.oversea.sdk.module.login.newLogin.LoginView;
import com.velrorex.oversea.sdk.module.view.EMADialog;
import com.velrorex.oversea.sdk.module.view.NeoImgCodeDialog;

import java.util.HashMap;

import org.json.JSONObject;

public class BindEmailView {

    /**
     * Single shared instance; its fields are reused by every activity that shows this view.
     */
    private static BindEmailView bindEmailView;
    /**
     * Receives bind results; it is called without a null check, so it must be set before
     * bindEmail's request finishes.
     */
    private BaseCallBack mBaseCallBack;
    public String errorMsg = "";

    private BindEmailView() {

    }

    public void setmBaseCallBack(BaseCallBack mBaseCallBack) {
        this.mBaseCallBack = mBaseCallBack;
    }

    /**
     * Synchronized so two threads on first use cannot each create an instance.
     */
    public synchronized static BindEmailView getInstance() {
        if (bindEmailView == null) {
            bindEmailView = new BindEmailView();
        }
        return bindEmailView;
    }


    /**
     * Every view is found by name through resourceUtil, so renaming an id in the layout makes the
     * lookup return null at run time.
     */
    public void showBindView(Activity act, ResourceUtil resourceUtil) {
        act.setContentView(resourceUtil.getLayoutId("ema_bindemail"));
        TextView back = act.findViewById(resourceUtil.getIdentifier("back_bind", "id"));
        TextView bind_description = act.findViewById(resourceUtil.getIdentifier("textView6", "id"));
        Button bind_ok = act.findViewById(resourceUtil.getIdentifier("bind_ok", "id"));
        EditText et_email = act.findViewById(resourceUtil.getIdentifier("bind_email", "id"));
        EditText et_code = act.findViewById(resourceUtil.getIdentifier("verify_code", "id"));
        // Kept in a field because startCount and the timer callbacks update this button after the
        // click handler has returned.
        reCode = act.findViewById(resourceUtil.getIdentifier("textView2", "id"));

        // Each field takes its text direction from its own context's RTL setting, so the email and
        // code read correctly in right-to-left locales.
        if (EMAUtil.isRtl(et_email.getContext())) {
            et_email.setTextDirection(View.TEXT_DIRECTION_RTL);
        }else{
            et_email.setTextDirection(View.TEXT_DIRECTION_LTR);
        }
        if (EMAUtil.isRtl(et_code.getContext())) {
            et_code.setTextDirection(View.TEXT_DIRECTION_RTL);
        }else{
            et_code.setTextDirection(View.TEXT_DIRECTION_LTR);
        }
        if (EMAUtil.isRtl(reCode.getContext())) {
            reCode.setTextDirection(View.TEXT_DIRECTION_RTL);
        }else{
            reCode.setTextDirection(View.TEXT_DIRECTION_LTR);
        }

        // Tapping the description opens the tips page in an EMADialog on the UI thread.
        bind_description.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EMALog.i("show bind Details");
                act.runOnUiThread(() -> {
                   WebView webView = new WebView(act);
                    webView.destroy();
                    new EMADialog(act, "http://www.gamemaker.example/bind-email-tips", false).show();
                });
            }
        });
        reCode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EMALog.i("get bind code");
                String email = et_email.getText().toString().trim().replaceAll(" ", "");
                boolean isEmail = LoginNEO.getInstance().isEmail(email);
                if (!isEmail) {
                    ToastHelper.toast(act, ResourceUtil.getInstance(act).getString("ema_email_null"));
                    return;
                }
                if (TextUtils.isEmpty(email)) {
                    ToastHelper.toast(act, ResourceUtil.getInstance(act).getString("ema_email_null"));
                    return;
                }

                if (!NetWorkUtil.isNetworkAvailable(act)) {
                    ToastHelper.toast(act, ResourceUtil.getInstance(act).getString("ema_unNetwork"));
                    return;
                }
                // The init config picks the captcha path. True fetches a challenge token through
                // LoginView and sends the code request with it; false leaves the code request for
                // this email to NeoImgCodeDialog.
                if (InitManager.getInstance().getCaptchaMethod()){
                    LoginView.getInstance().getCloudflareToken(act, new BaseResultCallBack() {
                        @Override
                        public void didSuccess(String message) {
                            // The token from didSuccess is passed as the last argument; startCount
                            // runs for every callback, whatever stateCode holds.
                            NeoImgCodeDialog.registerSendEmailCode(act,email, "", "", new HttpCallback2<String>() {

                                @Override
                                public void callback(int stateCode, String message) {
                                    startCount(act);
                                }
                            }, message);
                        }

                        @Override
                        public void didFail(int error, String msg) {
                            // When the token cannot be obtained, no code is requested and the
                            // countdown does not start.
                            ToastHelper.toast(act,msg);
                        }
                    });
                }else{
                    NeoImgCodeDialog dialog = new NeoImgCodeDialog(act);
                    dialog.setVerifyContent(3, email, "");
                    // The countdown starts only once the dialog hands back a token.
                    dialog.setClick(new NeoImgCodeDialog.ImgCallBack() {
                        @Override
                        public void callBack(String token) {
                            startCount(act);
                        }
                    });
                    dialog.show();
                }
            }
        });

        bind_ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both inputs get the same space stripping as the code button, so a code typed as
                // "12 34" is sent as "1234".
                String email = et_email.getText().toString().trim().replaceAll(" ", "");
                String code = et_code.getText().toString().trim().replaceAll(" ", "");
                boolean isEmail = LoginNEO.getInstance().isEmail(email);
                if (!isEmail) {
                    ToastHelper.toast(act, ResourceUtil.getInstance(act).getString("ema_email_null"));
                    return;
                }
                if (TextUtils.isEmpty(email)) {
                    ToastHelper.toast(act, ResourceUtil.getInstance(act).getString("ema_email_null"));
                    return;
                }
                if (TextUtils.isEmpty(code)) {
                    ToastHelper.toast(act, ResourceUtil.getInstance(act).getString("ema_code_null"));
                    return;
                }
                bindEmail(act, email, code);
            }
        });
        // Back only closes the activity; no callback is fired.
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                act.finish();
            }
        });
    }

    /**
     * Latest resend timer created by startCount.
     */
    CountDownTimer count;
    Button reCode;

    /**
     * Needs showBindView to have set reCode first, since every tick writes to that button.
     */
    private void startCount(Activity act) {
        // The timer is created on the UI thread whichever thread calls startCount, because a
        // CountDownTimer takes its handler from the thread that creates it. With mTime at 120, it
        // runs for 120000 ms and ticks every 1000 ms.
        act.runOnUiThread(() -> count = new CountDownTimer(mTime * 1000, 1000) {
            @Override
            public void onTick(final long millisUntilFinished) {
                act.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            reCode.setEnabled(false);
                            // The button stays disabled and shows whole seconds left, truncated:
                            // 119400 ms displays 119.
                            reCode.setText(millisUntilFinished / 1000 + "");
                        } catch (Exception e) {
                            EMALog.e("Exception:" + e.getLocalizedMessage());
                        }
                    }
                });
            }

            @Override
            public void onFinish() {
                // When time runs out, the button is enabled again with the refresh label so
                // another code can be requested.
                String refresh = ResourceUtil.getInstance(act).getString("ema_refreshcode");
                act.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            reCode.setEnabled(true);
                            reCode.setText(refresh);
                        } catch (Exception e) {
                            EMALog.e("Exception:" + e.getLocalizedMessage());
                        }
                    }
                });
            }
        }.start());
    }

    /**
     * Network and login are checked on the caller's thread first, so these failures show a toast
     * without opening the progress dialog.
     */
    public void bindEmail(Activity mAct, String email, String code) {
        if (!NetWorkUtil.isNetworkAvailable(mAct)) {
            ToastHelper.toast(mAct, ResourceUtil.getInstance(mAct).getString("ema_unNetwork"));
            return;
        }
        UserInfo userInfo = EMAUser.getInstance().getUserLoginInfo(InitManager.getInstance().getActivity());
        if (userInfo == null || userInfo.getAccessToken() == null) {
            ToastHelper.toast(mAct, ResourceUtil.getInstance(mAct).getString("ema_no_login"));
            return;
        }
        EMALog.d("email:" + email);
        mAct.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ProgressUtil.getInstance().openProgressDialog(mAct);
            }
        });
        ThreadUtil.runInSubThread(new Runnable() {
            @Override
            public void run() {
                try {
                    // An empty timestamp ends the request quietly: the dialog closes and no
                    // callback fires.
                    String timestamp = EMAUtil.getTimestamp();
                    if (TextUtils.isEmpty(timestamp)) {
                        ProgressUtil.getInstance().closeProgressDialog(mAct);
                        return;
                    }
                    // Login is read again on the worker, so the request uses the login that is
                    // current when it runs.
                    UserInfo userInfo = EMAUser.getInstance().getUserLoginInfo(InitManager.getInstance().getActivity());
                    if (userInfo == null || userInfo.getAccessToken() == null) {
                        ToastHelper.toast(mAct, ResourceUtil.getInstance(mAct).getString("ema_no_login"));
                        ProgressUtil.getInstance().closeProgressDialog(mAct);
                        return;
                    }
                    HashMap<String, String> map = new HashMap<>();
                    map.put("client_id", SdkConfig.getInstance().getClient_id());
                    map.put("op_id", ResourceUtil.getOpId(mAct) + "");
                    map.put("game_id", ResourceUtil.getGameId(mAct) + "");
                    map.put("account", userInfo.getAccount());
                    map.put("token", userInfo.getAccessToken());
                    map.put("timestamp", timestamp);
                    // The email is sent Base64-encoded and trimmed, with base64_flag set to "2"
                    // beside it.
                    map.put("secure_email", EMAUtil.getBase64(email).trim());
                    // Here code is still the String parameter: the int local of the same name is
                    // declared further down and only shadows it from that point.
                    map.put("code", code);
                    map.put("base64_flag", "2");
                    // getSign sees only the entries already in the map, so a field added after
                    // this line is not covered by the signature.
                    map.put("sign", EMAUtil.getSign(map));
                    // Posted synchronously on this worker thread. The reply is JSON with an int
                    // code and a msg that is toasted on every path, plus a data object on success.
                    String result = new HttpRequestor().doPost(CheckUrl.bindEmailUrl(), map);
                    EMALog.i("result:" + result);
                    JSONObject jsonObject = new JSONObject(result);
                    int code = jsonObject.getInt("code");
                    String msg = jsonObject.getString("msg");
                    ToastHelper.toast(InitManager.getInstance().getActivity(), msg);
                    // On success, the bound state and the server's bind_email are stored in
                    // LoginManager before the callback, so code run from didSuccess sees the new
                    // email; then the activity closes.
                    if (code == 0) {
                        JSONObject data = jsonObject.getJSONObject("data");
                        LoginManager.getInstance().setIsBind(true);
                        LoginManager.getInstance().setEmail(data.getString("bind_email"));
                        ProgressUtil.getInstance().closeProgressDialog(mAct);
                        mBaseCallBack.didSuccess();
                        mAct.finish();
                    } else {
                        ProgressUtil.getInstance().closeProgressDialog(mAct);
                        mBaseCallBack.didFail(code, msg);
                    }
                } catch (Exception e) {
                    EMALog.w("bindEmail Exception:" + e.getLocalizedMessage());
                    mBaseCallBack.didFail(100003, e.getLocalizedMessage());
                }
                // This close also covers the exception path, whose catch block does not close the
                // dialog itself.
                ProgressUtil.getInstance().closeProgressDialog(mAct);
            }
        });
    }

    /**
     * Resend countdown length in seconds; startCount multiplies it by 1000.
     */
    int mTime = 120;

    private void countTick(Activity act) {
        EMALog.i("bindCode countTick!");
        act.runOnUiThread(() -> {
            mTime = 3;
            if (count != null) {
                count.cancel();
                count.onFinish();
            }
            try {
                count = new CountDownTimer(mTime * 1000, 1000) {
                    @Override
                    public void onTick(final long millisUntilFinished) {
                        final String str_refresh = ResourceUtil.getInstance(act).getString("ema_refreshcode");
                        act.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    reCode.setEnabled(false);
                                    reCode.setText(str_refresh + "(" + millisUntilFinished / 1000 + ")");
                                } catch (Exception e) {
                                    EMALog.e("Exception:" + e.getLocalizedMessage());
                                }
                            }
                        });
                    }

                    @Override
                    public void onFinish() {
                        String str_refresh = ResourceUtil.getInstance(act).getString("ema_refreshcode");
                        act.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    reCode.setEnabled(true);
                                    reCode.setText(str_refresh);
                                } catch (Exception e) {
                                    EMALog.e("Exception:" + e.getLocalizedMessage());
                                }
                            }
                        });
                    }
                };
                count.start();
            } catch (Exception e) {
                EMALog.e("neo bind is Exception:" + e);
            }
        });
    }
}
