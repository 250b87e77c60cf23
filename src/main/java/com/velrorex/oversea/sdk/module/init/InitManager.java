/*
 * Runs the SDK start-up sequence: it sets up the third-party login, integrity, Facebook and
 * Twitter libraries, checks for a required or optional update, then posts the init request and
 * applies the returned configuration to other SDK singletons. The flow runs in order getConfig,
 * checkUpdata, an optional update dialog, initSDK, setConfig, then initSuccess or initFail, moving
 * between worker threads and the UI thread through ThreadUtil. Network calls and JSON parsing run
 * on worker threads, and every dialog and web page is shown on the UI thread. A single shared
 * instance holds the activity, the callback and the parsed flags, and login, payment and UI code
 * read them through getters. Each failure ends in one blocking dialog whose button restarts the
 * flow from the update check.
 */
package com.velrorex.oversea.sdk.module.init;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebView;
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
import com.velrorex.oversea.sdk.base.log.Collections;
import com.velrorex.oversea.sdk.base.push.NotificationUtil;
import com.velrorex.oversea.sdk.base.push.SPHelper;
import com.velrorex.oversea.sdk.base.sharePreferences.PreferencesUtils;
import com.velrorex.oversea.sdk.callback.BaseResultCallBack;
import com.velrorex.oversea.sdk.callback.InitCallBack;
import com.velrorex.oversea.sdk.config.SdkConfig;
import com.velrorex.oversea.sdk.module.EMAManager;
import com.velrorex.oversea.sdk.module.login.LoginManager;
import com.velrorex.oversea.sdk.module.login.PhoneCodeListManager;
import com.velrorex.oversea.sdk.module.login.newLogin.LoginView;
import com.velrorex.oversea.sdk.module.login.newLogin.thirdLogin.ThirdLoginManager;
import com.velrorex.oversea.sdk.module.pay.PayManager;
import com.velrorex.oversea.sdk.module.view.EMADialog;
import com.velrorex.oversea.sdk.module.view.NeoWebViewDialog;
import com.facebook.FacebookSdk;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.play.core.integrity.IntegrityManagerFactory;
import com.google.android.play.core.integrity.StandardIntegrityManager;
import com.google.firebase.FirebaseApp;
import com.google.firebase.messaging.FirebaseMessaging;
import com.helpshift.Helpshift;
import com.twitter.sdk.android.core.Twitter;
import com.twitter.sdk.android.core.TwitterAuthConfig;
import com.twitter.sdk.android.core.TwitterConfig;

import java.net.SocketTimeoutException;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * <p>游戏初始化回调管理，为游戏SDK接入的引导入口，应在游戏启动时调用
 *
 * @see InitCallBack
 * @see InitCallBack#didRegisterSDKSuccess()
 */
public final class InitManager {

    /**
     * Becomes true only in initSuccess, after the init web page (or an empty init URL) reports
     * success and just before didRegisterSDKSuccess is called; nothing in this class sets it back
     * to false.
     */
    private boolean isInited = false;
    /**
     * - Google Play是否开启
     */
    private boolean isOpenGoogleApi = true;
    /**
     * - SDK是否为测试环境
     */
    private int isTest = 0;
    /**
     * - 是否有强制更新
     */
    private int is_update = 0;
    /**
     * - 游戏引擎版本
     */
    private int unityVersion;
    /**
     * - 视图
     */
    private Activity mActivity;
    /**
     * - 游戏渠道版本号
     */
    private String appVersion;
    /**
     * - 单例
     */
    private static InitManager mInitManager;
    /**
     * - 初始化回调
     */
    private InitCallBack mInitCallBack;
    /**
     * - 游戏更新地址
     */
    private String updateUrl;
    /**
     * - 是否开启支付
     */
    private boolean isOpenPayMent = false;
    /**
     * - 是否开启gpay
     */
    private boolean isOpengoogle = true;
    /**
     * - paymentWall支付方式
     */
    private String paymentWall;

    /**
     * 检查更新接口
     */
    private String checkUpdateUrl = "";
    /**
     * init接口
     */
    private String initUrl = "";
    /**
     * 登录接口
     */
    private String loginUrl = "";

    /**
     * 开服接口
     */
    private String open_server = "";

    /**
     * Used as both the preferences file name and the key, holding the timestamp saved when the
     * player last refused an optional update.
     */
    private static final String INIT_UPDATE = "init_update";

    /**
     * Set in setConfig from the init field reg_verification, true only for "1".
     */
    private boolean isOpenRegVerification = false;

    /**
     * Set in setConfig from the init field mobile_login, true only for "1".
     */
    private boolean mobileLogin;

    /**
     * True only when captcha_method is "2"; set through setCaptchaMethod.
     */
    private boolean openCaptchaMethod;


    private InitManager() {
    }

    /**
     * Synchronized so that two first calls on different threads still create a single instance;
     * the instance and all its fields last for the process, so a second init call overwrites the
     * stored activity and callback.
     */
    public static synchronized InitManager getInstance() {
        if (mInitManager == null) {
            mInitManager = new InitManager();
        }
        return mInitManager;
    }

    /**
     * 初始化入口方法
     *
     * @param activity  **Activity 对象**
     * @param secret    **游戏密钥**
     * @param isTest    是否为测试环境
     * @param version   当前应用版本
     * @param unity     游戏引擎版本
     * @param initCback {@link InitCallBack}
     */
    public void init(Activity activity, String secret, int isTest, String version, int unity, InitCallBack initCback) {

        // The activity and callback are stored before any asynchronous step, because setConfig,
        // initFail and initSuccess read mActivity and mInitCallBack rather than the parameters.
        // The secret and isTest are also stored first, since initSDK sends isTest and signs its
        // request later on a worker thread.
        mActivity = activity;
        mInitCallBack = initCback;
        unityVersion = unity;
        SdkConfig.getInstance().setSecret(secret);
        setAppVersion(version);
        setIsTest(isTest);
        getConfig(activity, isTest, version, unity, initCback);
    }


