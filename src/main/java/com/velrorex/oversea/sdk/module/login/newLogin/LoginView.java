/*
 * Builds the main login screen as a shared singleton and sends logins from it to the server.
 * setLoginView inflates ema_slogin into the activity, hides or moves the provider buttons
 * according to the isOpen flags and the op id, and wires each button. Guest login and the
 * third-party logins (through ThirdLoginManager and thirdCallback) end in loginVerify, while other
 * buttons hand off to the LoginNEO, NeoPhoneLogin or NeoPlatform screens. loginVerify builds a
 * signed form on a worker thread and posts it. On code 0 it stores the login and finishes the
 * activity, and on code 127 or a codeUrl in the response it starts either the sdk-cloudflare web
 * check or an image captcha drawn on the LoginNEO or SignUp screen. The activity from the latest
 * setLoginView and the pending token mCfToken are state shared by loginVerify, refreshcode and
 * thirdCallback, so setLoginView must run before them.
 */
package com.velrorex.oversea.sdk.module.login.newLogin;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.velrorex.oversea.sdk.base.CheckUrl;
import com.velrorex.oversea.sdk.base.EMALog;
import com.velrorex.oversea.sdk.base.EMAUtil;
import com.velrorex.oversea.sdk.base.NEOChangeLanguage;
import com.velrorex.oversea.sdk.base.NetWorkUtil;
import com.velrorex.oversea.sdk.base.ProgressUtil;
import com.velrorex.oversea.sdk.base.ResourceUtil;
import com.velrorex.oversea.sdk.base.ThreadUtil;
import com.velrorex.oversea.sdk.base.ToastHelper;
import com.velrorex.oversea.sdk.base.http.HttpRequestor;
import com.velrorex.oversea.sdk.base.log.Collections;
import com.velrorex.oversea.sdk.base.push.NotificationUtil;
import com.velrorex.oversea.sdk.callback.BaseResultCallBack;
import com.velrorex.oversea.sdk.config.SdkConfig;
import com.velrorex.oversea.sdk.module.init.InitManager;
import com.velrorex.oversea.sdk.module.login.EMAUser;
import com.velrorex.oversea.sdk.module.login.LoginManager;
import com.velrorex.oversea.sdk.module.login.newLogin.thirdLogin.LoginThirdCallback;
import com.velrorex.oversea.sdk.module.login.newLogin.thirdLogin.OAuthUser;
import com.velrorex.oversea.sdk.module.login.newLogin.thirdLogin.ThirdLoginManager;
import com.velrorex.oversea.sdk.module.view.NeoWebViewDialog;
import com.velrorex.oversea.sdk.platform.NeoPlatform;

import java.util.HashMap;
import java.util.UUID;

import org.json.JSONObject;

/**
 * Holds one screen's button references and provider flags across calls; because the single
 * instance is reused, each setLoginView call replaces the stored activity and buttons with those
 * of the newly inflated layout.
 */
public class LoginView {

    private static LoginView loginView;
    /**
     * Activity of the last setLoginView call; loginVerify, thirdCallback, refreshcode and the op
     * id check in setThirdView all use it, so it is null until that call has run.
     */
    private Activity mAct;
    /**
     * Provider flags default to on; setThirdView turns each flag that is off into a hidden button
     * and new start margins for the others.
     */
    private boolean isOpenFb = true;
    private boolean isOpenGg = true;
    private boolean isOpenVk = true;

    /**
     * Kept as fields rather than locals because setThirdView repositions them after setLoginView
     * has looked them up.
     */
    Button  login_fb ,login_gg ,login_hw,login_vk    ;
    TextView login_quick ,quicklib ;
    private LoginView() {
    }

    /**
     * Lazily creates the single shared instance; synchronized so two threads cannot both see null
     * and build separate instances.
     */
    public static synchronized LoginView getInstance() {
        if (loginView == null) {
            loginView = new LoginView();
        }
        return loginView;
    }


