/*
 * Hosts the Unity game activity and connects it to the overseas SDK and to ad tracking through
 * AdHelper. onCreate stores the activity in a static field and starts ad tracking. Initialize must
 * run next: it stores the SDK singleton in mEmaSdk and registers a callback object. Until then,
 * most wrappers below return early or return a fixed fallback. Public methods take plain strings
 * and ints and forward them to the SDK, and asynchronous results go back as named messages, with a
 * JSON or plain-text payload, to the game object held in m_goName. Lifecycle, permission and
 * activity-result events reach the SDK once it exists, and several calls run on newly started
 * threads.
 */
package com.torbenix.m1;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.ViewGroup;

import com.velrorex.openadsdk.EMAAdLog;
import com.velrorex.oversea.sdk.EMAOverseasSDK;
import com.velrorex.oversea.sdk.base.LanguageType;
import com.velrorex.oversea.sdk.callback.BaseCallBack;
import com.velrorex.oversea.sdk.callback.EMAShareCallBack;
import com.velrorex.oversea.sdk.callback.EMAnewServersCallBack;
import com.velrorex.oversea.sdk.callback.FetchMyServersCallBack;
import com.velrorex.oversea.sdk.callback.FetchNewServersCallBack;
import com.velrorex.oversea.sdk.callback.FetchServersCallBack;
import com.velrorex.oversea.sdk.callback.GoodsListCallBack;
import com.velrorex.oversea.sdk.callback.InitCallBack;
import com.velrorex.oversea.sdk.callback.PayCallBack;
import com.velrorex.oversea.sdk.callback.ProductListCallBack;
import com.velrorex.oversea.sdk.callback.ReCallCallBack;
import com.velrorex.oversea.sdk.callback.TranslationCallBack;
import com.velrorex.oversea.sdk.callback.VIPLevelCallBack;
import com.velrorex.oversea.sdk.module.login.UserInfo;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity, SDK, current user and target object name are static, so callbacks and the static
 * helpers can read them without an instance. mClientIp and mDeviceId belong to the instance and
 * are filled from a background thread after registration.
 */
public class EmaEntry extends UnityPlayerActivity {

    /**
     * Initialize overwrites this with goName, so any message sent before that goes to this initial
     * name instead.
     */
    static String m_goName = "aaa";

    /**
     * Set only on the thread started after SDK registration succeeds, and null until then;
     * getClientIp returns it as it is.
     */
    String mClientIp;
    /**
     * Written on the same background thread as mClientIp; getDeviceId_2 turns the null it holds
     * before then into an empty string.
     */
    String mDeviceId;

    /**
     * Assigned only in didLoginSuccess; the logout callbacks leave it unchanged. UpgradeAccout
     * does nothing while it is null.
     */
    static UserInfo m_curUser;
    /**
     * Null until Initialize runs; the null checks throughout the class treat it as the sign that
     * the SDK is ready.
     */
    static EMAOverseasSDK mEmaSdk;
    /**
     * Set in onCreate and passed to registerSDK, setLanguage and getLanguage, so onCreate has to
     * run before Initialize.
     */
    static Activity mActivity;

    /**
     * Sends an empty-string payload, for events that carry no data such as OnLogoutSuccess.
     */
    static void SendUnityMessage(String type ) {
        UnityPlayer.UnitySendMessage(m_goName, type, "");
    }

    static void SendUnityMessage(String type, String info) {
        UnityPlayer.UnitySendMessage(m_goName, type, info);
    }

    /**
     * Serialises the map through Map2JsonStr, so a map holding code 3 and error "x" arrives as a
     * JSON object string with exactly those two keys.
     */
    static void SendUnityMessage(String type, Map<String, Object> map) {
        UnityPlayer.UnitySendMessage(m_goName, type, Map2JsonStr(map));
    }

    /**
     * Uses the org.json map constructor; the result is compact JSON object text with one member
     * per map entry.
     */
    static String Map2JsonStr(Map<String, Object> map) {
        return new JSONObject(map).toString();
    }

    /**
     * Copies five UserInfo fields into a map under fixed keys and serialises it. The result is the
     * OnLoginSuccess payload, so renaming a key changes what the game receives.
     */
    static String UserInfo2JsonStr(UserInfo userInfo){
        Map<String, Object> map = new HashMap();
        map.put("accessToken", userInfo.getAccessToken());
        map.put("account", userInfo.getAccount());
        map.put("type", userInfo.getType());
        map.put("nickName", userInfo.getNickName());
        map.put("userName", userInfo.getUserName());
        return  Map2JsonStr(map);
    }

    /**
     * The order matters. mActivity is stored before anything can call Initialize, AdHelper gets
     * the application before the activity, and the install event is committed only after both ad
     * setup calls.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        Log.e("EmaEntry", "onCreate");
        super.onCreate(savedInstanceState);

        mActivity = this;
        AdHelper.onApplicationCreate(this.getApplication());  //广告接入
        AdHelper.onActivityCreate(this);
        MyGLSurfaceView surfaceView = new MyGLSurfaceView(this);
        // addContentView adds the 1 by 1 pixel view on top of the current content, so the Unity
        // view stays in place.
        addContentView(surfaceView, new ViewGroup.LayoutParams(1, 1));

        //对于广告函数的调用
        commitAdEvent("install", "['facebook', 'firebase', 'adjust']","{}");
    }


    /**
     * Builds a dc_install event from AppStatus system info plus three fixed entries, then commits
     * it to a different channel string than the install event in onCreate.
     */
    private void commitInstallActEvent() {
        HashMap<String, String> info = AppStatus.GetSystemInfo();
        info.put("dc_install", "sxmara");
        info.put("trigger", "dc_install");
        // Same value that getGameId returns.
        info.put("game_id", "170");

        // Each map entry becomes a string member. A JSONException stops the loop and is only
        // logged, and the event is still committed with whatever was copied so far.
        JSONObject result = new JSONObject();
        try {
            for (Map.Entry<String, String> entry : info.entrySet()) {
                result.put(entry.getKey(), entry.getValue());
            }
        } catch (JSONException e) {
            Log.e("AppStatus", "GetSystemInfoString: ", e);
        }
        // The channel list is one string, not parsed here; AdHelper.commitEvent receives it
        // unchanged.
        String runningChannel = "['appsflyer','adjust']";
        commitAdEvent("dc_install", runningChannel, result.toString());
    }