    /**
     * On a worker thread, looks up the client IP and saves an error log with code 10003, the given
     * Google Play services result code and that library's error string for it.
     */
    private void noGoogle(final Activity context, final int resultcode) {
        ThreadUtil.runInSubThread(new Runnable() {
            @Override
            public void run() {
                EMAUtil.getClientIp();
                Collections.getInstance().saveLog(context, "EMA_SDK_NO_GOOGLE", EMAUtil.getErrorMsg(10003, resultcode + " , " + GoogleApiAvailability.getInstance().getErrorString(resultcode)));
            }
        });
    }

    public Activity getActivity() {
        return mActivity;
    }

    public InitCallBack getInitCallBack() {
        return mInitCallBack;
    }

    /**
     * Each third-party setup step has its own try block, so a failing library is only logged and
     * start-up goes on. The network check and update request come last.
     */
    private void getConfig(Activity activity, int isTest, String version, int unityVersion, InitCallBack initCallback) {
        SPHelper.init(activity.getApplication());
        try {
            ThirdLoginManager.getInstance().init(activity.getApplicationContext());
        } catch (Throwable throwable) {
            EMALog.i("Exception:" + throwable.getLocalizedMessage());
        }

        try {
            // The device-ID hash is worked out before initGoogleSign is entered, so an exception
            // there also skips the Facebook setup in this same try block; Facebook is initialised
            // only once per process.
            initGoogleSign(getActivity(), EMAUtil.getMD5Hash(EMAUtil.getDEVICE_ID(getActivity())));
            // Initialize facebook sdk
            if (!FacebookSdk.isInitialized()) {
                FacebookSdk.sdkInitialize(activity);
            }
        } catch (Throwable throwable) {
            EMALog.i("FacebookSdk Exception:" + throwable.getMessage());
        }

        try {
            // The Twitter key and secret come from manifest meta-data; if either cannot be read or
            // used, the error is only logged.
            String key = ResourceUtil.getStringFromMetaData(activity, "com.twitter.sdk.key");
            String sec = ResourceUtil.getStringFromMetaData(activity, "com.twitter.sdk.secret");
            TwitterAuthConfig authConfig = new TwitterAuthConfig(key, sec);
            Twitter.initialize(new TwitterConfig.Builder(activity).twitterAuthConfig(authConfig).build());
        } catch (Throwable throwable) {
            EMALog.i("TwitterAuthConfig Exception:" + throwable.getMessage());
        }
        String env = ResourceUtil.getEnvi(activity.getApplicationContext());
        // Must run before any request, because it switches every CheckUrl endpoint to the testing
        // set when the environment value is "testing"; any other value keeps the defaults.
        if (env.equals("testing")) {
            EMALog.i("set test url:" + env);
            CheckUrl.setServerUrl(CheckUrl.TESTING_serverUrl);
            CheckUrl.setBaseUrl(CheckUrl.TESTING_baseUrl);
            CheckUrl.setFetchServersUrl(CheckUrl.TESTING_fetchServersUrl);
            CheckUrl.setSupportUrl(CheckUrl.TESTING_SupportUrl);
            CheckUrl.setCustomUrl(CheckUrl.TESTING_CustomUrl);
            CheckUrl.setWebUrl(CheckUrl.TESTING_webUrl);
        }
        // With no network the flow stops here with error 100004. The retry button in the failure
        // dialog calls checkUpdata directly, so a retry does not pass through this check or the
        // library setup again.
        if (!NetWorkUtil.isNetworkAvailable(activity)) {
            ToastHelper.toast(activity, ResourceUtil.getInstance(activity).getString("ema_unNetwork"));
            initFail(activity, version, initCallback, 100004, "Network connection is not available!");
            return;
        }
        checkUpdata(activity, version, initCallback);


    }