    /**
     * Rebuilds the whole screen on each call, so returning here from another screen (LoginText's
     * back text does this) rewires every listener against act.
     */
    public void setLoginView(Activity act, ResourceUtil mResourceUtil) {
        this.mAct = act;
        act.setContentView(mResourceUtil.getLayoutId("ema_slogin"));
        EMALog.d("login_neo click over");
        Button login_guest = act.findViewById(mResourceUtil.getIdentifier("login_guest", "id"));
        Button login_neo = act.findViewById(mResourceUtil.getIdentifier("login_neo", "id"));
        login_fb = act.findViewById(mResourceUtil.getIdentifier("login_fb", "id"));
        login_gg = act.findViewById(mResourceUtil.getIdentifier("login_gg", "id"));
        Button login_tw = act.findViewById(mResourceUtil.getIdentifier("login_tw", "id"));
        TextView close_login = act.findViewById(mResourceUtil.getIdentifier("close_login", "id"));
        login_quick = act.findViewById(mResourceUtil.getIdentifier("login_quick", "id"));
         quicklib = act.findViewById(mResourceUtil.getIdentifier("quicktext1", "id"));
        login_vk = act.findViewById(mResourceUtil.getIdentifier("login_vk", "id"));
        login_hw = act.findViewById(mResourceUtil.getIdentifier("login_hw", "id"));

        // login_tw is always removed from the layout here, whatever the provider flags say,
        // although its click listener below is still attached.
        login_tw.setVisibility(View.GONE);
        //op_id 为 2 时调整按钮位置并启用 hw 登录
        if (ResourceUtil.getOpId(act)==2){
            // For op id 2 the guest, neo, quick and quicklib views get top margins of 90, 130, 204
            // and 215 dp; updateLayoutMarginTop leaves a view alone if its params carry no
            // margins.
            updateLayoutMarginTop(login_guest,90,mAct);
            updateLayoutMarginTop(login_neo,130,mAct);
            updateLayoutMarginTop(login_quick,204,mAct);
            updateLayoutMarginTop(quicklib,215,mAct);
            EMAUtil.setOnTouch(login_hw);
            login_hw.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The hw login only proceeds when EMAUtil.onCheck("hw", act, true) returns
                    // false, and the progress dialog is opened before NeoPlatform takes over.
                    if (!EMAUtil.onCheck("hw",act,true)) {
                          ProgressUtil.getInstance().openProgressDialog(act);
                          NeoPlatform.getInstance().openLoginView(act);
                    }
                }
            });
        }else {
            // Any other op id hides the hw button with GONE and attaches no listener to it.
            login_hw.setVisibility(View.GONE);
        }
        ImageView imageView = act.findViewById(mResourceUtil.getIdentifier("imageView", "id"));
        TextView tophone = act.findViewById(mResourceUtil.getIdentifier("to_phone", "id"));
        tophone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Replaces the screen with the phone login layout from NeoPhoneLogin.
                NeoPhoneLogin.getInstance().setPhoneLogin(act, mResourceUtil);
            }
        });
        //控制手机登录显示
        if (!InitManager.getInstance().isMobileLogin()){
            tophone.setVisibility(View.GONE);
        }
        // When EMAUtil.isZd(act) is true, the header image takes the tamatem drawable as its
        // background.
        if (EMAUtil.isZd(act)){
            imageView.setBackground(ContextCompat.getDrawable(act, ResourceUtil.getInstance(act).getIdentifier("tamatem", "drawable")));
        }
        // setThirdView runs only after every button field has been looked up above, because it
        // changes their visibility and margins.
        close_login.setVisibility(View.INVISIBLE);
        setThirdView();

        // Cancel path: reports 20002 "Login cancel" to the LoginManager callback only if one is
        // registered, then finishes act either way.
        close_login.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (LoginManager.getInstance().getmLoginCallBack() != null) {
                    LoginManager.getInstance().getmLoginCallBack().didLoginFail(20002, "Login cancel");
                }
                act.finish();
            }
        });
        login_guest.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The device id lookup runs on a worker thread; loginVerify is then entered from
                // that thread and posts its own dialog to the UI thread.
                ThreadUtil.runInSubThread(new Runnable() {
                    @Override
                    public void run() {
                        String userId = EMAUtil.getDEVICE_ID(act.getApplicationContext());
                        // A device id of "0" means none was found; only in test mode (getIsTest()
                        // == 1) with isOpenGoogleApi() false is a random UUID used instead, so
                        // each such guest login gets a new id.
                        if (userId.equals("0")){
                            if (InitManager.getInstance().getIsTest() == 1) { //获取不到时测试阶段使用UUID
                                if (!InitManager.getInstance().isOpenGoogleApi()) {
                                    userId = UUID.randomUUID().toString();
                                }
                            }
                        }
                        EMALog.d("userId:"+userId);
                        // With no usable id the player only sees the ema_no_gadid toast; otherwise
                        // guest login is verified as user_type "5" with an empty password and
                        // image code.
                        if (TextUtils.isEmpty(userId)||userId.equals("0")){
                            ToastHelper.toast(mAct, ResourceUtil.getInstance(mAct).getString("ema_no_gadid"));
                        }else {
                            loginVerify(userId, "", "5", "", CheckUrl.checkLogin());
                        }
                    }
                });
            }
        });
        login_neo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Hands the activity to the LoginNEO account screen; a captcha returned by
                // loginVerify is drawn there when LoginNEO.isNeo() is true.
                LoginNEO.getInstance().setLoginNEO(act, mResourceUtil);
            }
        });

        login_fb.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The fb, vk, gg and tw buttons all report to the shared thirdCallback, so every
                // provider ends in the same loginVerify call.
                ThirdLoginManager.getInstance().facebookLogin(act, thirdCallback);
            }
        });
        login_vk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ThirdLoginManager.getInstance().vkLogin(act, thirdCallback);
            }
        });

        login_gg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ThirdLoginManager.getInstance().googleLogin(act, thirdCallback);
            }
        });

        login_tw.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ThirdLoginManager.getInstance().twitterLogin(act, thirdCallback);
            }
        });
    }
    /**
     * Sets a top margin given in dp, converted by EMAUtil.dp2px against context; views whose
     * layout params are not MarginLayoutParams are left unchanged, with no error.
     */
    public void updateLayoutMarginTop(View view, int marginTopDp, Context context) {
        // 获取当前的 LayoutParams
        ViewGroup.LayoutParams layoutParams = view.getLayoutParams();

        // 检查类型是否为 MarginLayoutParams
        if (layoutParams instanceof ViewGroup.MarginLayoutParams) {
            ViewGroup.MarginLayoutParams marginParams = (ViewGroup.MarginLayoutParams) layoutParams;

            // 将 dp 转换为像素
            marginParams.topMargin = EMAUtil.dp2px(context, marginTopDp);
            // 应用新的 LayoutParams
            view.setLayoutParams(marginParams);
        }
    }
    /**
     * Repositions the provider buttons from the three flags by giving each a start margin of 20
     * dp, 111 dp or 202 dp through setViewLayout, and later blocks can overwrite earlier ones.
     * With fb and gg off and vk on, fb and gg are hidden and vk is set to 111 dp three times; with
     * fb off and the others on, fb is hidden, gg goes to 20 dp and vk to 202 dp.
     */
    private void setThirdView() {
        if (!isOpenFb) {
            login_fb.setVisibility(View.INVISIBLE);
            setViewLayout(login_gg, true, false);
            if (!isOpenGg) {
                setViewLayout(login_vk, false, false);
            } else {
                setViewLayout(login_vk, false, true);
            }
        }
        if (!isOpenGg) {
            login_gg.setVisibility(View.INVISIBLE);
            if (!isOpenFb) {
                Log.e("EMASDK", "isOpenTw");
                setViewLayout(login_vk, false, false);
            } else {
                setViewLayout(login_vk, false, true);
            }
        }
        // With vk off, gg moves to 202 dp when fb is on or the op id is 2131, fb moves to 111 dp
        // when gg is also off, and login_quick is hidden only when all three providers are off.
        if (!isOpenVk) {
            login_vk.setVisibility(View.INVISIBLE);
            if (isOpenFb||ResourceUtil.getOpId(mAct)==2131) {
                setViewLayout(login_gg, false, true);
            }
            if (!isOpenGg) {
                setViewLayout(login_fb, false, false);
            }
            if (!isOpenGg && !isOpenFb) {
                login_quick.setVisibility(View.INVISIBLE);
            }
        }
        // Counts enabled providers. For example, fb and gg on with vk off gives 2, which matches
        // neither branch below, so the margins set above stay.
        int openCount = (isOpenFb ? 1 : 0) + (isOpenVk ? 1 : 0) + (isOpenGg ? 1 : 0);
        if (openCount == 1) {
            if (isOpenFb) {
                setViewLayout(login_fb, false, false);
            } else if (isOpenGg) {
                setViewLayout(login_gg, false, false);
            } else if (isOpenVk) {
                setViewLayout(login_vk, false, false);
            }
        }
        // With all three providers on, only vk is moved, to the 111 dp slot; fb and gg keep the
        // margins from the layout.
        if (openCount == 3) {
            setViewLayout(login_vk, false, false);

        }
    }

    /**
     * Created with the instance and passed to every ThirdLoginManager call; success sends the
     * provider's user id, with its type turned into a string as user_type and an empty password,
     * while failure only toasts and logs the message.
     */
    LoginThirdCallback thirdCallback = new LoginThirdCallback() {
        @Override
        public void onSuccess(OAuthUser user) {
            EMALog.d("user:"+user.getUserId());
            loginVerify(user.getUserId(), "", user.getType()+"", "", CheckUrl.checkLogin());
        }

        @Override
        public void onFailure(String msg) {
            ToastHelper.toast(mAct,msg);
            EMALog.d("onFilure:"+msg);
        }
    };

    /**
     * Token from the last successful sdk-cloudflare check; it is written by the dialog callback,
     * sent by the shorter loginVerify overloads, and cleared once a login request gets an answer.
     */
    String mCfToken = "";


    /**
     * Passes empty phone, sms and email codes and the current mCfToken, so a token stored after a
     * 127 response goes along with the next attempt.
     */
    public void loginVerify(String userId,String password,String type,String imageCode,String url){
        loginVerify(userId,password,type,imageCode,url,"","","",mCfToken);
    }

    /**
     * Keeps the caller's phone, sms and email codes; the token is still taken from mCfToken at
     * call time.
     */
    public void loginVerify(String userId,String password,String type,String imageCode,String url,String phoneCode,String sms,String emailCode){
        loginVerify(userId,password,type,imageCode,url,phoneCode,sms,emailCode,mCfToken);
    }

    /**
     * Checks the network on the calling thread, opens the progress dialog on the UI thread, then
     * builds, signs and posts the form on a worker thread. Results arrive only as side effects:
     * stored login info and a finished activity on code 0, a captcha or web check on code 127, and
     * on any other code a toast of the server msg, followed by a captcha when codeUrl is
     * non-empty. type must not be null, since it is compared with equals.
     */
    public void loginVerify(String userId,String password,String type,String imageCode,String url,String phoneCode,String sms,String emailCode,String cfToken){
        // Without a network the method returns before any dialog opens, so nothing needs closing.
        if (!NetWorkUtil.isNetworkAvailable(mAct)) {
            ToastHelper.toast(mAct, ResourceUtil.getInstance(mAct).getString("ema_unNetwork"));
            return;
        }
        EMALog.i("userName:" + userId);
        EMALog.i("mCfToken:" + mCfToken);
        ThreadUtil.runInUiThread(new Runnable() {
            @Override
            public void run() {
                ProgressUtil.getInstance().openProgressDialog(mAct);
            }
        });
        ThreadUtil.runInSubThread(new Runnable() {
            @Override
            public void run() {
                // Defaults to empty and stays empty if the lookup throws or returns empty, so the
                // request always carries the firebase_instance_id key.
                String firebase_instance_id ="";
                try {
                    firebase_instance_id = NotificationUtil.getInstance().getFireBaseTokenId();
                    if (TextUtils.isEmpty(firebase_instance_id)) firebase_instance_id = "";
                } catch (Exception e1) {
                    e1.printStackTrace();
                }
                String timestamp = EMAUtil.getTimestamp();
                // An empty timestamp aborts the login: the dialog is closed, error 100003 is
                // logged, and the return skips the final close at the end of this runnable.
                if (TextUtils.isEmpty(timestamp)) {
                    ProgressUtil.getInstance().closeProgressDialog(mAct);
                    Collections.getInstance().saveLog(mAct, "EMA_SDK_RECHARGE", EMAUtil.getErrorMsg(100003, "loginVerify getTimestamp is null"));
                    return;
                }

                HashMap<String, String> params = new HashMap<>();
                params.put("client_id", SdkConfig.getInstance().getClient_id());
                // userId and password are sent Base64-encoded and trimmed, flagged by base64_flag 2
                // below.
                params.put("username", EMAUtil.getBase64(userId).trim());
                params.put("password", EMAUtil.getBase64(password).trim());
                params.put("op_id", "" + ResourceUtil.getOpId(mAct));
                params.put("game_id", "" + ResourceUtil.getGameId(mAct));
                // The same "0" fallback as guest login, computed again, so in test mode a guest
                // login sends two different random UUIDs, one as username and one as device_id.
                String deviceId = EMAUtil.getDEVICE_ID(mAct.getApplicationContext());
                if (deviceId.equals("0")){
                    if (InitManager.getInstance().getIsTest() == 1) { //获取不到时测试阶段使用UUID
                        if (!InitManager.getInstance().isOpenGoogleApi()) {
                            deviceId = UUID.randomUUID().toString();
                        }
                    }
                }
                params.put("device_id", deviceId);

                // user_type is omitted for an empty type, yet the cfToken check below still treats
                // an empty type as eligible.
                if (!TextUtils.isEmpty(type)) {
                    params.put("user_type", type);
                }

                params.put("base64_flag", "2");
                params.put("code", imageCode);
                //firebse tokenid
                params.put("firebase_instance_id", firebase_instance_id);
                params.put("timestamp", timestamp);
                if (!TextUtils.isEmpty(phoneCode)) params.put("phone_code",phoneCode);
                // Type "12" always sends sms_code, even when sms is empty; other types never send
                // it.
                if (type.equals("12")) {
                    params.put("sms_code", sms);
                }
                if (!TextUtils.isEmpty(emailCode)) params.put("email_code",emailCode);
                //发送给gp的一个token
                params.put("integtiryToken",InitManager.getInstance().getGoogleToken());
                // The sign is computed from the map as it stands now, so cfToken and
                // machine_model, added after it, are outside the signed fields; moving any put
                // across this line changes the signature sent.
                params.put("sign", EMAUtil.getSign(params));
                // cfToken is sent only when it is non-empty and only for types "0", "12", "6" or
                // an empty type.
                if (!TextUtils.isEmpty(cfToken) && (type.equals("0") || type.equals("12") || type.equals("6") || TextUtils.isEmpty(type))){
                    params.put("cfToken",cfToken);
                }
                //获取用户设备
                params.put("machine_model", EMAUtil.getDeviceName());
                try {
                    HttpRequestor httpRequestor = new HttpRequestor();
                    // doPost runs on this worker thread; any exception from it or from parsing
                    // falls to the outer catch, which closes the dialog and logs error 100003.
                    String result = httpRequestor.doPost(url, params);
                    // Cleared as soon as the server answers, before the code is read, so a token
                    // goes with at most one answered request; if doPost throws, the token stays
                    // for the next attempt.
                    mCfToken = "";
                    EMALog.i("login result:" + result);
                    JSONObject jsonObject = new JSONObject(result);
                    int code = jsonObject.getInt("code");
                    // From here on, the type below shadows the parameter of the same name.
                    String msg = jsonObject.getString("msg");
                    // Code 0 stores the raw response through EMAUser using InitManager's activity
                    // rather than mAct, resets the SignUp and LoginNEO flags and finishes mAct.
                    if (code == 0) {
                        EMAUser.getInstance().setLoginInfo(InitManager.getInstance().getActivity(), result);
                        ProgressUtil.getInstance().closeProgressDialog(mAct);
                        JSONObject object = jsonObject.getJSONObject("data");
                        String type = object.getString("type");
                        if (type.equals("0")) {
                            // Only server type 0 saves userId and password through LoginNEO.
                            LoginNEO.getInstance().saveAccountInfo(userId, password);
                        }else{
                            EMALog.i("type:"+type);
                        }
                        SignUp.getInstance().setSignUp(false);
                        LoginNEO.getInstance().setNeo(false);
                        mAct.finish();
                    } else if(code == 127) {
                        // Code 127 asks for verification without a toast. When getCaptchaMethod()
                        // is true, the sdk-cloudflare dialog only puts its token in mCfToken and
                        // no new request is sent here, so the player must submit again; otherwise
                        // data.codeUrl is decoded as a Base64 image.
                        try{
                                    ProgressUtil.getInstance().closeProgressDialog(mAct);
                            boolean captchaMethod = InitManager.getInstance().getCaptchaMethod();
                            if (captchaMethod) {//true 使用 Cloudflare 验证 //false 使用图片验证码
                                getCloudflareToken(mAct, new BaseResultCallBack() {
                                    @Override
                                    public void didSuccess(String code) {
                                        mCfToken = code;
                                    }

                                    @Override
                                    public void didFail(int errorCode, String msg) {
                                        ToastHelper.toast(mAct,msg);
                                    }
                                });
                            } else {
                                JSONObject object = jsonObject.getJSONObject("data");
                                String codeUrl = object.getString("codeUrl");//这个是验证码图片的字符串
                                EMALog.i("codeUrl:" + codeUrl);
                                Bitmap bitmap = getImage(codeUrl);
                                // A decoded image is drawn on the LoginNEO screen when isNeo() is
                                // true, else on SignUp when isSignUp() is true, and dropped if
                                // neither screen is flagged.
                                if (bitmap != null) {
                                    mAct.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            if (LoginNEO.getInstance().isNeo()) {
                                                LoginNEO.getInstance().setLayout(mAct, bitmap);
                                            } else if (SignUp.getInstance().isSignUp()) {
                                                SignUp.getInstance().setLayout(mAct, bitmap);
                                            }
                                        }
                                    });
                                }
                            }
                        }catch (Exception e){
                            // Any failure inside the 127 handling, such as a missing data object
                            // or undecodable Base64, is only logged; the dialog was already closed
                            // above.
                            EMALog.e("forgotSendCode jsonObject Exception:" + e.getLocalizedMessage());
                        }

                    }else{
                        // Any other code toasts the server msg first, and data.codeUrl is then
                        // required: a missing data or codeUrl key throws to the outer catch, which
                        // logs error 100003.
                        ToastHelper.toast(mAct,msg);
                        ProgressUtil.getInstance().closeProgressDialog(mAct);
                        JSONObject object = jsonObject.getJSONObject("data");
                        String codeUrl = object.getString("codeUrl");//这个是验证码图片的字符串
                        EMALog.i("codeUrl:" + codeUrl);
                        // Only a non-empty codeUrl starts verification, by the same two methods as
                        // the 127 branch.
                        if (!TextUtils.isEmpty(codeUrl)) {
                            boolean captchaMethod = InitManager.getInstance().getCaptchaMethod();
                            if (captchaMethod) {//true 使用 Cloudflare 验证 //false 使用图片验证码
                                getCloudflareToken(mAct, new BaseResultCallBack() {
                                    @Override
                                    public void didSuccess(String code) {
                                        mCfToken = code;
                                    }

                                    @Override
                                    public void didFail(int errorCode, String msg) {
                                        ToastHelper.toast(mAct,msg);
                                    }
                                });
                            } else {
                                Bitmap bitmap = getImage(codeUrl);
                                if (bitmap != null) {
                                    mAct.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            if (LoginNEO.getInstance().isNeo()) {
                                                LoginNEO.getInstance().setLayout(mAct, bitmap);
                                            } else if (SignUp.getInstance().isSignUp()) {
                                                SignUp.getInstance().setLayout(mAct, bitmap);
                                            }
                                        }
                                    });
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                    ProgressUtil.getInstance().closeProgressDialog(mAct);
                    Collections.getInstance().saveLog(mAct, "EMA_SDK_RECHARGE", EMAUtil.getErrorMsg(100003, "loginVerify Exception:" + e.getLocalizedMessage()));
                    e.printStackTrace();
                }
                // Reached after every path except the empty-timestamp return, so the dialog is
                // closed here even when a branch above already closed it.
                ProgressUtil.getInstance().closeProgressDialog(mAct);

            }
        });
    }

    /**
     * Decodes a Base64 string into a Bitmap; BitmapFactory returns null for bytes it cannot
     * decode, which callers check, while malformed Base64 makes Base64.decode throw
     * IllegalArgumentException instead.
     */
    private Bitmap getImage(String strImage) {
        byte[] decode = Base64.decode(strImage, Base64.DEFAULT);
        return BitmapFactory.decodeByteArray(decode, 0, decode.length);
    }

    /**
     * Sets only the start margin, in dp scaled by display density: isWidth takes precedence and
     * gives 202 dp, else isLeft gives 20 dp, and neither gives 111 dp. At density 2.0, 111 dp
     * becomes 222 px, and fractions are dropped by the int cast. The view's parent must be a
     * RelativeLayout, or the cast throws ClassCastException.
     */
    public void setViewLayout(View view, boolean isLeft, boolean isWidth) {
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) view.getLayoutParams();
        if (isWidth) {
            layoutParams.setMarginStart((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 202, view.getContext().getResources().getDisplayMetrics()));
        } else {
            if (isLeft) {
                layoutParams.setMarginStart((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, view.getContext().getResources().getDisplayMetrics()));
            } else {
                Log.e("EMASDK", "leftMargin 居中");
                layoutParams.setMarginStart((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 111, view.getContext().getResources().getDisplayMetrics()));
            }
        }
        view.setLayoutParams(layoutParams);
    }

    /**
     * Sets the end margin from the view's own stored layout sizes: width + height + height / 3 in
     * pixels, with integer division. For width 300 and height 90 that is 300 + 90 + 30 = 420 px;
     * the result is only a pixel size when both are exact sizes.
     */
    public void setViewTw(View view) {
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) view.getLayoutParams();
        Log.e("EMASDK", "leftMargin");
        layoutParams.setMarginEnd(layoutParams.width + layoutParams.height + layoutParams.height / 3);
        view.setLayoutParams(layoutParams);
    }
    /**
     * Posts an empty form to CheckUrl.refreshCode() on a worker thread and draws the new image on
     * the flagged LoginNEO or SignUp screen only on code 0 with a non-empty codeUrl. Other codes
     * and any exception leave the current captcha as is, with no toast and no progress dialog.
     */
    public void refreshcode() {

        ThreadUtil.runInSubThread(new Runnable() {
            @Override
            public void run() {
                try {
                    HttpRequestor httpRequestor = new HttpRequestor();
                    String result = httpRequestor.doPost(CheckUrl.refreshCode(), new HashMap<>());
                    EMALog.e("result:" + result);
                    JSONObject jsonObject = new JSONObject(result);
                    int code = jsonObject.getInt("code");
                    jsonObject.getString("msg");
                    if (code == 0) {
                        JSONObject object = jsonObject.getJSONObject("data");
                        String codeUrl = object.getString("codeUrl");//这个是验证码图片的字符串
                        EMALog.i("codeUrl:" + codeUrl);
                        if (TextUtils.isEmpty(codeUrl)) return;
                        Bitmap bitmap = getImage(codeUrl);
                        if (bitmap != null) {
                            ThreadUtil.runInUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (LoginNEO.getInstance().isNeo()) {
                                        LoginNEO.getInstance().setLayout(mAct, bitmap);
                                    } else if (SignUp.getInstance().isSignUp()) {
                                        SignUp.getInstance().setLayout(mAct, bitmap);
                                    }
                                }
                            });
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Shows the sdk-cloudflare page in a NeoWebViewDialog on the UI thread, with the page language
     * from NEOChangeLanguage. An empty token becomes didFail(-1, ...), and every dialog failure is
     * passed on with error code -1, so callers never see the dialog's own code.
     */
    public void getCloudflareToken(Activity activity, BaseResultCallBack callBack) {
        ThreadUtil.runInUiThread(new Runnable() {
            @Override
            public void run() {
                NeoWebViewDialog neoWebViewDialog = new NeoWebViewDialog(activity, new BaseResultCallBack() {
                    @Override
                    public void didSuccess(String code) {
                        if (!TextUtils.isEmpty(code)) {
                            callBack.didSuccess(code);
                        } else {
                            callBack.didFail(-1, "Verification failed, please try again!");
                        }
                    }

                    @Override
                    public void didFail(int errorCode, String msg) {
                        callBack.didFail(-1, msg);
                    }
                });
                neoWebViewDialog.show();
                String url = CheckUrl.getWebUrl() + "/client/sdk-cloudflare?lang=" + NEOChangeLanguage.getLanguage(activity);
                neoWebViewDialog.loadUrl(url);
                neoWebViewDialog.getWebView().setBackgroundColor(Color.WHITE);
            }
        });
    }

    public boolean isOpenFb() {
        return isOpenFb;
    }

    /**
     * Setters change only the flag; call them before setLoginView, because setThirdView reads the
     * flags there and a screen that is already built is not updated.
     */
    public void setOpenFb(boolean openFb) {
        isOpenFb = openFb;
    }

    public boolean isOpenGg() {
        return isOpenGg;
    }

    public void setOpenGg(boolean openGg) {
        isOpenGg = openGg;
    }

    public boolean isOpenVk() {
        return isOpenVk;
    }

    public void setOpenVk(boolean openVk) {
        isOpenVk = openVk;
    }
}
