/*
 * Shows an account-upgrade screen on a given Activity, checks the entered email, password and
 * emailed code, and posts them with the current login token and role data to an upgrade URL.
 * setSignUp loads the layout and wires the buttons. The code button asks for an emailed code
 * through either a Cloudflare token or an image-code dialog, and on reply countStart locks that
 * button for a 120-second countdown. The confirm button hands off to updateVerify, which checks
 * network, role data and login on the calling thread, then builds and signs the request on a
 * worker thread. It reports the outcome by toast, by finishing the Activity, or through the login
 * callback's didUpgradeFail. The singleton's codeView and verifyCode fields are set by setSignUp
 * and read by countStart and the confirm listener, so setSignUp must run first, and a later call
 * rebinds them to the newest screen.
 */
package com.velrorex.oversea.sdk.module.login.newLogin;

import android.app.Activity;
import android.os.CountDownTimer;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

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
import com.velrorex.oversea.sdk.callback.BaseResultCallBack;
import com.velrorex.oversea.sdk.callback.HttpCallback2;
import com.velrorex.oversea.sdk.config.SdkConfig;
import com.velrorex.oversea.sdk.module.init.InitManager;
import com.velrorex.oversea.sdk.module.login.EMAUser;
import com.velrorex.oversea.sdk.module.login.LoginManager;
import com.velrorex.oversea.sdk.module.login.UserInfo;
import com.velrorex.oversea.sdk.module.view.NeoImgCodeDialog;

import java.util.HashMap;

import org.json.JSONObject;

public class NeoUpdateSignUp {
    private static NeoUpdateSignUp signUp;

    /**
     * Lazily creates the single instance; synchronized so two threads calling at once still get
     * the same object.
     */
    public static synchronized NeoUpdateSignUp getInstance() {
        if (signUp == null) {
            signUp = new NeoUpdateSignUp();
        }
        return signUp;
    }

    private NeoUpdateSignUp(){}

    /**
     * Kept as fields rather than locals because countStart, which runs outside setSignUp, updates
     * codeView from timer callbacks.
     */
    Button codeView;
    EditText verifyCode;