    /**
     * AdHelper hears about start and stop only after the superclass has handled them.
     */
    @Override
    protected void onStart() {
        super.onStart();
        AdHelper.onActivityStart(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        AdHelper.onActivityStop(this);
    }

    /**
     * Thin wrapper over AdHelper.commitEvent that adds the application and this activity. The
     * callers in this class pass strParams as JSON text, either "{}" or a serialised object.
     */
    public void commitAdEvent(String strEventId, String runningChannels, String strParams) {
        AdHelper.commitEvent(this.getApplication(), strEventId, runningChannels, strParams, this);
    }


    /**
     * The SDK gets the permission result before the superclass does. Before Initialize, the SDK
     * step is skipped.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (mEmaSdk != null) {
            mEmaSdk.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }


    /**
     * Same forwarding rule as for permission results: the SDK first if it exists, then the
     * superclass.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (mEmaSdk != null) {
            mEmaSdk.onActivityResult(requestCode, resultCode, data);
        }
        super.onActivityResult(requestCode, resultCode, data);
    }


    /**
     * Here the superclass runs first and the SDK second, the reverse of the result handlers above.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (mEmaSdk != null) {
            mEmaSdk.onResume();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (mEmaSdk != null) {
            mEmaSdk.onPause();
        }
    }

    /**
     * The SDK shuts down before the superclass. An exception from either is logged, but if
     * mEmaSdk.onDestroy throws, super.onDestroy is skipped.
     */
    @Override
    protected void onDestroy() {
        try {
            if (mEmaSdk != null) {
                mEmaSdk.onDestroy();
            }
            super.onDestroy();
        } catch (Exception e) {
            Log.e("EmaEntry", "EmaEntry:onDestroy " + e.getMessage());
        }
        // Runs in every case, ending the whole process rather than just this activity.
        System.exit(0);
    }

    /**
     * Each time the window regains focus, the decor view's system UI visibility is set again to
     * the fixed value below.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus)
            getWindow().getDecorView().setSystemUiVisibility(5894);
    }

    /**
     * Shorthand that registers with builds set to 0.
     */
    public void Initialize(String goName, String bundleId, int openType, int serverRegion) {
        Initialize(goName,bundleId,openType,serverRegion,0);
    }
    /**
     * Must run after onCreate, because registerSDK receives mActivity. A second call replaces
     * m_goName and calls registerSDK again. Results come back only through the callbacks, as
     * messages to goName.
     */
    public void Initialize(String goName, String bundleId, int openType, int serverRegion, int builds) {
        Log.e("test", "Initialize " + goName + " " + openType + " " + serverRegion);

        m_goName = goName;
        mEmaSdk = EMAOverseasSDK.getInstance();

        /**
         * 是否显示debug模式的打印信息
         * 调试模式
         * 生产包，传false
         */
        mEmaSdk.setDebugMode(true);

        // openType 1 turns off the Google API check and turns ad log debugging on. Any other
        // value, such as 0 or 2, only turns ad log debugging off and leaves the API check
        // untouched.
        if (openType == 1) {
            //关闭 Google Api 检测
            mEmaSdk.setCheckGoogleApi(false);
            EMAAdLog.setDebugMode(true);
        } else {
            EMAAdLog.setDebugMode(false);
        }

        // One callback object handles registration, login, logout and account upgrade. Each event
        // is passed to the game object under its own message name.
        mEmaSdk.registerSDK(mActivity, bundleId, openType, serverRegion, builds, new InitCallBack() {
            @Override
            public void didRegisterSDKSuccess() {
                Log.e("test", "didRegisterSDKSucess");

                // These values are read synchronously on the callback's thread and go into
                // OnInitSuccess; the three values fetched below are sent separately.
                String version = mEmaSdk.getVersion();
                String versionNum = mEmaSdk.getVersionNum();
                String cdn = mEmaSdk.getCdn();
                String resVersion = mEmaSdk.getResourceVersion();
                Log.e("test", "didRegisterSDKSucess version:" + version + ", versionNum:" + versionNum + ", cdn:"+ cdn + ", resourceVersion:" + resVersion);

                String deviceName = mEmaSdk.getDeviceName();
                String systemName = mEmaSdk.getSystemName();
                String status = mEmaSdk.getStatus();
                int opid = mEmaSdk.getOpId();
                Log.e("test", "deviceName:" + deviceName + " , systemName:" + systemName + " , opId:" + opid + " , status:" + status);


                // deviceId, time and clientIp are fetched on a new thread and sent as OnInitMore.
                // That message can arrive before or after OnInitSuccess, because the two are sent
                // from different threads with nothing ordering them.
                runInSubThread(new Runnable() {
                    @Override
                    public void run() {
                        mDeviceId = mEmaSdk.getDeviceId();
                        final String time = mEmaSdk.getTime();
                        mClientIp = mEmaSdk.getClientIp();
                        Log.e("test", "deviceId!!!! deviceId：" + mDeviceId + " , time:" + time + " , clientIp:" + mClientIp);

                        Map<String, Object> map = new HashMap<String, Object>();
                        map.put("deviceId", mDeviceId);
                        map.put("clientIp", mClientIp);
                        map.put("time", time);
                        SendUnityMessage("OnInitMore", map);
                    }
                });

                Map<String, Object> map = new HashMap<String, Object>();
                map.put("version", version);
                map.put("versionNum", versionNum);
                map.put("cdn", cdn);
                map.put("resourceVersion", resVersion);
                map.put("deviceName", deviceName);
                map.put("systemName", systemName);
                // opId is an int, so it appears as a JSON number, while the other fields here are
                // strings.
                map.put("opId", opid);

                SendUnityMessage("OnInitSuccess", map);
                Log.e("test", "onInitSuccess!!!! Version：" + version + " , VersionNum:" + versionNum + " , cdn:" + cdn);
            }

            // The failure message carries both the SDK's code and its text. OnLoginFail below
            // sends only the text.
            @Override
            public void didRegisterSDKFail(int code, String errorMsg) {
                Log.e("test", "onInitFail!!!!" + errorMsg);

                Map<String, Object> map = new HashMap<String, Object>();
                map.put("code", code);
                map.put("error", errorMsg);

                SendUnityMessage("OnInitFail", map);

            }

            // m_curUser is stored before the message goes out, so a call to UpgradeAccout made in
            // response to OnLoginSuccess already sees the user.
            @Override
            public void didLoginSuccess(UserInfo userInfo) {
                m_curUser = userInfo;
                Log.e("test", "onLoginSuccess!!!!" + userInfo.getAccount()+ " , type:" + userInfo.getType() + " ,  " + userInfo.getNickName() + " , " + userInfo.getUserName());
                SendUnityMessage("OnLoginSuccess", UserInfo2JsonStr(userInfo));
            }

            @Override
            public void didLoginFail(int code, String errorMsg) {
                Log.e("test", "onLoginFail!!!!" + errorMsg);

                // The payload is the raw error text, not JSON, and the code is not passed on.
                SendUnityMessage("OnLoginFail", errorMsg);
            }

            @Override
            public void didLogoutSuccess() {
                Log.e("test", "onLogoutSuccess!!!!");
                SendUnityMessage("OnLogoutSuccess");
            }

            @Override
            public void didCheeckLogoutSuccess() {
                Log.e("test", "didCheeckLogoutSuccess!!!!");
                SendUnityMessage("OnCheeckLogout");
            }


            // Sent as JSON with code and error, the same shape as OnInitFail.
            @Override
            public void didUpgradeFail(int code, String errorMsg) {
                Log.e("test", "didUpgradeFail:" + code + " , " + errorMsg);

                Map map = new HashMap();
                map.put("code", code);
                map.put("error", errorMsg);

                SendUnityMessage("OnUpgradeFail", map);
            }

            @Override
            public void didUpgradeSuccess() {
                Log.e("test", "didUpgradeSuccess!!!!");
                SendUnityMessage("OnUpgradeSuccess");
            }
        });

    }

    /**
     * Starts a new unnamed thread for every task, with no pool or limit. Results from it reach the
     * game only through SendUnityMessage.
     */
    public static void runInSubThread(Runnable task) {
        new Thread(task).start();
    }

    /**
     * Changes SDK debug logging after Initialize. Before that the call does nothing, and
     * Initialize then sets debug mode to true itself.
     */
    public static void setDebugMode(boolean debugMode) {
        if (mEmaSdk != null) {
            mEmaSdk.setDebugMode(debugMode);
        }
    }

    /**
     * The getters below share one pattern: read from the SDK when mEmaSdk is set, otherwise return
     * a fixed fallback, here 0.
     */
    public int getOpId() {
        if (mEmaSdk != null) {
            return mEmaSdk.getOpId();
        }

        return 0;
    }

    /**
     * Returns a constant string; nothing here reads it from the SDK.
     */
    public String getClientId() {
        return "YOUR_CLIENT_ID";
    }

    /**
     * Null until the thread started after registration has stored the IP.
     */
    public String getClientIp() {
        return mClientIp;
    }

    /**
     * Both version getters fall back to "0", while resource version, CDN and the other string
     * getters fall back to "".
     */
    public String getVersion() {
        String version = "0";

        if (mEmaSdk != null) {
            version = mEmaSdk.getVersion();
        }

        return version;
    }

    public String getVersionNum() {
        String versionNum = "0";

        if (mEmaSdk != null) {
            versionNum = mEmaSdk.getVersionNum();
        }

        return versionNum;
    }

    public String getResourceVersion() {
        String resVersion = "";

        if (mEmaSdk != null) {
            resVersion = mEmaSdk.getResourceVersion();
        }

        return resVersion;
    }

    public String getCdn() {
        String cdn = "";

        if (mEmaSdk != null) {
            cdn = mEmaSdk.getCdn();
        }

        return cdn;
    }

    public String getSystemName() {
        String value = "";

        if (mEmaSdk != null) {
            value = mEmaSdk.getSystemName();
        }

        return value;
    }

    /**
     * Returns the value cached by the registration thread instead of asking the SDK again, so it
     * is "" until that thread has run.
     */
    public String getDeviceId_2() {
        if (mDeviceId == null) {
            return "";
        }

        return mDeviceId;
    }

    public String getDeviceName()
    {
        String value = "";

        if (mEmaSdk != null) {
            value = mEmaSdk.getDeviceName();
        }

        return value;
    }

    public String getStatus() {
        String value = "";

        if (mEmaSdk != null) {
            value = mEmaSdk.getStatus();
        }

        return value;
    }

    /**
     * Logs the URL on every call, including the empty fallback.
     */
    public String getNoticeUrl() {
        String value = "";

        if (mEmaSdk != null) {
            value = mEmaSdk.getNoticeUrl();
        }

        Log.e("test", "noticeUrl: " + value);
        return value;
    }

    /**
     * Returns 100 before Initialize, so a full battery cannot be told apart from a missing SDK.
     */
    public int getBatteryPct() {
        int battery = 100;

        if (mEmaSdk != null) {
            battery = mEmaSdk.getBatteryPct();
        }

        return battery;
    }

    /**
     * Returns at once; a new thread later sends OnRequestTime with the time and custom_data echoed
     * back. Before Initialize the message is still sent, with time set to "".
     */
    public void RequestTime(final String custom_data) {
        runInSubThread(new Runnable() {
            @Override
            public void run() {
                String time = "";
                if (mEmaSdk != null) {
                    time = mEmaSdk.getTime();
                }

                Map<String, Object> map = new HashMap<String, Object>();
                map.put("time", time);
                map.put("custom_data", custom_data);

                SendUnityMessage("OnRequestTime", map);
            }
        });

    }

    /**
     * Only starts the SDK action and returns nothing. The login and logout handlers live in the
     * InitCallBack given to registerSDK.
     */
    public void Login() {
        Log.e("test", "Login");
        if (mEmaSdk != null) {
            mEmaSdk.login();
        }
    }

    public void Logout() {
        Log.e("test", "Logout");
        if (mEmaSdk != null) {
            mEmaSdk.logout();
        }
    }

    public void SwitchAccout() {
        Log.e("test", "SwitchAccout");
        if (mEmaSdk != null) {
            mEmaSdk.switchAccout();
        }
    }


    /**
     * Needs both a logged-in user in m_curUser and an initialised SDK; otherwise nothing happens
     * and no message is sent. The user's type is only logged, and an empty string fills the SDK's
     * fourth argument.
     */
    public void UpgradeAccout(String account, String password, String pwAccount)
    {
        if (m_curUser != null) {
            Log.e("test", "UpgradeAccout " + m_curUser.getType());
            if (mEmaSdk != null) {
                mEmaSdk.accountUpgrade(account, password, pwAccount, "");
            }
        }
    }

    /**
     * 支付
     * @param server_id 角色所在的服号
     * @param role_id 角色id
     * @param product_id 商品id
     * @param quantity 商品数量
     * @param is_sub 是否是订阅类型商品
     * @param custom_data 回调数据
     */
    public void Pay(String server_id, String role_id, String product_id, String quantity, int is_sub, final String custom_data) {
        // The map is built before the SDK check. With no SDK the method returns without starting a
        // payment or sending any message.
        Log.e("test", "Pay server_id " + server_id + " role_id " + role_id + " product_id " + product_id + " quantity " + quantity
                + " is_sub " + is_sub + " custom_data " + custom_data);
        Map<String, String> map = new HashMap<String, String>();
        map.put("server_id", server_id);
        map.put("role_id", role_id);
        map.put("quantity", quantity);
        map.put("product_id", product_id);
        map.put("custom_data", custom_data);
        // is_sub is inverted into is_consume: 1 gives "false", and any other value, for example 0
        // or 2, gives "true".
        if(is_sub == 1){
            map.put("is_consume","false");
        }else{
            map.put("is_consume", "true");
        }


        if (mEmaSdk == null) {
            return;
        }
        // The callback captures custom_data and echoes it in both OnPaySuccess and OnPayFail, so
        // the game can match each result to its purchase.
        mEmaSdk.pay(map, new PayCallBack() {
            @Override
            public void didSuccess() {
                Log.e("test", "didSuccess!!!!");

                // A JSONException from put is ignored, in which case the success message carries
                // an empty object "{}".
                JSONObject data = new JSONObject();
                try {
                    data.put("custom_data", custom_data);
                } catch (JSONException e) {
                };

                SendUnityMessage("OnPaySuccess", data.toString());
            }

            @Override
            public void didFail(int code, String errorMsg) {
                Log.e("test", "onPayFail!!!!" + errorMsg);

                Map<String, Object> map = new HashMap<String, Object>();
                map.put("code", code);
                map.put("error", errorMsg);
                map.put("custom_data", custom_data);
                SendUnityMessage("OnPayFail", map);
            }
        });
    }

    /**
     * Results come only as messages: OnGetProductListSuccess or OnGetProductListFail.
     */
    public void GetProductList() {
        if (mEmaSdk == null) return;

        mEmaSdk.getProductList(new ProductListCallBack() {
            @Override
            public void didSuccess(List<String> productList) {
                Log.e("demo", "productList:" + productList.toString());
                JSONObject data = new JSONObject();
                try {
                    // Stores the list's toString text, for example [p1, p2], as one string value,
                    // so the JSON holds a string here, not an array.
                    data.put("list", productList.toString());
                } catch (JSONException e) {
                };

                SendUnityMessage("OnGetProductListSuccess", data.toString());
            }

            @Override
            public void didError(int code, String errorMsg) {
                Log.e("demo", "didError:" + errorMsg);
                // Code 147 gets one extra log line; the failure message is built the same way for
                // every code.
                if (code == 147) {
                    Log.e("demo", "充值已关闭！");
                }

                Map<String, Object> map = new HashMap<String, Object>();
                map.put("code", code);
                map.put("error", errorMsg);
                SendUnityMessage("OnGetProductListFail", map);
            }
        });
    }

    public void UserRating() {
        if (mEmaSdk == null) return;
        Log.e("test", "UserRating");
        mEmaSdk.userRating();
    }

    public void OpenSupport(String role_id, String role_name, String server_id, String server_name) {
        if (mEmaSdk == null) return;
        Log.e("test", "OpenSupport role_id" + role_id + " role_name " + role_name + " server_id " + server_id + " server_name " + server_name);
        mEmaSdk.openSupport(role_id, role_name, server_id, server_name);
    }

    public void RestartApp() {
        if (mEmaSdk == null) return;
        mEmaSdk.restartApp();
    }

    /**
     * Checks mEmaSdk like the others, but makes the call through getInstance() and passes this
     * activity.
     */
    public void ExitGame() {
        if (mEmaSdk == null) return;
        EMAOverseasSDK.getInstance().exitGame(this);
    }

    public void LogReport(String event, String param) {
        if (mEmaSdk == null) return;
        mEmaSdk.logReport(event, param);
    }

    /**
     * checkGiftCode returns its result directly, so the call runs on a new thread and the code is
     * sent as OnGiftCodeResult. With no SDK the message still goes out, with code 0. Note the
     * argument order: the SDK takes the gift code first.
     */
    public void CheckGiftCode(final String server_id, final String role_id, final String giftCode) {

        runInSubThread(new Runnable() {
            @Override
            public void run() {
                int code = 0;
                if (mEmaSdk != null) {
                    code = mEmaSdk.checkGiftCode(giftCode, server_id, role_id);
                }

                Log.e("test", "CheckGiftCode:" + code);

                Map<String, Object> map = new HashMap<String, Object>();
                map.put("code", code);

                SendUnityMessage("OnGiftCodeResult", map);
            }
        });
    }


    /**
     * 第三方分享
     *
     * @param thirdParty 分享的平台
     * @param image      分享缓存图片的路径
     * @param text       分享的文本内容
     * @param hashtag    文本标签
     */
    public void ShareForThirdParty(int thirdParty, String image, String text, String hashtag) {
        // The three outcomes map to OnShareSuccess, OnShareCancel and OnShareFail; only the
        // failure carries data, an error text in JSON.
        EMAShareCallBack cb = new EMAShareCallBack() {

            @Override
            public void didSuccess() {
                Log.e("Share", "didSuccess");
                SendUnityMessage("OnShareSuccess");
            }

            @Override
            public void didCanel() {
                Log.e("Share", "didCancel");
                SendUnityMessage("OnShareCancel");
            }

            @Override
            public void didError(String msg) {
                Log.e("Share", "didError:" + msg);
                Map<String, Object> map = new HashMap<String, Object>();
                map.put("error", msg);

                SendUnityMessage("OnShareFail", map);

            }
        };

        Log.e("test", "ShareForThirdParty thirdParty " + thirdParty + " imagePath " + image + " text " + text + " tags " + hashtag);
        // Uses getInstance() instead of mEmaSdk and has no null check, so it does not rely on
        // Initialize having set the field.
        EMAOverseasSDK.getInstance().shareForThirdParty(thirdParty,image, text,hashtag,cb);
    }

    /**
     * Arguments are logged, then forwarded unchanged; nothing is checked or converted here.
     */
    public void SavePushData(int pushtype, String title, String msg, long time, int UTC, int dataType, String callbackFun) {
        Log.e("test", "SavePushData pushtype " + pushtype + " title " + title + " msg " + msg + " time " + time
                + " UTC " + UTC + " dataType " + dataType + " className " + callbackFun);

        if (mEmaSdk == null) return;
        mEmaSdk.savePushData(pushtype, title, msg, time, UTC, dataType, callbackFun);
    }

    /**
     * Passes this activity to the SDK; no result is reported back.
     */
    public void DeletPushData() {
        if (mEmaSdk == null) return;
        mEmaSdk.deletPushData(this);
    }

    public void ConnectServer(String method, String connectorName, String parm) {
        if (mEmaSdk == null) return;
        mEmaSdk.connectServer(method, connectorName, parm);
    }

    /**
     * Like ConnectServer, but also passes protocol, request and response strings; the last SDK
     * argument is always null.
     */
    public void ConnectServerFull(String method, String connectorName, String parm,String protocolPath,
                                  String request,String response) {
        if (mEmaSdk == null) return;
        mEmaSdk.connectServer(method, connectorName, parm,protocolPath,request,response,null);
    }

    /**
     * Server-list query with defaults for blank paging and columns. Example: FetchServers("12",
     * "", "", "2", "", "a") sends utc 99, the seven-column list, page 2 and limit 10, and "a"
     * comes back in the success or failure message.
     */
    public void FetchServers(String serverId, String utc, String columns, String pageNum, String limit, final String custom_data) {

        // Only "" triggers a default. A null argument is passed through unchanged, because
        // "".equals(null) is false. serverId never gets a default.
        if ("".equals(utc)) {
            utc = "99";
        }
        if ("".equals(columns)) {
            columns = "utc|server_id|server_name|notice_opentime|socket_domain|socket_port|is_active";
        }
        if ("".equals(pageNum)) {
            pageNum = "1";
        }
        if ("".equals(limit)) {
            limit = "10";
        }

        // The defaults are applied before this check, so with no SDK they go unused and the method
        // returns without sending any message.
        if (mEmaSdk == null) return;
        mEmaSdk.fetchServers(serverId, utc, columns, pageNum, limit, new FetchServersCallBack() {

            @Override
            public void didSuccess(JSONObject serversInfo) {
                Log.e("FetchServers didSuccess", serversInfo.toString());
                try {
                    // custom_data is added to the SDK's object before serialising. If put fails,
                    // the exception is ignored and the object is sent without it.
                    serversInfo.put("custom_data", custom_data);
                } catch (JSONException e) {
                }
                SendUnityMessage("OnFetchServersSuccess", serversInfo.toString());
            }

            @Override
            public void didError(int code, String errorMsg) {
                Log.e("FetchServers didError", code + " , " + errorMsg);

                Map<String, Object> map = new HashMap<String, Object>();
                map.put("code", code);
                map.put("error", errorMsg);
                map.put("custom_data", custom_data);

                SendUnityMessage("OnFetchServersFail", map);
            }
        });
    }

    /**
     * Applies the same blank-argument defaults as FetchServers, passes an extra empty string to
     * fetchServersNew, and reports under the FetchServersNew message names.
     */
    public void FetchServersNew(String serverId, String utc, String columns, String pageNum, String limit, final String custom_data) {

        if ("".equals(utc)) {
            utc = "99";
        }
        if ("".equals(columns)) {
            columns = "utc|server_id|server_name|notice_opentime|socket_domain|socket_port|is_active";
        }
        if ("".equals(pageNum)) {
            pageNum = "1";
        }
        if ("".equals(limit)) {
            limit = "10";
        }

        if (mEmaSdk == null) return;
        mEmaSdk.fetchServersNew(serverId, utc, columns, pageNum, limit, "", new EMAnewServersCallBack() {

            @Override
            public void didSuccess(JSONObject serversInfo) {
                Log.i("FetchServersNew", serversInfo.toString());
                try {
                    serversInfo.put("custom_data", custom_data);
                } catch (JSONException e) {
                }
                SendUnityMessage("OnFetchServersNewSuccess", serversInfo.toString());
            }

            @Override
            public void didError(int code, String errorMsg) {
                Log.e("FetchServersNew", code + " , " + errorMsg);

                Map<String, Object> map = new HashMap<String, Object>();
                map.put("code", code);
                map.put("error", errorMsg);
                map.put("custom_data", custom_data);

                SendUnityMessage("OnFetchServersNewFail", map);
            }
        });
    }

    /**
     * No defaults here: columns goes to the SDK as given. The returned array is wrapped in a new
     * object next to custom_data, because a JSONArray has no keys to add it to.
     */
    public void FetchNewServers(String columns, final String custom_data) {

        if (mEmaSdk == null) return;
        mEmaSdk.fetchNewServers(columns, new FetchNewServersCallBack() {

            @Override
            public void didSuccess(JSONArray newServers) {
                Log.e("fetchNewServers Success", newServers.toString());

                JSONObject data = new JSONObject();
                try {
                    data.put("servers", newServers);
                    data.put("custom_data", custom_data);
                } catch (JSONException e) {
                }

                SendUnityMessage("OnFetchNewServersSuccess", data.toString());
            }

            @Override
            public void didError(int code, String errorMsg) {
                Log.e("fetchNewServers Fail", code + " , " + errorMsg);

                Map<String, Object> map = new HashMap<String, Object>();
                map.put("code", code);
                map.put("error", errorMsg);
                map.put("custom_data", custom_data);

                SendUnityMessage("OnFetchNewServersFail", map);
            }
        });
    }

    /**
     * On success the message has the same shape as FetchNewServers. On failure it carries only
     * code and error, with no custom_data.
     */
    public void FetchMyServers(String columns, final String custom_data) {

        if (mEmaSdk == null) return;
        mEmaSdk.fetchMyServers(columns, new FetchMyServersCallBack() {

            @Override
            public void didSuccess(JSONArray myServers) {
                Log.e("fetchMyServers Success", myServers.toString());

                JSONObject data = new JSONObject();
                try {
                    data.put("servers", myServers);
                    data.put("custom_data", custom_data);
                } catch (JSONException e) {
                };

                SendUnityMessage("OnFetchMyServersSuccess", data.toString());
            }

            @Override
            public void didError(int code, String errorMsg) {
                Log.e("fetchMyServers Fail", code + " , " + errorMsg);

                Map<String, Object> map = new HashMap<String, Object>();
                map.put("code", code);
                map.put("error", errorMsg);

                SendUnityMessage("OnFetchMyServersFail", map);
            }
        });
    }

    /**
     * On failure the message has the error text and custom_data but no code; the code is only
     * logged.
     */
    public void GetTranslation(String content, String lang, final String custom_data) {
        Log.e("GetTranslation", content + " , " + lang + " , " + custom_data);
        if (mEmaSdk == null) return;
        mEmaSdk.getTranslation(content, lang, new TranslationCallBack() {

            @Override
            public void didSuccess(JSONObject result) {

                Log.e("EMASDK", "didSuccess:" + result.toString());

                // custom_data is added to the SDK's own object, not to a copy.
                try {
                    result.put("custom_data", custom_data);
                } catch (JSONException e) {
                }


                SendUnityMessage("OnTranslateSuccess", result.toString());
            }

            @Override
            public void didError(int code, String errorMsg) {
                Log.e("EMASDK", "code:" + code + " , error:" + errorMsg);

                Map<String, Object> map = new HashMap<String, Object>();
                map.put("error", errorMsg);
                map.put("custom_data", custom_data);

                SendUnityMessage("OnTranslateFail", map);
            }

        });
    }

    /**
     * A null or empty lang falls back to LanguageType.NEO_ENGLISH. Any other value goes to the SDK
     * unchecked, together with the stored activity.
     */
    public void SetLang(String lang) {
        if (mEmaSdk == null) {
            Log.e("EmaEntry", "SetLang mEmaSdk is null");
            return;
        }
        if (lang == null || lang.equals("")) {
            lang = LanguageType.NEO_ENGLISH;
        }
        mEmaSdk.setLanguage(mActivity, lang);
    }

    /**
     * Returns "en" before Initialize; otherwise returns whatever the SDK reports for mActivity.
     */
    public String GetLang() {
        if (mEmaSdk == null) {
            Log.e("EmaEntry", "GetLang mEmaSdk is null");
            return "en";
        }
        return mEmaSdk.getLanguage(mActivity);
    }

    /**
     * Turns the SDK's boolean into 1 or 0, so a missing SDK and no update both give 0.
     */
    public int CheckUpdate() {
        if (mEmaSdk == null) {
            Log.e("EmaEntry", "CheckUpdate mEmaSdk is null");
            return 0;
        }
        boolean isUpdate = mEmaSdk.checkUpdate();
        if (isUpdate) {
            return 1;
        }
        return 0;
    }

    public void CopyString(String msg) {
        if (mEmaSdk == null) {
            Log.e("EmaEntry", "CopyString mEmaSdk is null");
            return;
        }
        mEmaSdk.copyString(msg);
    }

    /**
     * Returns and logs the SDK's own result, or false when there is no SDK. OpenDiscordUrl below
     * works the same way.
     */
    public boolean OpenFBUrl(String url) {
        if (mEmaSdk == null) {
            Log.e("EmaEntry", "OpenFBUrl mEmaSdk is null");
            return false;
        }
        boolean result = mEmaSdk.openFBUrl(url);

        Log.i("EmaEntry", "是否已经打开facebook页面：" + result);
        return result;
    }

    public boolean OpenDiscordUrl(String url)
    {
        if (mEmaSdk == null) {
            Log.e("EmaEntry", "OpenDiscordUrl mEmaSdk is null");
            return false;
        }
        boolean result = mEmaSdk.openDiscordUrl(url);

        Log.i("EmaEntry", "是否已经打开discord页面：" + result);
        return result;
    }


    /**
     * Passes the role and server details to the SDK; before Initialize it only logs.
     */
    public void SavePlayerInfo(String roleId, String roleName, String serverId, String serverName)
    {
        if (mEmaSdk == null) {
            Log.e("EmaEntry", "SavePlayerInfo mEmaSdk is null");
            return;
        }

        mEmaSdk.savePlayerInfo(roleId, roleName, serverId, serverName);
    }

    /**
     * From here on, the methods that use the SDK read mEmaSdk without a null check, so Initialize
     * must have run first. session is echoed in every reply, because all three mail methods answer
     * on the same OnMailBindCb name.
     */
    public void MailBindQuery(final String defaultAccount, final int session) {
        mEmaSdk.bindInfo(defaultAccount, new BaseCallBack() {
            @Override
            public void didSuccess() {
                Map<String, Object> map = new HashMap<String, Object>();
                map.put("session", session);
                map.put("errcode", 0);
                // The bind flags are read from SDK getters only on success; the failure reply has
                // neither key.
                map.put("is_bind", mEmaSdk.isBindEmail());
                map.put("is_exchange", mEmaSdk.isBindExchange());

                SendUnityMessage("OnMailBindCb", map);
            }

            @Override
            public void didFail(int code, String msg) {
                Map<String, Object> map = new HashMap<String, Object>();
                map.put("session", session);
                map.put("errcode", code);
                map.put("err_msg", msg);

                SendUnityMessage("OnMailBindCb", map);
            }
        });
    }

    /**
     * Same OnMailBindCb reply and session/errcode shape as MailBindQuery, without the bind flags;
     * errcode 0 means success.
     */
    public void MailBindOpen(final int session) {
        mEmaSdk.bindEmail(new BaseCallBack() {
            @Override
            public void didSuccess() {
                Map<String, Object> map = new HashMap<String, Object>();
                map.put("session", session);
                map.put("errcode", 0);

                SendUnityMessage("OnMailBindCb", map);
            }

            @Override
            public void didFail(int code, String msg) {
                Map<String, Object> map = new HashMap<String, Object>();
                map.put("session", session);
                map.put("errcode", code);
                map.put("err_msg", msg);

                SendUnityMessage("OnMailBindCb", map);
            }
        });
    }

    /**
     * Inside the callback, didFail's int code hides this method's code argument, so errcode in the
     * failure reply is the SDK's code.
     */
    public void MailBindClaim(String account, String type, String code, final int session) {
        mEmaSdk.claimReward(account, type, code, new BaseCallBack() {
            @Override
            public void didSuccess() {
                Map<String, Object> map = new HashMap<String, Object>();
                map.put("session", session);
                map.put("errcode", 0);

                SendUnityMessage("OnMailBindCb", map);
            }

            @Override
            public void didFail(int code, String msg) {
                Map<String, Object> map = new HashMap<String, Object>();
                map.put("session", session);
                map.put("errcode", code);
                map.put("err_msg", msg);

                SendUnityMessage("OnMailBindCb", map);
            }
        });
    }

    /**
     * Replies on QueryGoodsListCb: success carries the goods list, preProductId and errcode 0;
     * failure carries errcode and err_msg.
     */
    public void QueryGoodsList(final int session) {
        Log.d("EmaEntry", "QueryGoodsList:" + session);
        mEmaSdk.getGoodsList(new GoodsListCallBack() {
            @Override
            public void didSuccess(List<String> goodsList, String preProductId) {
                Map<String, Object> map = new HashMap<String, Object>();
                map.put("session", session);
                // The list itself goes into the map and is converted by Map2JsonStr along with the
                // other values.
                map.put("goodsList", goodsList);
                map.put("preProductId", preProductId);
                map.put("errcode", 0);

                SendUnityMessage("QueryGoodsListCb", map);
                Log.d("EmaEntry", "QueryGoodsList didSuccess:" + (goodsList != null ? goodsList.toString() : "null"));
            }

            @Override
            public void didError(int code, String error) {
                Map<String, Object> map = new HashMap<String, Object>();
                map.put("session", session);
                map.put("errcode", code);
                map.put("err_msg", error);

                SendUnityMessage("QueryGoodsListCb", map);
                Log.d("EmaEntry", "QueryGoodsList didError:" + code + " " + error);
            }
        });
    }

    /**
     * Builds the same keys Pay sends, except is_consume, and hands them to GoodsNotify. The
     * outcome comes back on FetchGoodsRewardCb with session and errcode.
     */
    public void FetchGoodsReward(String serverId, String roleId, String productId, String orderId, String custom_data, final int session) {
        Log.d("EmaEntry", "FetchGoodsReward:" + serverId + " " + roleId + " " + productId + " " + orderId + " " + custom_data + " " + session);
        Map<String, String> map = new HashMap<String, String>();
        map.put("server_id", serverId);
        map.put("quantity", orderId);
        map.put("product_id", productId);
        map.put("role_id", roleId);
        map.put("custom_data", custom_data);

        mEmaSdk.GoodsNotify(map, new PayCallBack() {
            @Override
            public void didSuccess() {
                Map<String, Object> map = new HashMap<String, Object>();
                map.put("session", session);
                map.put("errcode", 0);

                SendUnityMessage("FetchGoodsRewardCb", map);
                Log.d("EmaEntry", "FetchGoodsReward didSuccess");
            }

            @Override
            public void didFail(int code, String errorMsg) {
                Map<String, Object> map = new HashMap<String, Object>();
                map.put("session", session);
                map.put("errcode", code);
                map.put("err_msg", errorMsg);

                SendUnityMessage("FetchGoodsRewardCb", map);
                Log.d("EmaEntry", "FetchGoodsReward didFail:" + code + " " + errorMsg);
            }
        });
    }

    /**
     * Replies on RecallCb. On success, a null flag or null details become "". On failure, errcode
     * is the SDK's string code, so it arrives as a JSON string, not the number the other replies
     * use.
     */
    public void Recall(String serverId, String roleId, final int session) {
        Log.d("EmaEntry", "Recall:" + serverId + " " + roleId);
        mEmaSdk.reCall(serverId, roleId, new ReCallCallBack() {
            @Override
            public void didSuccess(String product_id_flag, String product_details) {
                Map<String, Object> map = new HashMap<String, Object>();
                map.put("flag", (product_id_flag != null ? product_id_flag : ""));
                map.put("goods", (product_details != null ? product_details : ""));
                map.put("session", session);
                map.put("errcode", 0);

                SendUnityMessage("RecallCb", map);
                Log.d("EmaEntry", "Recall didSuccess:" + product_id_flag + " " + product_details);
            }

            @Override
            public void didFail(String errorCode, String error) {
                Map<String, Object> map = new HashMap<String, Object>();
                map.put("session", session);
                map.put("errcode", errorCode);
                map.put("err_msg", error);

                SendUnityMessage("RecallCb", map);
                Log.d("EmaEntry", "Recall didFail:" + errorCode + " " + error);
            }
        });
    }

    /**
     * Both outcomes use the key msg: the answer on success and the error text on failure, told
     * apart by whether errcode is 0.
     */
    public void QueryVIPLevel(String serverId, String roleId, final int session) {
        Log.d("EmaEntry", "QueryVIPLevel serverId:" + serverId + " roleId:" + roleId);
        mEmaSdk.getVIPLevel(serverId, roleId, new VIPLevelCallBack() {

            @Override
            public void didSuccess(String answer) {
                Map<String, Object> map = new HashMap<String, Object>();
                map.put("session", session);
                map.put("errcode", 0);
                map.put("msg", answer);

                SendUnityMessage("QueryVIPLevelCb", map);
                Log.d("EmaEntry", "getVIPLevel didSuccess:" + answer);
            }

            @Override
            public void didFail(int code, String errorMsg) {
                Map<String, Object> map = new HashMap<String, Object>();
                map.put("session", session);
                map.put("errcode", code);
                map.put("msg", errorMsg);

                SendUnityMessage("QueryVIPLevelCb", map);
                Log.d("EmaEntry", "getVIPLevel didFail:" + code + " " + errorMsg);
            }
        });
    }

    /**
     * Asks the SDK directly, logs the answer and returns it.
     */
    public boolean IsQuestionnaire() {
        boolean isQuestionnaire = mEmaSdk.isQuestionnaire();
        Log.d("EmaEntry", "call isQuestionnaire:" + isQuestionnaire);
        return isQuestionnaire;
    }

    /**
     * serverName is only logged; the SDK receives the role id, role name and server id.
     */
    public void OpenQuestionnaire(String roleId, String roleName, String serverId, String serverName) {
        Log.d("EmaEntry", "OpenQuestionnaire roleId:" + roleId + " roleName:" + roleName + " serverId:" + serverId + " serverName:" + serverName);
        mEmaSdk.callQuestionnaire(roleId, roleName, serverId);
    }

    public void FacebookShare(String productId, String quantity) {

    }

    /**
     * Same constant as the game_id entry in the dc_install event.
     */
    public int getGameId(){
        return 170;
    }
}
