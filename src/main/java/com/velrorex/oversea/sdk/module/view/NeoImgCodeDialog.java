/*
 * Shows an image-captcha prompt and, depending on the chosen type, uses the typed captcha to
 * request a security-email code, a registration-email code or a phone code. On a successful reply
 * the captcha text goes to the ImgCallBack and the dialog closes. On result code 127 the request
 * either fetches a Cloudflare token or reloads the captcha image from the returned codeUrl. A
 * fetched token is kept in a static field and sent with the next request of the same kind; that
 * field is emptied once the post returns. Callers set the type and account with setVerifyContent
 * and the callback with setClick before show(); onCreate builds the views and each show loads a
 * fresh captcha.
 */
package com.velrorex.oversea.sdk.module.view;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.velrorex.oversea.sdk.base.CheckUrl;
import com.velrorex.oversea.sdk.base.EMALog;
import com.velrorex.oversea.sdk.base.EMAUtil;
import com.velrorex.oversea.sdk.base.ProgressUtil;
import com.velrorex.oversea.sdk.base.ResourceUtil;
import com.velrorex.oversea.sdk.base.ThreadUtil;
import com.velrorex.oversea.sdk.base.ToastHelper;
import com.velrorex.oversea.sdk.base.http.HttpRequestor;
import com.velrorex.oversea.sdk.callback.BaseResultCallBack;
import com.velrorex.oversea.sdk.callback.HttpCallback;
import com.velrorex.oversea.sdk.callback.HttpCallback2;
import com.velrorex.oversea.sdk.config.SdkConfig;
import com.velrorex.oversea.sdk.module.init.InitManager;
import com.velrorex.oversea.sdk.module.login.EMAUser;
import com.velrorex.oversea.sdk.module.login.LoginManager;
import com.velrorex.oversea.sdk.module.login.UserInfo;
import com.velrorex.oversea.sdk.module.login.newLogin.LoginView;

import java.net.SocketTimeoutException;
import java.util.HashMap;

import org.json.JSONObject;

/**
 * Views are built in onCreate, so refreshCode and refreshBitmap touch imageView and editText and
 * need the dialog to have been created first.
 */
public class NeoImgCodeDialog extends Dialog {
    public Context context;
    public View dialogView;
    public ImgCallBack okClick;
    public EditText editText;
    public ImageView imageView;
    public String username, password;
    public int type;// 1 手机验证码，2 注册邮箱验证码，3 安全邮箱验证码，其他直接回调
    /**
     * The three tokens are static, so they are shared by every dialog instance: emailCfToken
     * serves type 3, mCfToken type 2 and mToken the phone request.
     */
    static String emailCfToken = "";
    static String mCfToken = "";
    static String mToken = "";

    /**
     * The click handlers cast this context to Activity, so it must be an Activity for the confirm
     * button and the captcha refresh to work.
     */
    public NeoImgCodeDialog(Context context) {
        super(context);
        this.context = context;
    }

    public void setClick(ImgCallBack callBack) {
        this.okClick = callBack;
    }

    /**
     * For type 1, account is sent as the mobile and password as phone_code. For type 2, account is
     * sent Base64-encoded as username together with password.
     */
    public void setVerifyContent(int type, String account, String password) {
        this.type = type;
        this.username = account;
        this.password = password;
    }

    public int getLayoutID() {
        // The layout is looked up by resource name at run time through ResourceUtil rather than
        // through a generated R id.
        return ResourceUtil.getInstance(getContext()).getLayoutId("ema_dialog_codeing");
    }