    /**
     * Sends a GET with op_id, game_id, version and sdk_version, then chooses between failing,
     * showing the check-update page, showing an update prompt, or going straight to initSDK, based
     * on the reply's code and data.status.
     */
    private void checkUpdata(Activity activity, String version, InitCallBack initCallback) {
        ThreadUtil.runInSubThread(new Runnable() {
            public void run() {
                try {
                    HashMap<String, String> map = new HashMap<>();
                    map.put("op_id", "" + ResourceUtil.getOpId(mActivity));
                    map.put("game_id", "" + ResourceUtil.getGameId(mActivity));
                    map.put("version", version);
                    map.put("sdk_version", SdkConfig.getInstance().getSdk_version());
                    HttpRequestor httpRequestor = new HttpRequestor();

                    // The request and parsing run on a worker thread, because Android does not
                    // allow network calls on the main thread. Any exception that is not caught
                    // below ends in the two outer catch blocks.
                    String data = httpRequestor.doGet(CheckUrl.getStatusUrl(), map);
                    EMALog.d("check version:" + data);
                    JSONObject jsonObject = new JSONObject(data);
                    final int code = jsonObject.getInt("code");
                    jsonObject.getString("msg");
                    try {

                        String mData = jsonObject.getString("data");
                        EMALog.i("checkUpdate mData：" + mData);
                        // A nonzero code with data exactly "[]" fails with 10001 and the server
                        // msg. A nonzero code with an object as data goes on, and ends in initSDK
                        // below.
                        if (code != 0 && "[]".equals(mData)) {
                            String resMsg = jsonObject.optString("msg", "check update error");
                            initFail(activity, version, initCallback, 10001, resMsg);
                            return;
                        }
                        // If data is not an object or has no integer status, a JSONException is
                        // thrown and the inner catch fails with 10001.
                        JSONObject jo = jsonObject.getJSONObject("data");
                        final int status = jo.getInt("status");

                        try {


                            JSONObject topicPage;
                            // topicPage is optional. optString gives "" for a missing key, and
                            // showNeoWebView treats "" as nothing to show, so the missing pages
                            // are skipped.
                            if (jo.has("topicPage")) {
                                topicPage = jo.getJSONObject("topicPage");
                            } else {
                                topicPage = null;
                            }

                            if (topicPage != null) {
                                checkUpdateUrl = topicPage.optString("check_update");

                                initUrl = topicPage.optString("init");
                                loginUrl = topicPage.optString("login");
                                open_server = topicPage.optString("open_server");
                            }
                        } catch (JSONException e) {
                            EMALog.w("checkUpdate topicPage cannot be converted to JSONObject");
                        }


                        jo.getString("url");

                        // The check-update page (if any) must be closed with success before the
                        // reply is acted on. If it reports a failure, the flow goes to initFail
                        // with that code.
                        showCheckUpdateUrl(activity, new BaseResultCallBack() {
                            @Override
                            public void didSuccess(String result) {


                                // Decision table: code 0 with status 0 initialises at once; code 0
                                // with status 1 or 2 shows the update prompt; code 0 with any
                                // other status, or any nonzero code, still goes on to initSDK. For
                                // example, code 0 with status 2 leads to checkOpenBrowser.
                                if (code == 0) {
                                    if (status == 0) {
                                        initSDK(activity, code, version, initCallback);
                                        return;
                                    }
                                }
                                if (code == 0) {
                                    if (status == 1 || status == 2) {


                                        String urlJO = "";
                                        try {
                                            // Reads the update link again from the reply. If that
                                            // fails, an empty link is passed, and the prompt's
                                            // positive button then opens the rating flow instead
                                            // of a browser.
                                            JSONObject mDataJO = jsonObject.getJSONObject("data");
                                            urlJO = mDataJO.getString("url");
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                        checkOpenBrowser(urlJO, status, code, version, initCallback);
                                        return;
                                    }
                                    initSDK(activity, code, version, initCallback);
                                } else {
                                    initSDK(activity, code, version, initCallback);
                                }

                            }

                            @Override
                            public void didFail(int errorCode, String msg) {
                                initFail(activity, version, initCallback, errorCode, msg);
                            }
                        });

                    } catch (JSONException e) {
                        EMALog.e("checkUpdate check version JSONException:" + e);
                        initFail(activity, version, initCallback, 10001, "checkUpdata JSONException:" + e.getLocalizedMessage());
                    }

                } catch (SocketTimeoutException e) {
                    // SocketTimeoutException is caught before Exception because it is a subclass.
                    // Timeouts report 100001, and all other errors report 10002. Both are also
                    // saved to the SDK log.
                    e.printStackTrace();
                    initFail(activity, version, initCallback, 100001, e.getMessage());
                    Collections.getInstance().saveLog(activity, "EMA_SDK_INIT", EMAUtil.getErrorMsg(100001, e.getMessage()));
                } catch (Exception e) {
                    e.printStackTrace();
                    initFail(activity, version, initCallback, 10002, e.getMessage());
                    Collections.getInstance().saveLog(activity, "EMA_SDK_INIT", EMAUtil.getErrorMsg(10002, e.getMessage()));
                }
            }
        });
    }

    /**
     * 初始化 sdk
     */
    private void initSDK(Activity activity, int checkCode, String version, InitCallBack initCallback) {
        // Runs on its own worker thread. The phone code list request is started first, and its
        // failure is only logged, so it cannot block init.
        ThreadUtil.runInSubThread(new Runnable() {
            @Override
            public void run() {
                try {
                    EMALog.i("call callPhoneCodeList：");
                    PhoneCodeListManager.getInstance().callPhoneCodeList(activity);
                } catch (Exception exception) {
                    exception.printStackTrace();
                    EMALog.e("callPhoneCodeList Exception：" + exception);
                }
                try {
                    String time = EMAUtil.getTimestamp(true);
                    // An empty timestamp fails with 10001 before any request is built.
                    if (TextUtils.isEmpty(time)) {
                        EMALog.d("init timeStamp is null!");
                        initFail(activity, version, initCallback, 10001, "getTimestamp is null");
                        Collections.getInstance().saveLog(activity, "EMA_SDK_INIT", EMAUtil.getErrorMsg(10001, "getTimestamp is null"));
                        return;
                    } else {
                        HashMap<String, String> map = new HashMap<>();
                        map.put("op_id", "" + ResourceUtil.getOpId(mActivity));
                        map.put("game_id", "" + ResourceUtil.getGameId(mActivity));
                        map.put("is_test", "" + isTest);
                        map.put("version", version);
                        map.put("timestamp", time);
                        map.put("unity_version", "" + unityVersion);
                        // The sign is computed from the map as filled up to this point, so any
                        // parameter put after this line is not part of its input.
                        map.put("sign", EMAUtil.getSign(map));
                        HttpRequestor httpRequestor = new HttpRequestor();
                        String data = httpRequestor.doPost(CheckUrl.initUrl(), map);
                        EMALog.d("init result:" + data);
                        JSONObject jsonObject = new JSONObject(data);
                        final int code = jsonObject.getInt("code");
                        String msg = jsonObject.getString("msg");
                        // Only code 0 leads to setConfig, which then runs on this same worker
                        // thread. Any other code reaches initFail with the server's own code and
                        // msg.
                        if (code == 0) {
                            setConfig(code, data);
                        } else {
                            initFail(activity, version, initCallback, code, msg);
                        }
                    }
                } catch (SocketTimeoutException e) {
                    e.printStackTrace();
                    initFail(activity, version, initCallback, 100001, e.getMessage());
                    Collections.getInstance().saveLog(activity, "EMA_SDK_INIT", EMAUtil.getErrorMsg(100001, e.getMessage()));
                } catch (Exception e) {
                    e.printStackTrace();
                    initFail(activity, version, initCallback, 10002, e.getMessage());
                    Collections.getInstance().saveLog(activity, "EMA_SDK_INIT", EMAUtil.getErrorMsg(10002, e.getMessage()));
                }
            }
        });
    }

    /**
     * <p>解析初始化接口返回的配置
     *
     * @param code 状态码：0成功，其他失败
     * @param data 初始化接口返回的数据
     * @see #initSDK(Activity, int, String, InitCallBack)
     */
    private void setConfig(int code, String data) {
        // Applies the init reply to SdkConfig, LoginManager, LoginView, PayManager, the logging
        // classes and this instance, then either shows the notice page or reports success. The
        // keys read outside the inner try blocks are required: if any is missing, the outer catch
        // fails with 10001.
        EMALog.e("init  setConfig code:" + code);
        try {
            JSONObject jsonObject = new JSONObject(data);
            int replyCode = jsonObject.getInt("code");
            String msg = jsonObject.getString("msg");
            JSONObject jo = jsonObject.getJSONObject("data");
            SdkConfig.getInstance().setClient_id(jo.getString("client_id"));
            JSONObject init = jo.getJSONObject("init");
            String version = init.getString("version");
            String version_num = init.getString("version_num");
            String cdn = init.getString("cdn");
            String resource_version = init.getString("resource_version");
            String status = init.getString("status");
            String noticeUrl = init.getString("notice_url");
            SdkConfig.getInstance().setStatus(status);
            SdkConfig.getInstance().setVersion(version);
            SdkConfig.getInstance().setVersionNum(version_num);
            SdkConfig.getInstance().setCdn(cdn);
            SdkConfig.getInstance().setResourceVersion(resource_version);
            SdkConfig.getInstance().setNoticeUrl(noticeUrl);
            try {
                // Inside this block a missing key or a number that cannot be parsed stops the rest
                // of the block. Settings already applied stay in place, and init still goes on.
                // For example, a missing mobile_login leaves reg_verification and the payment
                // flags already set.
                init.getString("login");

                String facebook = init.getString("facebook");
                boolean openFb = facebook.equals("1");

                String google = init.getString("google");
                boolean openGg = google.equals("1");

                init.getString("twitter");

                LoginManager.getInstance().setOpenHtml(false);
                LoginView.getInstance().setOpenFb(openFb);
                LoginView.getInstance().setOpenGg(openGg);

                // vk is optional, so the VK login flag is changed only when the key is present.
                if (init.has("vk")) {
                    String vk = init.getString("vk");
                    boolean openVk = vk.equals("1");
                    LoginView.getInstance().setOpenVk(openVk);

                }

                long maintain_time = init.getLong("maintain_time");

                String clientLog = init.getString("client_log");

                // Comma-separated values: for example, "1,30,60" turns token checking on, sets the
                // check time to 30 and the product time to 60. With "1,30" the product time is not
                // set, and with a single value none of these three settings changes.
                String is_check_token = init.getString("is_check_token");
                String[] split = is_check_token.split(",");
                String[] split2 = clientLog.split(",");
                if (split.length == 2) {
                    LoginManager.getInstance().setCheckToken(split[0].equals("1"));
                    LoginManager.getInstance().setCheckTime(Integer.valueOf(split[1]));
                } else if (split.length >= 3) {
                    LoginManager.getInstance().setCheckToken(split[0].equals("1"));
                    LoginManager.getInstance().setCheckTime(Integer.valueOf(split[1]));
                    PayManager.getInstance().setProductTiem(Integer.valueOf(split[2]));
                }
                // For example, client_log "1,0" enables debug logging, disables core logging and
                // forces open logging off. split always returns at least one element, so split2[0]
                // exists even for an empty string, which counts as "0".
                if (split2.length >= 3) {
                    EMALog.setDebugLog(split2[0].equals("1"));
                    Collections.getInstance().setOpenCoreLog(split2[1].equals("1"));
                    Collections.getInstance().setOpenLog(split2[2].equals("1"));
                } else if (split2.length == 2) {
                    EMALog.setDebugLog(split2[0].equals("1"));
                    Collections.getInstance().setOpenCoreLog(split2[1].equals("1"));
                    Collections.getInstance().setOpenLog(false);
                } else {
                    EMALog.setDebugLog(split2[0].equals("1"));
                    Collections.getInstance().setOpenCoreLog(false);
                    Collections.getInstance().setOpenLog(false);
                }
                SdkConfig.getInstance().setMaintainTime(maintain_time);

                String paymentwall = init.getString("paymentwall");
                String gpay = init.getString("gpay");


                // The pipe is escaped because split takes a regular expression. For example,
                // "1|abc" enables payments and stores "abc" as the payment wall. Any other number
                // of parts leaves both flags unchanged.
                String[] split3 = paymentwall.split("\\|");
                String[] split4 = gpay.split("\\|");
                if (split3.length == 2) {
                    setOpenPayMent(split3[0].equals("1"));
                    setPaymentWall(split3[1]);
                }
                // gpay must also split into exactly two parts, but only the first part is used.
                if (split4.length == 2) {
                    setOpengoogle(split4[0].equals("1"));
                }
                EMALog.i("payments:" + paymentWall);
                setOpenRegVerification(init.getString("reg_verification").equals("1"));
                setMobileLogin(init.getString("mobile_login").equals("1"));

            } catch (Exception e) {
                StackTraceElement[] stackTrace1 = e.getStackTrace();
                for (StackTraceElement stackTraceElement : stackTrace1) {
                    EMALog.e("maintain_time clientLog  JSONException:" + stackTraceElement);
                }
                EMALog.e("maintain_time clientLog Exception:" + e.getLocalizedMessage());
            }
            try {
                // A missing or unreadable captcha_method falls back to "1", which turns the
                // captcha-method flag off.
                String captcha_method = init.get("captcha_method").toString();
                setCaptchaMethod(captcha_method);
            } catch (Exception e) {
                setCaptchaMethod("1");
            }


            EMALog.i("init:" + data);
            // open_notice and is_activte are read outside the inner try blocks, so they are
            // required.
            String open_notice = init.getString("open_notice");
            isActivite = init.getString("is_activte");
            // When the notice page is shown, this method itself does not call initSuccess on that
            // branch. Otherwise a zero reply code reports success.
            if (open_notice.equals("1") && !TextUtils.isEmpty(noticeUrl)) {
                EMALog.i("init showNotice openNotice:" + open_notice);
                showNotice(noticeUrl);
            } else if (replyCode == 0) {
                initSuccess(mInitCallBack);
            } else {
                initFail(mActivity, version, mInitCallBack, 10001, msg);
                Collections.getInstance().saveLog(mActivity, "EMA_SDK_INIT", EMAUtil.getErrorMsg(10001, code + " , " + msg));
            }
            // The Helpshift install runs only when EMAUtil.isZd is true. It runs after success or
            // the notice has been dispatched, and its failure is only logged.
            if (EMAUtil.isZd(mActivity)) {
                // Lets Initiate Helpshift with your Domain and Api key

                HashMap<String, Object> config = new HashMap<>();
                try {
                    Helpshift.install(mActivity.getApplication(), "YOUR_HELPSHIFT_PLATFORM_ID", "support-domain.example", config);
                } catch (Exception e) {
                    e.printStackTrace();
                    EMALog.i(":initSDK error");
                }
            }

        } catch (Exception e) {
            // Any error in the required part of the reply lands here and is reported as 10001,
            // using the version stored by init.
            StackTraceElement[] stackTrace = e.getStackTrace();
            for (StackTraceElement stackTraceElement : stackTrace) {
                EMALog.e("init  JSONException:" + stackTraceElement);
            }
            e.printStackTrace();
            initFail(mActivity, getAppVersion(), mInitCallBack, 10001, e.getLocalizedMessage());
            Collections.getInstance().saveLog(mActivity, "EMA_SDK_INIT", EMAUtil.getErrorMsg(10001, code + " , " + e.getLocalizedMessage()));
        }
    }

    /**
     * The shared failure dialog; if it is still showing, later initFail calls skip a second
     * dialog.
     */
    AlertDialog dialog;

    /**
     * Logs at once, then builds a non-cancelable dialog on the UI thread showing the error code
     * and app version. Its button restarts from checkUpdata with the same activity, version and
     * callback.
     */
    public void initFail(Activity activity, String version, InitCallBack initCallback, int errorcode, String msg) {
        EMALog.e("init  initFail errorcode:" + errorcode + " , msg:" + msg);
        ThreadUtil.runInUiThread(new Runnable() {
            @Override
            public void run() {
                // Stops a second dialog from appearing when several failures arrive close
                // together, for example a timeout reported while an earlier failure is still on
                // screen.
                if (dialog != null) {
                    if (dialog.isShowing()) {
                        return;
                    }
                }
                AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
                builder.setCancelable(false);
                builder.setOnKeyListener(keylistener);
                ResourceUtil instance = ResourceUtil.getInstance(mActivity);
                LayoutInflater layoutInflater = (LayoutInflater) activity
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                // Resources are looked up by name, so the layout ema_dialog_center must contain
                // views with the ids tiltle, msg and initbutton for the setText calls below to
                // work.
                int layoutId = ResourceUtil.getInstance(mActivity).getIdentifier("ema_dialog_center", "layout");
                View dialogView = layoutInflater.inflate(layoutId, null);

                int idTitle = ResourceUtil.getInstance(mActivity).getIdentifier("tiltle", "id");
                int idMsg = ResourceUtil.getInstance(mActivity).getIdentifier("msg", "id");
                int idButton = ResourceUtil.getInstance(mActivity).getIdentifier("initbutton", "id");
                TextView title = dialogView.findViewById(idTitle);
                TextView msgTv = dialogView.findViewById(idMsg);
                Button okButton = dialogView.findViewById(idButton);
                String rmsg = instance.getString("ema_try_again");
                // For example, error 100004 with app version 1.2 gives "CODE:100004(1.2)."
                // followed by the localized try-again text on the next line.
                String ms = "CODE:" + errorcode + "(" + getAppVersion() + ").\n" + rmsg;
                title.setText(instance.getString("ema_init_fail"));
                msgTv.setText(ms);
                okButton.setText(instance.getString("ema_ok"));
                instance.getString("ema_init_fail");
                builder.setView(dialogView);
                dialog = builder.create();
                dialog.show();
                // The retry restarts from the update check, not from initSDK, so the update reply
                // and topic pages are fetched again on each retry.
                okButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (dialog != null) {
                            dialog.dismiss();
                        }
                        checkUpdata(activity, version, initCallback);
                    }
                });
            }
        });
    }

    // 屏蔽返回键抬起事件，防止对话框被关闭
    private DialogInterface.OnKeyListener keylistener = new DialogInterface.OnKeyListener() {
        // Returning true consumes the back-key release; together with setCancelable(false), the
        // init dialogs can only be closed through their own buttons. All other keys return false
        // and are handled normally.
        @Override
        public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
            if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
                return true;
            } else {
                return false;
            }
        }
    };

    /**
     * <p>初始化成功
     *
     * @param initCallback 初始化回调
     * @see InitCallBack#didRegisterSDKSuccess()
     */
    public void initSuccess(InitCallBack initCallback) {
        // The UI part shows the init page before marking the SDK ready. The Firebase part runs on
        // the calling thread, which is the initSDK worker thread when called from setConfig.
        EMALog.i("init  initSuccess runInUiThread!");
        ThreadUtil.runInUiThread(new Runnable() {
            @Override
            public void run() {
                // With an empty initUrl, showNeoWebView reports success at once. If the page
                // reports a failure, nothing happens, so isInited stays false and the callback is
                // not called. initCallback must not be null.
                showInitUrl(getActivity(), new BaseResultCallBack() {
                    @Override
                    public void didSuccess(String result) {
                        isInited = true;
                        initCallback.didRegisterSDKSuccess();
                    }

                    @Override
                    public void didFail(int errorCode, String msg) {

                    }
                });

                try {
                    // The service is started as soon as the page is shown, without waiting for the
                    // page's result.
                    EMAManager.getInstance().startService();
                } catch (Exception e1) {
                    e1.printStackTrace();
                }
            }
        });
        EMALog.e("init  initSuccess FirebaseApp initializeApp!");
        try {
            try {
                // initializeApp returns null when default Firebase options cannot be loaded, and
                // then no push token is requested.
                if (FirebaseApp.initializeApp(mActivity) != null) {
                    final FirebaseMessaging fm = FirebaseMessaging.getInstance();
                    // The token arrives asynchronously. A failed fetch is only logged, and only a
                    // non-empty token is passed to NotificationUtil.
                    fm.getToken().addOnCompleteListener(new OnCompleteListener<String>() {
                        @Override
                        public void onComplete(Task<String> task) {
                            if (!task.isSuccessful()) {
                                EMALog.e("activateActivity Fetching FCM registration token failed" + task.getException());
                                return;
                            }
                            // Get new FCM registration token
                            String token = task.getResult();
                            if (!TextUtils.isEmpty(token)) {
                                EMALog.i("activateActivity Adjust pushToken: " + token);
                                NotificationUtil.getInstance().setFireBaseTokenId(token);
                            }
                        }
                    });
                }

            } catch (Exception e) {
                EMALog.e("activateActivity Adjust FirebaseApp Exception:" + e);
            }
            // The success log is saved even when the Firebase setup threw, because that exception
            // is caught in the inner block.
            Collections.getInstance().saveLog(mActivity, "EMA_SDK_INIT_SUCCESS", EMAUtil.getLogMsg(mActivity));
        } catch (Throwable throwable) {
            StackTraceElement[] stackTrace = throwable.getStackTrace();

            for (StackTraceElement stackTraceElement : stackTrace) {
                EMALog.e("init  JSONException:" + stackTraceElement);
            }
            throwable.printStackTrace();
        }
    }

    /**
     * <p>检查是否需要强制更新，需要时弹出更新提示
     *
     * @return true 需要强制更新
     */
    public boolean checkUpdate() {
        // is_update changes only through setIs_update. For value 1 the forced prompt is shown with
        // status 1, which has no button that continues init, so the null callback is never passed
        // on to initSDK.
        if (is_update == 1) { //强制更新
            checkOpenBrowser(updateUrl, 1, 0, "0", null);
            return true;
        }
        return false;
    }

    /**
     * <p>SDK是否已初始化
     *
     * @return false 未初始化，true 已初始化
     * @see InitCallBack#didRegisterSDKSuccess()
     */
    public boolean isInited() {
        return isInited;
    }

    AlertDialog.Builder updateDialog;

    /**
     * <p>唤起游戏更新网页
     *
     * @param url 网页路径
     */
    public void checkOpenBrowser(final String url, int status, int code, String version, InitCallBack initCallback) {
        // Shows the update prompt on the UI thread, or skips it for an optional update the player
        // refused recently. Status 1 means forced and status 2 means optional; only status 2
        // offers a refuse button that goes on to initSDK.
        ThreadUtil.runInUiThread(new Runnable() {
            @Override
            public void run() {
                boolean isOver = false;
                // Holds the timestamp saved by the refuse button; it is empty until the player has
                // refused once.
                String init_update = PreferencesUtils.readFromPreferences(mActivity, INIT_UPDATE, INIT_UPDATE);
                if (!TextUtils.isEmpty(init_update)) {
                    EMALog.i("showUpdata onUpdataOver time has:");
                    long currentminute = Long.valueOf(EMAUtil.getTimestamp());
                    long init_updateTamp = Long.valueOf(init_update);
                    // 拒绝可选更新后三天内不再提示
                    if ((currentminute - init_updateTamp) <= 24 * 60 * 60 * 3) {
                        isOver = true;
                    }
                }
                // A forced update (any status other than 2) is always shown, whatever the stored
                // time. An optional one is skipped, going straight to initSDK, only inside the
                // window.
                if (status != 2 || !isOver) {
                    ResourceUtil.getInstance(getActivity()).getIdentifier("newDialog", "style");
                    updateDialog = new AlertDialog.Builder(mActivity);
                    updateDialog.setCancelable(false);
                    updateDialog.setOnKeyListener(keylistener);
                    ResourceUtil instance = ResourceUtil.getInstance(mActivity);
                    String msg = "Chu Chu~ Laplace City is changing quitely, follow Ahri to explore the new world!";
                    String msg_update = "Let\\'s GO";
                    String msg_cancle = "I refuse";
                    String title = "Update";
                    try {
                        // The localized strings replace the English defaults. If any lookup
                        // throws, the defaults and any strings already loaded are kept.
                        msg = instance.getString("ema_update_text");
                        // Game ids 170 and 177 each use their own message resource in place of
                        // ema_update_text.
                        if (ResourceUtil.getGameId(mActivity) == 170) {
                            msg = instance.getString("Neo_tow_updata");
                        } else if (ResourceUtil.getGameId(mActivity) == 177) {
                            msg = instance.getString("Neo_wol_updata");
                        }
                        msg_update = instance.getString("Neo_updata_ok");
                        title = instance.getString("ema_update");
                        msg_cancle = instance.getString("Neo_updata_cancel");
                    } catch (Exception e) {
                        EMALog.i("get msg Exception:" + e.getLocalizedMessage());
                    }

                    updateDialog.setTitle(title)
                            .setMessage(msg)
                            .setPositiveButton(msg_update, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // An empty link opens the rating flow instead of a browser.
                                    // This button never calls initSDK, so start-up stops here
                                    // until the app is restarted.
                                    if (!TextUtils.isEmpty(url)) {
                                        Intent intent = new Intent(Intent.ACTION_VIEW);
                                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                        intent.setData(Uri.parse(url));
                                        mActivity.startActivity(intent);
                                    } else {
                                        EMAUtil.userRating(mActivity);
                                    }
                                }
                            });
                    if (status == 2) {
                        updateDialog.setNeutralButton(msg_cancle, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Saves the refusal time first, so that prompts in the next three
                                // days are skipped, then goes on to initialise with the original
                                // code, version and callback.
                                String currentTimestamp = EMAUtil.getTimestamp();
                                PreferencesUtils.savePreferences(mActivity, INIT_UPDATE, INIT_UPDATE, currentTimestamp + "");
                                initSDK(mActivity, code, version, initCallback);
                                dialog.dismiss();
                            }
                        });
                    }
                    updateDialog.show();
                } else {
                    EMALog.i("showUpdata onUpdataOver to init !");
                    initSDK(mActivity, code, version, initCallback);
                }
            }
        });
    }

    private void showNotice(String url) {
        // Shows the notice page in an EMADialog on the UI thread. The WebView built here is
        // destroyed at once and is not used by the dialog.
        EMALog.i("#############" + "showNotice" + "###########");
        ThreadUtil.runInUiThread(new Runnable() {
            @Override
            public void run() {
                WebView webView = new WebView(getActivity());
                webView.destroy();
                EMADialog emaDialog = new EMADialog(getActivity(), url, true);
                emaDialog.show();
            }
        });

    }

    public boolean isOpenGoogleApi() {
        return isOpenGoogleApi;
    }

    public void setOpenGoogleApi(boolean openGoogleApi) {
        isOpenGoogleApi = openGoogleApi;
    }

    public int getIsTest() {
        return isTest;
    }

    public void setIsTest(int isTest) {
        this.isTest = isTest;
    }

    public String getAppVersion() {
        return appVersion;
    }

    public void setAppVersion(String appVersion) {
        this.appVersion = appVersion;
    }

    public int getIs_update() {
        return is_update;
    }

    public void setIs_update(int is_update) {
        this.is_update = is_update;
    }

    public String getUpdateUrl() {
        return updateUrl;
    }

    public void setUpdateUrl(String updateUrl) {
        this.updateUrl = updateUrl;
    }

    public int getUnityVersion() {
        return unityVersion;
    }

    public void setUnityVersion(int unityVersion) {
        this.unityVersion = unityVersion;
    }

    public String isActivite;

    public boolean isOpenPayMent() {
        return isOpenPayMent;
    }

    public void setOpenPayMent(boolean openPayMent) {
        isOpenPayMent = openPayMent;
    }

    public boolean isOpengoogle() {
        return isOpengoogle;
    }

    public void setOpengoogle(boolean opengoogle) {
        isOpengoogle = opengoogle;
    }

    public String getPaymentWall() {
        return paymentWall;
    }

    public void setPaymentWall(String paymentWall) {
        this.paymentWall = paymentWall;
    }

    public String getCheckUpdateUrl() {
        return checkUpdateUrl;
    }

    public void setCheckUpdateUrl(String checkUpdateUrl) {
        this.checkUpdateUrl = checkUpdateUrl;
    }

    public String getInitUrl() {
        return initUrl;
    }

    public void setInitUrl(String initUrl) {
        this.initUrl = initUrl;
    }

    public String getLoginUrl() {
        return loginUrl;
    }

    public void setLoginUrl(String loginUrl) {
        this.loginUrl = loginUrl;
    }

    public String getOpen_server() {
        return open_server;
    }

    public void setOpen_server(String open_server) {
        this.open_server = open_server;
    }

    /**
     * Each of the four show methods passes one URL taken from topicPage in the update reply to
     * showNeoWebView; all are empty until checkUpdata fills them.
     */
    public void showCheckUpdateUrl(Context activity, BaseResultCallBack callback) {
        EMALog.i("show checkUpdate:" + checkUpdateUrl);
        showNeoWebView(activity, callback, checkUpdateUrl);
    }

    public void showInitUrl(Context activity, BaseResultCallBack callback) {
        EMALog.i("show initUrl:" + initUrl);
        showNeoWebView(activity, callback, initUrl);
    }

    public void showLoginUrl(Context activity, BaseResultCallBack callback) {
        EMALog.i("show loginUrl:" + loginUrl);
        showNeoWebView(activity, callback, loginUrl);
    }

    public void showOpenServer(Context activity) {
        EMALog.i("show open_server:" + open_server);
        // The open-server page's result is ignored, so closing it has no effect on this class.
        BaseResultCallBack callback = new BaseResultCallBack() {
            @Override
            public void didSuccess(String response) {

            }

            @Override
            public void didFail(int errorCode, String msg) {

            }
        };
        showNeoWebView(activity, callback, open_server);
    }

    /**
     * With an empty or null URL, success with "" is reported at once on the caller's thread.
     * Otherwise the dialog is created and loaded on the UI thread, and it reports to the callback
     * itself.
     */
    public void showNeoWebView(Context activity, BaseResultCallBack callback, String url) {

        if (TextUtils.isEmpty(url)) {
            callback.didSuccess("");
        } else {
            ThreadUtil.runInUiThread(new Runnable() {
                @Override
                public void run() {
                    NeoWebViewDialog dialog = new NeoWebViewDialog(activity, callback);
                    dialog.show();
                    dialog.loadUrl(url);
                }
            });
        }
    }


    /**
     * Kept after a successful prepare step; each initGoogleSign call replaces it.
     */
    private StandardIntegrityManager.StandardIntegrityTokenProvider integrityTokenProvider;


    /**
     * Uses the Play Integrity standard API in two asynchronous steps: prepare a token provider for
     * the cloud project number, then request a token bound to requestHash. Both failures, and a
     * missing project number, leave googleToken unchanged.
     */
    private void initGoogleSign(Activity activity, String requestHash) {
        EMALog.i("########## google initGoogleSign hash：" + requestHash);
        try {
            StandardIntegrityManager standardIntegrityManager = IntegrityManagerFactory.createStandard(activity);
            // The project number comes from the string resource neo_google_number; when that
            // resource is empty, no integrity request is made.
            String neo_google_number = ResourceUtil.getInstance(activity).getString("neo_google_number");
            if (TextUtils.isEmpty(neo_google_number)) {
                return;
            }

            EMALog.i("########## google number：" + neo_google_number);

            // A value that is not a number throws NumberFormatException, which the catch below
            // passes to handleError.
            long number = Long.valueOf(neo_google_number);

            // The request hash given here is the MD5 of the device ID, computed by both callers.
            standardIntegrityManager.prepareIntegrityToken(StandardIntegrityManager.PrepareIntegrityTokenRequest.builder().setCloudProjectNumber(number).build())
                    .addOnSuccessListener(integrityTokenProvider -> {
                        EMALog.i("########## google integrityTokenProvider：");
                        this.integrityTokenProvider = integrityTokenProvider;
                        if (this.integrityTokenProvider == null) {
                            return;
                        }
                        this.integrityTokenProvider.request(StandardIntegrityManager.StandardIntegrityTokenRequest.builder()
                                .setRequestHash(requestHash)
                                .build())
                                .addOnSuccessListener(response -> {
                                    sendToServerToken(response.token());
                                })
                                .addOnFailureListener(e -> handleError(e));

                        EMALog.i("########## google initGoogleSign end：");

                    }).addOnFailureListener(e -> handleError(e));

        } catch (Exception e) {
            handleError(e);
        }
    }

    /**
     * Only logs the message, so no integrity failure reaches the init flow.
     */
    public void handleError(Exception e) {
        EMALog.w("########## google Exception：" + e.getLocalizedMessage());
    }

    public void sendToServerToken(String integrityToken) {
        // Called from the token request's success listener, so the token stored here comes from
        // the integrity library.
        googleToken = integrityToken;
        EMALog.i("########## google initGoogleSign integtiryToken received");
    }

    public boolean isOpenRegVerification() {
        return isOpenRegVerification;
    }

    public void setOpenRegVerification(boolean openRegVerification) {
        isOpenRegVerification = openRegVerification;
    }

    /**
     * Stays "" until the first integrity token arrives.
     */
    private String googleToken = "";

    public String getGoogleToken() {
        // Starts a new asynchronous token request and then returns the token stored so far, so the
        // first call may return "" and a later call returns the token from an earlier request.
        initGoogleSign(getActivity(), EMAUtil.getMD5Hash(EMAUtil.getDEVICE_ID(getActivity())));
        return googleToken;
    }

    public boolean isMobileLogin() {
        return mobileLogin;
    }

    public void setMobileLogin(boolean mobileLogin) {
        this.mobileLogin = mobileLogin;
    }

    public boolean getCaptchaMethod() {
        return openCaptchaMethod;
    }

    public void setCaptchaMethod(String captchaMethod) {
        // Only the exact string "2" enables the flag; null, "1" or any other value disables it.
        this.openCaptchaMethod = "2".equals(captchaMethod);
    }

}