    /**
     * Replaces the Activity's content with the upgrade layout and attaches all listeners;
     * server_id, role_id, role_name and custom_data are captured and passed unchanged to
     * updateVerify when confirm is pressed.
     */
    public void setSignUp(final Activity act, final ResourceUtil mResourceUtil,
                          final String server_id, final String role_id,
                          final String role_name, final String custom_data){
        act.setContentView(mResourceUtil.getLayoutId("ema_update_signup"));

        TextView close = act.findViewById(mResourceUtil.getIdentifier("close_update", "id"));
        final Button confirm = act.findViewById(mResourceUtil.getIdentifier("update_confirm", "id"));
        final EditText account = act.findViewById(mResourceUtil.getIdentifier("sign_email", "id"));
        final EditText passWord = act.findViewById(mResourceUtil.getIdentifier("sign_password", "id"));
        // Text direction follows the device layout direction so an email typed in an RTL locale is
        // laid out correctly.
        if (EMAUtil.isRtl(account.getContext())) {
            account.setTextDirection(View.TEXT_DIRECTION_RTL);
        } else {
            account.setTextDirection(View.TEXT_DIRECTION_LTR);
        }

        // Single line keeps Enter from adding a newline to the password.
        passWord.setSingleLine();
        if (EMAUtil.isRtl(passWord.getContext())) {
            passWord.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_START);
        } else {
            passWord.setTextDirection(View.TEXT_DIRECTION_LTR);
        }
        // Only letters, digits and @ # _ - . are accepted in the password
        InputFilter passwordFilter = new InputFilter() {
            @Override
            public CharSequence filter(CharSequence s, int start, int end, Spanned dest, int dstart, int dend) {
                // Returning null keeps the typed text as is; returning "" drops the whole inserted
                // chunk, so pasting "ab!c" inserts nothing, not "abc".
                String regex = "[A-Za-z0-9@#_\\-\\.]*";
                String str = s.toString();
                if (str.matches(regex)) {
                    return null;
                }
                return "";
            }
        };
        verifyCode = act.findViewById(mResourceUtil.getIdentifier("signverify_code", "id"));
        codeView = act.findViewById(mResourceUtil.getIdentifier("signcode_view", "id"));
        TextView tv = act.findViewById(mResourceUtil.getIdentifier("upgrade_text", "id"));
        tv.setVisibility(View.GONE);
        // Asks the server to email a code, but only after the email passes the format check and a
        // network is present.
        codeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final String email = account.getText().toString().trim().replaceAll(" ", "");
                final String pass_word = passWord.getText().toString().trim().replaceAll(" ", "");
                if (!LoginNEO.getInstance().isEmail(email)) {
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
                // The captcha mode from init decides the route: true gets a Cloudflare token
                // first, false shows the image-code dialog.
                if (InitManager.getInstance().getCaptchaMethod()) {
                    LoginView.getInstance().getCloudflareToken(act, new BaseResultCallBack() {
                        @Override
                        public void didSuccess(String token) {
                            // The countdown starts whatever code the send request returns, so the
                            // button is locked even after a failed send.
                            NeoImgCodeDialog.registerSendEmailCode(act, email, pass_word, "", new HttpCallback2<String>() {
                                @Override
                                public void callback(int code, String result) {
                                    countStart(act);
                                }
                            }, token);
                        }

                        @Override
                        public void didFail(int code, String msg) {
                            ToastHelper.toast(act, msg);
                        }
                    });
                } else {
                    NeoImgCodeDialog dialog = new NeoImgCodeDialog(act);
                    // Type 3 is passed to the dialog together with the email and password, and the
                    // dialog sends the code request itself; its callback only starts the
                    // countdown.
                    dialog.setVerifyContent(3, email, pass_word);
                    dialog.setClick(new NeoImgCodeDialog.ImgCallBack() {
                        @Override
                        public void callBack(String data) {
                            countStart(act);
                        }
                    });
                    dialog.show();
                }
            }
        });
        // The filter is attached here, after the listeners, so it applies to every later edit of
        // the password field.
        passWord.setFilters(new InputFilter[]{passwordFilter});
        final ImageView showView = act.findViewById(mResourceUtil.getIdentifier("show_view", "id"));
        // A one-element array lets the anonymous listener change the flag, since captured locals
        // must be effectively final.
        final boolean[] isShow = {false};
        showView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Toggles between masked and plain text; the icon changes together with the
                // transformation so both stay in step.
                if (isShow[0]) {
                    isShow[0] = false;
                    showView.setBackgroundResource(mResourceUtil.getIdentifier("show_view_off", "drawable"));

                    passWord.setTransformationMethod(PasswordTransformationMethod.getInstance());
                } else {
                    isShow[0] = true;
                    showView.setBackgroundResource(mResourceUtil.getIdentifier("show_view", "drawable"));

                    passWord.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                }
            }
        });

        // Checks run in order (empty fields, email format, password rule, empty code) and stop at
        // the first failure with its own message.
        confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String email = account.getText().toString().trim().replaceAll(" ", "");
                String pwd = passWord.getText().toString().trim().replaceAll(" ", "");

                if (TextUtils.isEmpty(email) || TextUtils.isEmpty(pwd)) {
                    ToastHelper.toast(act, ResourceUtil.getInstance(act).getString("ema_account_null"));
                    return;
                }
                if (!LoginNEO.getInstance().isEmail(email)) {
                    ToastHelper.toast(act, ResourceUtil.getInstance(act).getString("ema_not_email"));
                    return;
                }
                // The password-rule toast is posted with runOnUiThread and shown long, unlike the
                // other messages, which go through ToastHelper.
                if (!EMAUtil.checkPassword(act,pwd)) {
                    act.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(act,
                                    ResourceUtil.getInstance(act).getString("ema_check_password"),
                                    Toast.LENGTH_LONG).show();
                        }
                    });
                    return;
                }

                String code = verifyCode.getText().toString().trim().replaceAll(" ","");
                if(TextUtils.isEmpty(code)){
                    ToastHelper.toast(act, ResourceUtil.getInstance(act).getString("ema_code_null"));
                    return;
                }
                // The index and email code arguments are empty here; the typed code goes in as
                // verify_code, the last argument, and showToast is true, so server errors are
                // shown to the user.
                updateVerify(act, email, pwd, "", "", CheckUrl.checkUpgrade(),server_id, role_id,role_name, custom_data,true, code);
            }
        });

        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                act.finish();
            }
        });
    }

    /**
     * Locks codeView for 120 seconds, showing the remaining seconds, then re-enables it with the
     * refresh text.
     */
    private void countStart(Activity act){
        // CountDownTimer posts its ticks to the looper of the thread that builds it, so it is
        // created and started on the UI thread.
        act.runOnUiThread(new Runnable() {
            @Override
            public void run() {

                CountDownTimer timer = new CountDownTimer(120000, 1000) {
                    @Override
                    public void onTick(long millisUntilFinished) {
                        ResourceUtil.getInstance(act).getString("ema_refreshcode");
                            act.runOnUiThread(new Runnable() {
                                public void run() {
                                    try {
                                        codeView.setEnabled(false);
                                        // Shows whole seconds left: 119500 ms remaining displays
                                        // "119", counting down once per 1000 ms tick.
                                        codeView.setText(millisUntilFinished / 1000 + "");
                                    } catch (Exception e) {
                                        EMALog.e("Exception:" + e.getLocalizedMessage());
                                    }
                                }
                            });
                        }

                        @Override
                        public void onFinish() {
                            // The refresh text is read before posting so the Runnable only touches
                            // the view.
                            final String refreshText = ResourceUtil.getInstance(act).getString("ema_refreshcode");
                            act.runOnUiThread(new Runnable() {
                                public void run() {
                                    try {
                                        codeView.setEnabled(true);
                                        codeView.setText(refreshText);
                                    } catch (Exception e) {
                                        EMALog.e("Exception:" + e.getLocalizedMessage());
                                    }
                                }
                            });
                        }
                    };
                timer.start();
            }
        });
    }

    /**
     * Result order: network, role data and login are checked on the caller's thread, each
     * returning early with a toast; the request itself runs on a worker thread.
     */
    public void updateVerify(final Activity mAct, final String email, final String password,
                             final String index, final String email_code, String url,
                             final String server_id, final String role_id,
                             final String role_name, final String custom_data,
                             final boolean showToast, final String verify_code){
        if (!NetWorkUtil.isNetworkAvailable(mAct)) {
            ToastHelper.toast(mAct, ResourceUtil.getInstance(mAct).getString("ema_unNetwork"));
            return;
        }
        // The request goes on when at least one of server_id, role_id and role_name is set; only
        // when all three are empty does it toast an error and close the screen.
        if ((TextUtils.isEmpty(server_id)) && (TextUtils.isEmpty(role_id)) && (TextUtils.isEmpty(role_name))) {
            ToastHelper.toast(mAct, ResourceUtil.getInstance(mAct).getString("ema_errortext"));
            mAct.finish();
            return;
        }
        // Login is checked here to fail fast without a progress dialog, and again on the worker
        // thread just before the request is built.
        UserInfo userInfo = EMAUser.getInstance().getUserLoginInfo(InitManager.getInstance().getActivity());
        if ((userInfo == null) || (userInfo.getAccessToken() == null)) {
            ToastHelper.toast(mAct, ResourceUtil.getInstance(mAct).getString("ema_no_login"));
            return;
        }
        EMALog.d("userName:" + email);

        // The progress dialog is opened on the UI thread; every path on the worker thread closes
        // it again.
        ThreadUtil.runInUiThread(new Runnable() {
            public void run() {
                ProgressUtil.getInstance().openProgressDialog(mAct);
            }
        });
        ThreadUtil.runInSubThread(new Runnable() {
            public void run() {
                try {
                    // An empty timestamp ends the attempt with only a log entry; no toast or
                    // failure callback is sent.
                    String timestamp = EMAUtil.getTimestamp();
                    if (TextUtils.isEmpty(timestamp)) {
                        ProgressUtil.getInstance().closeProgressDialog(mAct);
                        Collections.getInstance().saveLog(mAct, "EMA_SDK_RECHARGE",
                                EMAUtil.getErrorMsg(100003,
                                "updateVerify getTimestamp is null"));
                        return;
                    }
                    UserInfo userInfo = EMAUser.getInstance().getUserLoginInfo(InitManager.getInstance().getActivity());
                    if ((userInfo == null) || (userInfo.getAccessToken() == null))
                    {
                        ToastHelper.toast(mAct, ResourceUtil.getInstance(mAct).getString("ema_no_login"));
                        ProgressUtil.getInstance().closeProgressDialog(mAct);
                        return;
                    }
                    // Account and token come from the stored login, so the upgrade applies to the
                    // session currently signed in, while username and password are the new
                    // credentials.
                    HashMap<String, String> map = new HashMap();
                    map.put("client_id", SdkConfig.getInstance().getClient_id());
                    map.put("op_id", "" + ResourceUtil.getOpId(mAct));
                    map.put("game_id", "" + ResourceUtil.getGameId(mAct));
                    map.put("account", userInfo.getAccount());
                    map.put("token", userInfo.getAccessToken());
                    map.put("timestamp", timestamp);
                    map.put("server_id", server_id);
                    map.put("role_id", role_id);
                    map.put("role_name", role_name);
                    // Email and password are sent Base64-encoded, marked by base64_flag "2".
                    map.put("username", EMAUtil.getBase64(email).trim());
                    map.put("password", EMAUtil.getBase64(password).trim());
                    if (!TextUtils.isEmpty(verify_code)) {
                        map.put("email_code", verify_code);
                    }
                    map.put("base64_flag", "2");
                    // The sign is computed from the map as it stands here, so custom_data, added
                    // on the next line, is sent but is not part of the signed fields.
                    map.put("sign", EMAUtil.getSign(map));
                    map.put("custom_data", custom_data);
                    HttpRequestor task = new HttpRequestor();
                    // A non-JSON reply, or one without code or msg, throws and is reported through
                    // the catch below.
                    String result = task.doPost(url, map);
                    EMALog.d("result:" + result);
                    JSONObject jsonObject = new JSONObject(result);
                    int code = jsonObject.getInt("code");
                    String msg = jsonObject.getString("msg");
                    // Code 0 means upgraded and 149 an account already upgraded; both store the
                    // raw reply as upgrade data and close the screen, and only the toast differs.
                    if (code == 0) {
                        ToastHelper.toast(InitManager.getInstance().getActivity(),
                                ResourceUtil.getInstance(InitManager.getInstance().getActivity()). getString("ema_update_success"));
                        EMAUser.getInstance().setUpgradeData(result);
                        ProgressUtil.getInstance().closeProgressDialog(mAct);
                        mAct.finish();
                    } else if (code == 149) {
                        ToastHelper.toast(InitManager.getInstance().getActivity(),
                                ResourceUtil.getInstance(InitManager.getInstance().getActivity()). getString("ema_has_update"));
                        EMAUser.getInstance().setUpgradeData(result);
                        ProgressUtil.getInstance().closeProgressDialog(mAct);
                        mAct.finish();
                    } else {
                        // showToast only controls the toast; didUpgradeFail is sent either way.
                        if (showToast) {
                            ToastHelper.toast(mAct, msg);
                        }
                        ProgressUtil.getInstance().closeProgressDialog(mAct);
                        ThreadUtil.runInUiThread(() -> LoginManager.getInstance().getmLoginCallBack().didUpgradeFail(code, msg));
                    }
                } catch (Exception e) {
                    EMALog.w("updateVerify Exception:" + e.getLocalizedMessage());
                    // Any exception is reported to the login callback as code 100003 with the
                    // message appended.
                    ThreadUtil.runInUiThread(() -> LoginManager.getInstance().getmLoginCallBack().didUpgradeFail(100003, "updateVerify" + e.getLocalizedMessage()));
                }
                // Runs after the success, failure and exception paths alike, so the dialog is
                // closed even when a branch above already closed it.
                ProgressUtil.getInstance().closeProgressDialog(mAct);
            }
        });
    }
}