    public void initView() {
        // Called only from onCreate, after the window size has been set.
        dialogView = LayoutInflater.from(context).inflate(getLayoutID(), null);
        setContentView(dialogView);
        setCanceledOnTouchOutside(false);
        editText = findViewById(ResourceUtil.getInstance(getContext()).getViewId("editText"));
        imageView = findViewById(ResourceUtil.getInstance(getContext()).getViewId("imageViewCaptcha"));
        TextView title = dialogView.findViewById(ResourceUtil.getInstance(getContext()).getViewId("title"));
        Button leftButton = findViewById(ResourceUtil.getInstance(getContext()).getViewId("left_button"));
        Button rightButton = findViewById(ResourceUtil.getInstance(getContext()).getViewId("right_button"));
        // Title and close button are hidden, so the left button or the back key closes the dialog.
        // Outside touches do not close it, because setCancelable(true) does not change the earlier
        // setCanceledOnTouchOutside(false).
        title.setVisibility(View.GONE);
        setCancelable(true);
        TextView close = findViewById(ResourceUtil.getInstance(getContext()).getViewId("close"));
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        close.setVisibility(View.GONE);

        //确定
        rightButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The input is trimmed, so whitespace alone counts as empty; in that case a toast
                // is shown and no request is sent.
                String imgCode = editText.getText().toString().trim();
                if (TextUtils.isEmpty(imgCode)) {
                    ToastHelper.toast((Activity) context, "" + ResourceUtil.getInstance(context).getString("ema_code_null"));
                } else {
                    // The request methods invoke the callback only for result 0, or for 127 when
                    // the server returns a codeUrl. Any other result shows a toast, and the dialog
                    // stays open with the same image.
                    if (type == 3) {
                        registerSendEmailCode(context, username, password, imgCode, new HttpCallback2<String>() {
                            @Override
                            public void callback(int code, String codeUrl) {
                                if (code == 0) {
                                    if (okClick != null) {
                                        okClick.callBack(imgCode);
                                    }
                                    dismiss();
                                } else {
                                    // Failure means a new captcha URL arrived. The image is
                                    // reloaded from it and the input cleared, so the user retypes
                                    // against the new picture.
                                    try {
                                        // 刷新
                                        Bitmap img = EMAUtil.getImage(codeUrl);
                                        if (img != null) {
                                            imageView.setImageBitmap(img);
                                        }
                                        editText.setText("");
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                        });
                    } else if (type == 1) {
                        // The phone request also shows and hides a progress dialog around the
                        // network call.
                        phoneCodeHttp((Activity) context, username, password, imgCode, new HttpCallback2<String>() {
                            @Override
                            public void callback(int code, String codeUrl) {
                                if (code == 0) {
                                    if (okClick != null) {
                                        okClick.callBack(imgCode);
                                    }
                                    dismiss();
                                } else {
                                    try {
                                        // 刷新
                                        Bitmap img = EMAUtil.getImage(codeUrl);
                                        if (img != null) {
                                            imageView.setImageBitmap(img);
                                        }
                                        editText.setText("");
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                        });
                    } else if (type == 2) {
                        registerNewSendEmailCode(context, username, password, imgCode, new HttpCallback2<String>() {
                            @Override
                            public void callback(int code, String codeUrl) {
                                if (code == 0) {
                                    if (okClick != null) {
                                        okClick.callBack(imgCode);
                                    }
                                    dismiss();
                                } else {
                                    try {
                                        // 刷新
                                        Bitmap img = EMAUtil.getImage(codeUrl);
                                        if (img != null) {
                                            imageView.setImageBitmap(img);
                                        }
                                        editText.setText("");
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                        });
                    } else {
                        // Any type other than 1, 2 or 3 passes the text straight to the callback
                        // with no request and does not dismiss the dialog, so the caller must
                        // close it.
                        if (okClick != null) {
                            okClick.callBack(imgCode);
                        }
                    }

                }
            }
        });

        // A new captcha is fetched every time the dialog becomes visible, not only the first time.
        setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                refreshCode();
            }
        });

        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The refresh runs only when EMAUtil.onCheck returns false for the
                // "refreshImgCode" key, which limits repeated taps on the image.
                boolean fastClick = EMAUtil.onCheck("refreshImgCode", (Activity) context, true);
                if (!fastClick) {
                    refreshCode();
                }
            }
        });

        leftButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }

    public void refreshCode() {
        // The callback may arrive off the main thread, so the bitmap is posted to the UI thread. A
        // null bitmap leaves the current image in place.
        EMAUtil.refreshCode(context, new HttpCallback<Bitmap>() {

            @Override
            public void callback(Bitmap img) {
                if (img != null) {
                    ThreadUtil.runInUiThread(() -> {
                        imageView.setImageBitmap(img);
                    });
                }
            }

        });
    }

    /**
     * Only delegates to Dialog.show; the captcha load happens in the show listener.
     */
    @Override
    public void show() {
        super.show();
    }


    /**
     * An empty or null URL does nothing. Otherwise the image is loaded on the calling thread and
     * the input is cleared even if the image comes back null; exceptions are only printed.
     */
    public void refreshBitmap(String codeUrl) {
        if (!TextUtils.isEmpty(codeUrl)) {
            try {
                Bitmap image = EMAUtil.getImage(codeUrl);
                if (image != null) {
                    imageView.setImageBitmap(image);
                }
                editText.setText("");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Window window = getWindow();
        WindowManager.LayoutParams layoutParams = window.getAttributes();
        // Width is 420 dp in landscape and 330 dp in portrait, converted by EMAUtil.dp2px, while
        // the height wraps the content.
        if (EMAUtil.isLandscape(getContext())) {
            layoutParams.width = EMAUtil.dp2px(getContext(), 420);
        } else {
            layoutParams.width = EMAUtil.dp2px(getContext(), 330);
        }
        layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
        window.setAttributes(layoutParams);
        // A transparent window background lets the inflated layout draw its own background and
        // edges.
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        initView();
    }

    /**
     * Uses the stored emailCfToken, so a token fetched after an earlier 127 goes out on this call.
     */
    public static void registerSendEmailCode(Context context, String email, String password, String code, HttpCallback2<String> httpCallback) {
        registerSendEmailCode(context, email, password, code, httpCallback, emailCfToken);
    }

    public static void registerSendEmailCode(Context context, String email, String password, String code, HttpCallback2<String> httpCallback, String cfToken) {
        // The whole request runs on a worker thread; only the callback calls are posted back to
        // the UI thread.
        ThreadUtil.runInSubThread(() -> {
            try {
                HashMap<String, String> params = new HashMap<>();
                String timestamp = EMAUtil.getTimestamp(false);
                // The logged-in user is read through InitManager's activity, not the passed
                // context, and supplies the account and access token. A missing login fails inside
                // the outer try and is only printed.
                UserInfo userInfo = EMAUser.getInstance().getUserLoginInfo(InitManager.getInstance().getActivity());
                params.put("client_id", SdkConfig.getInstance().getClient_id());
                params.put("op_id", "" + ResourceUtil.getOpId(context));
                params.put("game_id", "" + ResourceUtil.getGameId(context));
                params.put("account", userInfo.getAccount());
                params.put("token", userInfo.getAccessToken());
                params.put("timestamp", timestamp);
                params.put("secure_email", email);
                params.put("code", code);
                // The sign covers only the fields put so far, so the cfToken added after it is not
                // part of the signed set.
                params.put("sign", EMAUtil.getSign(params));
                if (!TextUtils.isEmpty(cfToken)) {
                    params.put("cfToken", cfToken);
                }
                String result = new HttpRequestor().doPost(CheckUrl.emilCodeUrl(), params);
                // The stored token is emptied as soon as the post returns, before the reply is
                // parsed, so each fetched token goes out on one request only. If doPost throws,
                // the field keeps its value.
                emailCfToken = "";
                EMALog.d("registerSendEmailCode result:" + result);
                JSONObject json = new JSONObject(result);
                int resultCode = json.getInt("code");
                String msg = json.getString("msg");
                if (resultCode == 0) {
                    ThreadUtil.runInUiThread(() -> {
                        // 调用成功
                        httpCallback.callback(resultCode, "");
                    });
                } else if (resultCode == 127) {
                    // Exceptions in this branch, such as a reply without data.codeUrl, end it
                    // without a callback or toast.
                    try {
                        // When the Cloudflare method is on, no codeUrl is passed back, so the
                        // dialog keeps its image and the user must press confirm again to send the
                        // new token.
                        if (InitManager.getInstance().getCaptchaMethod()) {
                            // 获取 Cloudflare 验证令牌
                            LoginView.getInstance().getCloudflareToken((Activity) context, new BaseResultCallBack() {
                                @Override
                                public void didSuccess(String codeKey) {
                                    // The token is only stored here; nothing resends the request.
                                    emailCfToken = codeKey;
                                }

                                @Override
                                public void didFail(int error, String msg) {
                                    ToastHelper.toast((Activity) context, msg);
                                }
                            });
                        } else {
                            // The new captcha URL comes from data.codeUrl and is handed to the
                            // callback, which reloads the image in the dialog.
                            String codeUrl = json.getJSONObject("data").getString("codeUrl");
                            ThreadUtil.runInUiThread(() -> {
                                httpCallback.callback(resultCode, codeUrl);
                            });
                            EMAUtil.showToast((Activity) context, msg, resultCode);
                        }
                    } catch (Exception e) {
                    }
                } else {
                    // Other result codes only show the message; the caller's callback is never
                    // invoked for them.
                    EMAUtil.showToast((Activity) context, msg, resultCode);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
    }

    public static void registerNewSendEmailCode(Context context, String email, String password, String code, HttpCallback2<String> httpCallback) {
        registerNewSendEmailCode(context, email, password, code, httpCallback, mCfToken);
    }

    /**
     * Same flow as the security-email request, but it needs no logged-in user: the email is sent
     * Base64-encoded with base64_flag 2, plus the password and the device id.
     */
    public static void registerNewSendEmailCode(Context context, String email, String password, String code, HttpCallback2<String> httpCallback, String cfToken) {
        ThreadUtil.runInSubThread(() -> {
            try {
                HashMap<String, String> params = new HashMap<>();
                String timestamp = EMAUtil.getTimestamp(false);
                params.put("client_id", SdkConfig.getInstance().getClient_id());
                params.put("op_id", "" + ResourceUtil.getOpId(context));
                params.put("game_id", "" + ResourceUtil.getGameId(context));
                // Whitespace is trimmed from the Base64 text before it is put in the map, and
                // before the sign is computed over it.
                params.put("username", EMAUtil.getBase64(email).trim());
                params.put("base64_flag", "2");
                params.put("password", password);
                params.put("timestamp", timestamp);
                params.put("device_id", EMAUtil.getDEVICE_ID(context));//设备id
                params.put("code", code);
                params.put("sign", EMAUtil.getSign(params));
                if (!TextUtils.isEmpty(cfToken)) {
                    params.put("cfToken", cfToken);
                }
                String result = new HttpRequestor().doPost(CheckUrl.newemilCodeUrl(), params);
                // Emptied right after the post, like emailCfToken, so a token from an earlier 127
                // is used once.
                mCfToken = "";
                EMALog.d("registerNewSendEmailCode result:" + result);
                JSONObject json = new JSONObject(result);
                int resultCode = json.getInt("code");
                String msg = json.getString("msg");
                if (resultCode == 0) {
                    ThreadUtil.runInUiThread(() -> {
                        // 调用成功
                        httpCallback.callback(resultCode, "");
                    });
                } else if (resultCode == 127) {
                    try {
                        if (InitManager.getInstance().getCaptchaMethod()) {
                            // 获取 Cloudflare 验证令牌
                            LoginView.getInstance().getCloudflareToken((Activity) context, new BaseResultCallBack() {
                                @Override
                                public void didSuccess(String codeKey) {
                                    // Stored for the next type 2 request from any dialog, since
                                    // mCfToken is static.
                                    mCfToken = codeKey;
                                }

                                @Override
                                public void didFail(int error, String msg) {
                                    ToastHelper.toast((Activity) context, msg);
                                }
                            });
                        } else {
                            // Exceptions here, including a reply without data.codeUrl, are
                            // swallowed by the empty catch.
                            String codeUrl = json.getJSONObject("data").getString("codeUrl");
                            ThreadUtil.runInUiThread(() -> {
                                httpCallback.callback(resultCode, codeUrl);
                            });
                            EMAUtil.showToast((Activity) context, msg, resultCode);
                        }
                    } catch (Exception e) {
                    }

                } else {
                    EMAUtil.showToast((Activity) context, msg, resultCode);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
    }

    public static void phoneCodeHttp(Activity act, String account, String password, String imgCode, HttpCallback2<String> httpCallback) {
        phoneCodeHttp(act, account, password, imgCode, httpCallback, mToken);
    }

    /**
     * The progress dialog opens on the calling thread before the worker starts, and the finally
     * block closes it on every path, including exceptions and timeouts.
     */
    public static void phoneCodeHttp(Activity act, String account, String password, String imgCode, HttpCallback2<String> httpCallback, String cfToken) {
        EMALog.i("android login phoneCodeHttp########");
        ProgressUtil.getInstance().openProgressDialog(act);
        ThreadUtil.runInSubThread(new Runnable() {
            @Override
            public void run() {
                try {
                    String timestamp = EMAUtil.getTimestamp(false);
                    HashMap<String, String> params = new HashMap<>();
                    params.put("op_id", "" + ResourceUtil.getOpId(act));
                    params.put("game_id", "" + ResourceUtil.getGameId(act));
                    params.put("client_id", SdkConfig.getInstance().getClient_id());
                    params.put("timestamp", timestamp);
                    params.put("mobile", account);
                    // The password argument is sent as phone_code; type and terms_checked are
                    // fixed at "1".
                    params.put("phone_code", password);
                    params.put("type", "1");
                    params.put("code", imgCode);
                    params.put("terms_checked", "1");
                    // As in the email requests, cfToken is added after the sign is computed, so it
                    // is not part of the signed fields.
                    params.put("sign", EMAUtil.getSign(params));
                    if (!TextUtils.isEmpty(cfToken)) {
                        params.put("cfToken", cfToken);
                    }
                    String result = new HttpRequestor().doPost(CheckUrl.sendMobileCode(), params);
                    // Emptied once the post returns, so a token saved after a 127 is consumed by
                    // exactly one later phone request.
                    NeoImgCodeDialog.mToken = "";
                    EMALog.d("bindCode result:" + result);

                    JSONObject json = new JSONObject(result);
                    int code = json.getInt("code");
                    String msg = json.getString("msg");
                    if (code == 0) {
                        // The success message is shown from the worker thread before the callback
                        // is posted to the UI thread.
                        ToastHelper.toast(act, msg);
                        ThreadUtil.runInUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // 调用成功
                                httpCallback.callback(code, "");
                            }
                        });
                    } else if (code == 118) {
                        // 账号异常，退出登录
                        EMAUtil.showToast(act, msg, code);
                        // Result 118 shows the message and then runs checkLogout; the callback is
                        // not invoked, so the dialog stays open.
                        LoginManager.getInstance().checkLogout(act);
                    } else if (code == 127) {
                        try {
                            if (InitManager.getInstance().getCaptchaMethod()) {
                                // 获取 Cloudflare 验证令牌
                                LoginView.getInstance().getCloudflareToken(act, new BaseResultCallBack() {

                                    @Override
                                    public void didSuccess(String codeKey) {
                                        // Stored in mToken for the next phoneCodeHttp call;
                                        // nothing resends the request now.
                                        mToken = codeKey;
                                    }

                                    @Override
                                    public void didFail(int error, String msg) {
                                        ToastHelper.toast(act, msg);
                                    }
                                });
                            } else {
                                // Without the Cloudflare method, the reply must carry
                                // data.codeUrl. If it is missing, the exception is printed and no
                                // callback runs.
                                String codeUrl = json.getJSONObject("data").getString("codeUrl");
                                ThreadUtil.runInUiThread(() -> {
                                    httpCallback.callback(code, codeUrl);
                                });
                                EMAUtil.showToast(act, msg, code);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else {
                        EMAUtil.showToast(act, msg, code);
                    }

                } catch (SocketTimeoutException e) {
                    // A timeout is logged apart from other failures; neither case invokes the
                    // callback.
                    EMALog.e("NeoLoginPhone bindCodeHttpSocketTimeoutException:" + e);
                } catch (Exception e) {
                    EMALog.e("NeoLoginPhone bindCodeHttpException:" + e);
                } finally {
                    // Runs after success, failure or exception, so the progress dialog never stays
                    // open.
                    ProgressUtil.getInstance().closeProgressDialog();
                }
            }
        });
    }

    /**
     * Receives the trimmed captcha text. For types 1, 2 and 3 this happens only after the server
     * accepts the request.
     */
    public interface ImgCallBack {
        void callBack(String imgCode);
    }
}
