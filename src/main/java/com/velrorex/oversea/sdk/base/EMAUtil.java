/*
 * Gathers the static helpers the SDK shares: a server-synced clock, a cached client IP and device
 * ID, request signing, device and locale probes, store and link launchers, password rules, click
 * debouncing, and small UI and number-formatting aids. The network helpers post through
 * HttpRequestor to URLs from CheckUrl and block until the reply arrives, so callers of
 * getTimestamp, getClientIp and getLogMsg must plan for that wait; getTranslation and refreshCode
 * move to a worker through ThreadUtil themselves. Signed requests fill their parameter map first
 * and then add "sign" from getSign over that map. Static fields hold state shared by every caller:
 * the clock offset, the cached IP and ID, and the debounce times.
 */
package com.velrorex.oversea.sdk.base;

import android.Manifest;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.GradientDrawable;
import android.icu.util.TimeZone;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Build;
import android.os.LocaleList;
import android.os.Process;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Base64;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.velrorex.oversea.sdk.base.http.HttpRequestor;
import com.velrorex.oversea.sdk.base.sharePreferences.PreferencesUtils;
import com.velrorex.oversea.sdk.callback.HttpCallback;
import com.velrorex.oversea.sdk.callback.TranslationCallBack;
import com.velrorex.oversea.sdk.config.SdkConfig;
import com.velrorex.oversea.sdk.module.EMAManager;
import com.velrorex.oversea.sdk.module.init.InitManager;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.SocketTimeoutException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.NumberFormat;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TreeMap;
import java.util.UUID;
import java.util.regex.Pattern;

import org.json.JSONObject;

/**
 * SDK Common utility class,Realize common API.
 */

public class EMAUtil {

    private static final Timer timer = new Timer();
    /**
     * Server epoch seconds minus the elapsedRealtime seconds at the moment of the last sync, so
     * adding the current elapsed seconds gives the server time now.
     */
    private static Long startTime = 0L;
    /**
     * Last server time received; 0 means no sync has ever succeeded, which getTimestamp reads as
     * "must fetch".
     */
    private static Long timestamp = startTime;


    /**
     * Uses the cached offset when one exists and contacts the server only on the first call.
     */
    public static String getTimestamp() {
        return  getTimestamp(false);
    }

    /**
     * Returns epoch seconds as a string. Example: the server answers 5000 while elapsedRealtime is
     * 120 s, so startTime becomes 4880 and 5000 is returned; a later call at 180 s elapsed returns
     * 4880 + 180 = 5060 without a request. Since elapsedRealtime is monotonic, changes to the
     * device clock do not shift the result.
     */
    public static String getTimestamp(boolean isRefresh) {
        try {
            long elapsedSeconds = SystemClock.elapsedRealtime() / 1000;
            if (isRefresh || timestamp == 0) {
                EMALog.i("getTimestamp old timestamp:" + startTime);
                HashMap<String, Object> param = new HashMap<>();
                param.put("timestamp", "1");
                HttpRequestor httpRequestor = new HttpRequestor();
                String timeStampUrl = CheckUrl.timeStampUrl();
                String result = httpRequestor.doPost(timeStampUrl, param);
                EMALog.d("timeStampUrl result:" + result);
                // The reply body must be a bare integer; anything else throws
                // NumberFormatException, which the catch below logs, leaving the earlier values in
                // place.
                startTime = Long.valueOf(result);
                timestamp = startTime;
                // Turns the absolute server time into an offset against device uptime; this must
                // follow the assignment to timestamp, which keeps the absolute value.
                startTime -= elapsedSeconds;
                EMALog.i("getTimestamp timestamp:" + timestamp+ " , startTime:" + startTime);
            } else {
                return (startTime + elapsedSeconds)+"";
            }
        } catch (Exception e) {
            EMALog.i("not Exception getTimestamp:" + e.getLocalizedMessage());
        }
        // Reached when a sync was attempted: with no sync ever succeeding, the device's own clock
        // in seconds is the fallback.
        if (timestamp==0) {
            return "" + System.currentTimeMillis() / 1000;
        }
        // After a sync attempt this returns the stored server value as received, not advanced by
        // elapsed time.
        return "" + timestamp;
    }

    /**
     * Cached once fetched; null or empty makes the next getClientIp call ask the server again.
     */
    private static String mIp = null;

    public static String getClientIp() {
        if (!TextUtils.isEmpty(mIp)) {
            return mIp;
        }
        try {
            HttpRequestor httpRequestor = new HttpRequestor();
            String clientIpUrl = CheckUrl.getIPUrl();
            HashMap<String, Object> param = new HashMap<>();
            param.put("client_ip", "1");
            String result = httpRequestor.doPost(clientIpUrl, param);
            // The reply is expected to look like {"data":{"client_ip":"..."}}; a missing key
            // throws JSONException, leaving mIp unset so a later call retries.
            JSONObject jb = new JSONObject(result);
            JSONObject data = jb.getJSONObject("data");
            mIp = data.getString("client_ip");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return mIp;
    }

    /**
     * Builds a JSON log header from the channel ID, device model, OS string, device ID, synced
     * time and client IP. Several of these calls can block on the network or the ad-ID lookup, so
     * the call can take as long as those requests.
     */
    public static String getLogMsg(Activity activity) {
        JSONObject jRequest = new JSONObject();
        try {
            jRequest.put("group_id", "");
            jRequest.put("area_id", "");
            jRequest.put("channel_id", ResourceUtil.getOpId(activity));
            jRequest.put("devicename", getDeviceName());
            jRequest.put("systemname", getOS());
            jRequest.put("device_id", getDEVICE_ID(activity));
            jRequest.put("game_ver", "");
            jRequest.put("Server_ip", "");
            jRequest.put("enent_time", getTimestamp());
            jRequest.put("client_ip", getClientIp());
            jRequest.put("country", getClientIp());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return jRequest.toString();
    }

    /**
     * Wraps a code and message as {"code":...,"errormsg":...}; a null message leaves the key out,
     * as JSONObject.put drops null values.
     */
    public static String getErrorMsg(final int errorCode, final String errorMsg) {
        JSONObject jRequest = new JSONObject();
        try {
            jRequest.put("code", errorCode);
            jRequest.put("errormsg", errorMsg);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return jRequest.toString();
    }


    /**
     * Concatenates only the values, with no keys or separators, in ascending key order, appends
     * the configured secret and returns the SHA-256 hex. Example: {timestamp:"5", game_id:"7"}
     * sorts to game_id, timestamp, giving "75" + secret. Callers must compute this before putting
     * "sign" into the same map so the signature never covers itself.
     */
    public static String getSign(Map<String, ?> map) {
        String values = "";
        Map<String, Object> sortedMap = sortMapByKey(map);
        for (Map.Entry<String, Object> entry : sortedMap.entrySet()) {
            values += entry.getValue();
            EMALog.i("key:" + entry.getKey() + " ,value:" + entry.getValue());
        }
        EMALog.i("key:" + values);
        return getSHA256StrJava(values + SdkConfig.getInstance().getSecret());
    }

    /**
     * Copies into a TreeMap so iteration follows String.compareTo order, which is case-sensitive
     * (uppercase letters sort before lowercase). Returns null for a null or empty map, and a null
     * key would throw inside compare.
     */
    public static Map<String, Object> sortMapByKey(Map<String, ?> map) {
        if (map == null || map.isEmpty()) {
            return null;
        }
        Map<String, Object> sortMap = new TreeMap<>(new Comparator<String>() {

            @Override
            public int compare(String o1, String o2) {
                return o1.compareTo(o2);
            }
        });
        sortMap.putAll(map);
        return sortMap;
    }

    /**
     * 需要加密的字符串明文
     **/
    public static String getSHA256StrJava(String str) {
        // Hashes the UTF-8 bytes and returns 64 lowercase hex characters, or "" if the digest or
        // encoding cannot be obtained.
        MessageDigest messageDigest;
        String encodestr = "";
        try {
            messageDigest = MessageDigest.getInstance("SHA-256");
            messageDigest.update(str.getBytes("UTF-8"));
            encodestr = byte2Hex(messageDigest.digest());
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return encodestr;
    }

    /**
     * 将加密后的字节数组转换成字符串
     *
     * @param b 字节数组
     * @return 字符串
     */
    private static String byte2Hex(byte[] b) {
        StringBuffer hs = new StringBuffer();
        String stmp = "";
        for (int n = 0; n < b.length; n++) {
            // Masking with 0xFF stops negative bytes from sign-extending: byte -1 becomes 255,
            // giving "ff" rather than "ffffffff".
            stmp = Integer.toHexString(b[n] & 0xFF);
            // Pads single-digit values so each byte takes exactly two characters, e.g. 10 gives
            // "0a".
            if (stmp.length() == 1) {
                hs.append("0").append(stmp);
            } else {
                hs.append(stmp);
            }
        }
        return hs.toString();
    }

    /**
     * "0" marks that no ID has been resolved in this process yet.
     */
    private static String advertisingId = "0";
    private static String niladid = "00000000-0000-0000-0000-000000000000";

    /**
     * Resolves the ID in this order: the in-memory value, the value saved under the "login_guest"
     * preference, the advertising ID from the Play services client, and finally a random UUID. Any
     * newly obtained value is saved to the preference, so later launches return the same ID even
     * when the advertising ID changes.
     */
    public static String getDEVICE_ID(final Context context) {
        if (!advertisingId.equals("0") && !TextUtils.isEmpty(advertisingId)) {
            return advertisingId;
        }
        try {
            if (!TextUtils.isEmpty(PreferencesUtils.readFromPreferences(context, "login_guest", "login_guest"))) {
                advertisingId = PreferencesUtils.readFromPreferences(context, "login_guest", "login_guest");
                return advertisingId;
            } else {
                EMALog.i("读取获取广告结束！");
            }
        } catch (Exception e) {
            EMALog.e("读取获取广告报错 Exception！");
        }

        try {
            // A null ID from getId makes the equals call below throw, which the Throwable catch
            // handles by reusing the saved value or creating a UUID.
            AdvertisingIdClient.Info adInfo = AdvertisingIdClient.getAdvertisingIdInfo(context);
            advertisingId = adInfo.getId();
            adInfo.isLimitAdTrackingEnabled();
            // An ID equal to niladid or empty is replaced by a random UUID before being saved.
            if (advertisingId.equals(niladid) || TextUtils.isEmpty(advertisingId)) {
                advertisingId = UUID.randomUUID().toString();
            }
            PreferencesUtils.savePreferences(context, "login_guest", "login_guest", advertisingId);
            EMALog.i("advertisingId:" + advertisingId);
        } catch (Throwable t) {
            t.printStackTrace();
            if (!TextUtils.isEmpty(PreferencesUtils.readFromPreferences(context, "login_guest", "login_guest"))) {
                advertisingId = PreferencesUtils.readFromPreferences(context, "login_guest", "login_guest");
            } else {
                advertisingId = UUID.randomUUID().toString();
                PreferencesUtils.savePreferences(context, "login_guest", "login_guest", advertisingId);

            }
            EMALog.i("randomUUID advertisingId:" + advertisingId);
        }
        return advertisingId;
    }


    /**
     * Requests storage write access only when it has not been granted; the answer arrives in the
     * activity's onRequestPermissionsResult with request code 20003.
     */
    public static void requestPermission(final Activity activity) {
        EMALog.i("requestPermission");
        if (activity.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            String[] strings = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
            activity.requestPermissions(strings, 20003);
        }
    }

    /**
     * 对字符串md5加密
     *
     * @param str
     * @return
     */
    public static String getMD5Hash(String str) {
        // Unlike getSHA256StrJava, this uses the platform default charset for the bytes and
        // returns null if MD5 is unavailable; the output is 32 lowercase hex characters.
        char[] hexDigits = {'0', '1', '2', '3', '4', '5',
                '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f'};
        try {
            // 获取 MD5 摘要算法的 MessageDigest 对象
            MessageDigest instance = MessageDigest.getInstance("MD5");
            // 使用指定的字节更新摘要
            instance.update(str.getBytes());
            // 获取密文 (完成摘要计算)
            byte[] digest = instance.digest();
            // 将得到的字节数组变成字符串返回
            char[] chars = new char[digest.length * 2];
            int k = 0;
            for (byte b : digest) {
                // The byte is widened to a sign-extended int, but >>> 4 followed by & 0xf still
                // isolates the high nibble: -1 (0xFF) gives index 15, 'f', for both halves.
                chars[k++] = hexDigits[b >>> 4 & 0xf];
                chars[k++] = hexDigits[b & 0xf];
            }
            return new String(chars);
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return null;
    }


    /**
     * Joins entries as key=value with "&" between them, in the map's own iteration order, and with
     * no URL-encoding. Example: {a:"1", b:null} gives "a=1&b=" in that order. A null map gives "",
     * and any value that is not a String throws ClassCastException.
     */
    public static String buildGetParams(Map<String, ?> mParams) {

        StringBuilder builder = new StringBuilder();

        if (mParams != null) {
            Set<String> keys = mParams.keySet();
            Iterator<String> iterator = keys.iterator();

            while (iterator.hasNext()) {
                String key = iterator.next();

                String value = mParams.get(key)
                        == null ? "" : (String) mParams.get(key);

                builder.append(key).append("=").append(value);

                if (iterator.hasNext()) {
                    builder.append("&");
                }
            }
        }
        return builder.toString();
    }

    public static String getOS() {
        return "Android " + android.os.Build.VERSION.RELEASE;
    }
    public static String getAndroidOS() {
        return  android.os.Build.VERSION.RELEASE;
    }

    public static String getDeviceName() {
        return android.os.Build.MODEL;
    }

    public static String getDeviceBrand() {
        return android.os.Build.BRAND;
    }


    /**
     * 隐藏输入法
     *
     * @param activity
     */
    public static void hideKeyboard(final Activity activity) {
        // Uses the decor view's window token, so the keyboard closes no matter which view has
        // focus.
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
        if (imm != null)
            imm.hideSoftInputFromWindow(activity.getWindow().getDecorView().getWindowToken(), 0);
    }

    public static void userRating(final Activity act) {
        final String appPackageName = act.getPackageName();
        String url = "market://details?id=" + appPackageName;
        Intent i = new Intent("android.intent.action.VIEW");
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        i.setData(Uri.parse(url));
        if (i.resolveActivity(act.getPackageManager()) != null) {
            try {
                // Pinning the package is done only after resolveActivity succeeded for the
                // unpinned intent, so the check covers any market app, not only this one.
                i.setPackage("com.android.vending");
                act.startActivity(i);
            } catch (Exception e) {
                act.startActivity(i);
                e.printStackTrace();
            }
        } else {
            i.setData(Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName));
            if (i.resolveActivity(act.getPackageManager()) != null) {
                act.startActivity(i);
            } else
                ThreadUtil.runInUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(act, "You did not install the application market", Toast.LENGTH_SHORT).show();
                    }
                });
        }
    }


    /**
     * Reads the sticky battery broadcast by registering a null receiver, which returns the last
     * intent without installing a listener. Multiplying before the integer division keeps
     * precision: level 37 of scale 50 gives 3700 / 50 = 74, whereas 37 / 50 * 100 would give 0.
     */
    public static int getBatteryPct(Activity act) {
        Intent intent = act.getApplicationContext().registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));

        int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);

        return level * 100 / scale;
    }

    /**
     * Starts KillAppService with the package name and a delay given as the string "1000", then
     * kills this process. The service must be started before killProcess, since nothing after that
     * line runs.
     */
    public static void restartApp(Activity act) {
        Intent intent = new Intent(act, KillAppService.class);
        intent.putExtra("PackageName", act.getPackageName());
        intent.putExtra("Delayed", "1000");
        act.startService(intent);
        Process.killProcess(Process.myPid());
    }


    /* *
     * 获取版本号
     * @param context 上下文
     */
    public static String getVersionCode(Context context) {
        // Returns the integer versionCode as a string, or "" if the package lookup fails.
        PackageManager pm = context.getPackageManager();
        PackageInfo pi = null;
        String version = "";
        try {
            pi = pm.getPackageInfo(context.getPackageName(), 0);
            int versionCode = pi.versionCode;
            version = versionCode + "";
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return version;
    }


    /**
     * 获取bitmap的大小
     */
    public static int getBitmapSize(Bitmap bitmap) {
        //获取bitmap分配的内存空间大小
        return bitmap.getAllocationByteCount();
    }


    /**
     * Runs on a worker thread, and every callback is invoked on that worker, not the UI thread.
     * The text is sent URL-safe Base64-encoded from its default-charset bytes. Timeouts report
     * 100001, and other failures or an empty timestamp report 100003; a reply with a nonzero
     * "code" passes that code and the server's "msg" through.
     */
    public static void getTranslation(Activity activity, String text, String to, TranslationCallBack translationCallBack) {
        ThreadUtil.runInSubThread(new Runnable() {
            @Override
            public void run() {
                String timestamp = getTimestamp();
                if (TextUtils.isEmpty(timestamp)) {
                    translationCallBack.didError(100003, "getTimestamp is null!");
                    return;
                }
                try {
                    HashMap<String, Object> param = new HashMap<>();
                    param.put("game_id", "" + ResourceUtil.getGameId(activity));
                    param.put("op_id", "" + ResourceUtil.getOpId(activity));
                    param.put("timestamp", timestamp);
                    param.put("client_id", SdkConfig.getInstance().getClient_id());
                    param.put("text", Base64.encodeToString(text.getBytes(), Base64.URL_SAFE));
                    param.put("to", to);
                    // Signing happens after every other field is in the map and before "sign"
                    // itself is added, matching getSign's rule.
                    param.put("sign", getSign(param));
                    HttpRequestor httpRequestor = new HttpRequestor();
                    String translatorUrl = CheckUrl.translatorUrl();
                    String result = httpRequestor.doPost(translatorUrl, param);
                    EMALog.e("result:" + result);
                    JSONObject jo = new JSONObject(result);
                    int code = jo.getInt("code");
                    if (0 == code) {
                        JSONObject data = jo.getJSONObject("data");
                        translationCallBack.didSuccess(data);
                    } else {
                        String msg = jo.getString("msg");
                        translationCallBack.didError(code, msg);
                    }
                } catch (SocketTimeoutException e) {
                    e.printStackTrace();
                    translationCallBack.didError(100001, "SocketTimeoutException:" + e.getMessage());
                } catch (Exception e) {
                    e.printStackTrace();
                    translationCallBack.didError(100003, "Exception:" + e.getMessage());
                }
            }
        });
    }


    /**
     * 隐藏虚拟键盘
     */
    public static boolean hideInputMethod(Activity activity, View et) {
        // Returns the manager's own result, which is true only if a keyboard was actually hidden;
        // null arguments or an inactive manager return false.
        if (activity == null || et == null) {
            return false;
        } else {
            InputMethodManager manager = ((InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE));
            if ((manager != null) && manager.isActive()) {
                return manager.hideSoftInputFromWindow(et.getWindowToken(), 0);
            }
            return false;
        }
    }

    /**
     * 弹出虚拟键盘
     */
    public static void showInputMethod(Context context, View et) {
        if (context == null || et == null) {
            return;
        } else {
            InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) {
                // toggleSoftInput flips the current state, so if the keyboard is already showing
                // this call hides it.
                imm.toggleSoftInput(0, android.view.inputmethod.InputMethodManager.HIDE_NOT_ALWAYS);
            }
        }
    }


    /**
     * Time of the last accepted call to the no-argument onCheck; 0 means none yet.
     */
    private static long lastCheckTime;


    /**
     * Global 2000 ms debounce that returns true when the call should be ignored. Rejected calls do
     * not move lastCheckTime, so the window runs from the last accepted call. Example: calls at 0,
     * 1500 and 2600 ms return false, true and false. A gap of exactly 2000 ms still counts as too
     * soon because the test is strict.
     */
    public static boolean onCheck() {
        long secondTime = System.currentTimeMillis();
        if (lastCheckTime == 0) {
            lastCheckTime = secondTime;
            return false;

        } else if (lastCheckTime != 0 && ((secondTime - lastCheckTime) > 2000)) {
            lastCheckTime = secondTime;
            return false;
        } else {
            EMALog.i(" onCheck: Do not click more than 2 seconds!");
            return true;
        }
    }

    /**
     * Start of the current window for the named onCheck; volatile, and also guarded by the
     * method's class-level lock.
     */
    private static volatile long firstTime = 0;

    /**
     * Name recorded when a window last opened; used with endsWith, so a stored "xlogin" also
     * blocks "login".
     */
    private static String fun = "";

    /**
     * 1000 ms debounce keyed by name, synchronized across threads. Inside the window, true is
     * returned only when the stored name ends with the given one.
     */
    public static synchronized boolean onCheck(String name, Activity activity, boolean tips) {
        long secondTime = System.currentTimeMillis();
        EMALog.i("onCheck  onCheck::"+name);
        if (firstTime == 0) {
            firstTime = secondTime;
            fun = name;
            return false;
        } else if (firstTime != 0 && ((secondTime - firstTime) > 1000)) {
            firstTime = secondTime;
            fun = name;
            return false;
        }else  if (fun.endsWith(name)) {
            EMALog.i("onCheck onCheck: Do not click more than 1 seconds!:" + fun);
            if (tips) {
                ToastHelper.toast(activity, "Do not operate frequently!");
            }
            return true;
        }
        firstTime = secondTime;

        return false;
    }


    /**
     * 判断Activity是否存活
     *
     * @param activity
     * @return true:未结束
     */
    public static boolean isActivityAlive(Activity activity) {
        // A null argument fails the instanceof test, so null returns false here.
        if (!(activity instanceof Activity)) {
            return false;
        }
        return activity != null && !activity.isFinishing();
    }

    public static void copyString(Activity act, String s) {
        ClipboardManager clipboard = (ClipboardManager) act.getSystemService(Context.CLIPBOARD_SERVICE);
        // 将文本内容放到系统剪贴板里。
        ClipData clip = ClipData.newPlainText("Label", s);
        clipboard.setPrimaryClip(clip);
    }

    /**
     * Opens the URL in the native app's deep-link form when that app is installed and enabled,
     * otherwise as a plain link. Returns false when no activity can handle the intent. The URL is
     * appended to the href query unencoded.
     */
    public static boolean openFB(Activity act, String url) {
        EMALog.d("openFB url:" + url);
        Uri uri = Uri.parse(url); //初始化Uri对象
        try {
            ApplicationInfo applicationInfo = act.getPackageManager().getApplicationInfo("com.facebook.katana", 0);
            if (applicationInfo.enabled) {
                EMALog.d("applicationInfo is enabled!");
                uri = Uri.parse("fb://facewebmodal/f?href=" + url);
            }
        } catch (PackageManager.NameNotFoundException e) {
            EMALog.d("applicationInfo is not enabled!");
            EMALog.i(e.getLocalizedMessage());
        }

        Intent intent = new Intent(Intent.ACTION_VIEW, uri);  //初始化Intent，为了使用系统选择浏览器
        if (intent.resolveActivity(act.getPackageManager()) != null) {
            act.startActivity(intent);
            return true;
        }
        return false;
    }


    public static String getBase64(String s) {
        // Base64.DEFAULT wraps lines at 76 characters and ends with a newline, and the bytes use
        // the default charset, so the output differs from the URL_SAFE encoding used in
        // getTranslation.
        return Base64.encodeToString(s.getBytes(), Base64.DEFAULT);
    }


    public static boolean checkPasswordlength(Activity act, String s) {
        EMALog.i("checkPasswordlength");
        // Minimum length 8; a null string throws NullPointerException.
        if (s.length() < 8) {
            EMALog.i("checkPasswordlength false");
            return false;
        }
        return  true;
    }


    public static boolean checkPasswordditto(Activity act, String s) {
        EMALog.i("checkPasswordlength");
        // Rejects any run of four identical characters, e.g. "aaaa" or "1111"; a run of three
        // passes.
        if (Pattern.compile("(.)\\1{3}").matcher(s).find()) {
            EMALog.i("checkPasswordlength matches false");
            return  false;
        }
        return  true;
    }

    public static boolean checkPassword(Activity act, String s) {

        if (!checkPasswordlength(act,s)) {
            return  false;
        }
        if (!checkPasswordditto(act,s)) {
            return  false;
        }


        // Requires at least two of four classes: lowercase, uppercase, digit and other. Each
        // alternative pairs two lookaheads that scan from the match start, and .{8,}$ demands at
        // least eight characters to the end. Example: "abcdefg1" passes (lowercase plus digit),
        // and "abcdefgh" fails. In the uppercase-with-other pair, a space does not count as
        // "other".
        if (Pattern.compile("((?=.*?[a-z])(?=.*?[0-9])|(?=.*?[a-z])(?=.*?[A-Z])|(?=.*?[a-z])(?=.*?[^a-zA-Z0-9])|(?=.*?[A-Z])(?=.*?[0-9])|(?=.*?[A-Z])(?=.*?[^ a-zA-Z0-9])|(?=.*?[0-9])(?=.*?[^a-zA-Z0-9])).{8,}$").matcher(s).find()) {
            EMALog.i("checkPassword matches");
            return  true;
        }

        return  false;
    }


    public static boolean isRtl(Context mContext) {
        if (mContext.getResources().getConfiguration().getLayoutDirection()
                == View.LAYOUT_DIRECTION_RTL) {
            EMALog.i("isRtl LAYOUT_DIRECTION_RTL");
            return true;
        }
        return false;
    }

    public static boolean isZd(Context ctx) {
        // True only when ResourceUtil reports game ID 203; getSystemLanguage uses this to force
        // "ar".
        if (ResourceUtil.getGameId(ctx) == 203) {
            return  true;
        }
        return  false;
    }

    /**
     * Returns the local Bluetooth adapter's name, or "" when there is no adapter (the null call
     * throws and is caught) or reading the name is refused.
     */
    public static String getUserDeviceName() {
        try {
            BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter(); // 获取本地蓝牙适配器，即蓝牙设备
            return  adapter.getName();
        } catch (Exception e) {
        }
        return "";
    }

    public static String getDeviceAndroidVersion() {
        return android.os.Build.VERSION.RELEASE;
    }

    public static boolean isDevicesDarkMode(Context context) {
        // Masks uiMode down to its night bits, since the full value also carries the UI type.
        int mode = context.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
        return mode == Configuration.UI_MODE_NIGHT_YES;
    }

    /**
     * True if any current network reports a VPN transport; the loop does not stop early, which
     * leaves the result unchanged.
     */
    public static boolean isVpnOpen(final Context context) {
        boolean isOpenVPN = false;
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        Network[] netWorks = cm.getAllNetworks();
        for (Network network : netWorks) {
            NetworkCapabilities capabilities = cm.getNetworkCapabilities(network);
            if (null != capabilities && capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) {
                isOpenVPN = true;
            }
        }
        return isOpenVPN;
    }

    /**
     * Builds a device-profile JSON from the helpers in this class and the init, emulator and
     * foldable checks. getDEVICE_ID can block on its first call. If a put throws, the keys added
     * before it are still returned.
     */
    public static String getCommon(Activity activity) {

        JSONObject jo = new JSONObject();
        try {
            jo.put("v", SdkConfig.getInstance().getSdk_version());
            jo.put("device_id", EMAUtil.getDEVICE_ID(activity));
            jo.put("deviceName", EMAUtil.getUserDeviceName());
            jo.put("systemVersion", EMAUtil.getDeviceAndroidVersion());
            jo.put("machineModel", EMAUtil.getDeviceName());
            jo.put("manufacturer", Build.MANUFACTURER);
            jo.put("isOpenVPN", EMAUtil.isVpnOpen(activity));
            jo.put("systemCountry", EMAUtil.getSystemLanguage(activity));
            jo.put("devicesDark", EMAUtil.isDevicesDarkMode(activity));
            jo.put("appVersion", TextUtils.isEmpty(InitManager.getInstance().getAppVersion()) ? "" : InitManager.getInstance().getAppVersion());
            jo.put("timeZoneID", EMAUtil.getTimeZoneID());
            jo.put("neo", "NEOCRAFT");
            jo.put("isEmulator", EmulatorDetector.isEmulator());
            jo.put("isFoldableDevice", NeoFoldableUtil.getInstance().isFoldableDevice());
        } catch (Exception e) {
            e.printStackTrace();
        }
        EMALog.i("RequestProperty common:" + jo.toString());
        return jo.toString();
    }

    public static String getTimeZoneID() {
        // Uses the android.icu TimeZone, which requires API 24 or higher, and returns the default
        // zone's ID string.
        TimeZone timeZone = TimeZone.getDefault();
        return timeZone.getID();
    }



    /**
     * Takes the first preferred locale on Android N and later, otherwise the default locale, and
     * returns its language code with two overrides. Chinese with country CN becomes "cn" unless
     * the game ID is 170, where "zh" stays. isZd then forces "ar" regardless: zh_CN with game 203
     * goes "cn" and then "ar".
     */
    public static String getSystemLanguage(Activity activity) {
        Locale locale;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            locale = LocaleList.getDefault().get(0);
        } else {
            locale = Locale.getDefault();
        }
        String country = locale.getCountry();
        EMALog.i("getSystemLanguage country:" + country);
        String lan = locale.getLanguage();
        if (lan.equals("zh") && country.equals("CN")) {
            if (ResourceUtil.getGameId(activity) == 170) {
                lan = "zh";
            } else {
                lan = "cn";
            }
        }
        if (isZd(activity)) {
            new Locale("ar", "AR");

            lan = "ar";
        }
        return lan;
    }


    /**
     * 判断是否安装目标应用
     *
     * @param packageName 目标应用安装后的包名
     * @return 是否已安装目标应用
     */
    public static boolean checkAppInstalled(Context context, String packageName) {
        // Null or empty names return false without a lookup; otherwise the answer is whether the
        // package manager finds the package.
        if (packageName == null || packageName.isEmpty()) {
            return false;
        }
        PackageInfo packageInfo ;
        try {
            packageInfo = context.getPackageManager().getPackageInfo(packageName, 0);
        } catch (PackageManager.NameNotFoundException e) {
            packageInfo = null;
            e.printStackTrace();
        }
        return packageInfo != null;
    }

    /**
     * When the hard-coded package is installed, the intent is pinned to it; otherwise any handler
     * may open the URL. Returns false if startActivity throws, e.g. ActivityNotFoundException when
     * nothing can view the link.
     */
    public static boolean showDiscord(final Activity act, String url) {
        Intent intent = new Intent("android.intent.action.VIEW");
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        Uri uri = Uri.parse(url); //初始化Uri对象
        intent.setData(uri);
        if (checkAppInstalled(act, "com.discord")) {
            EMALog.i("showDiscord have discord");
            try {
                intent.setPackage("com.discord");
                act.startActivity(intent);
            } catch (Exception e) {
                e.printStackTrace();
                return  false;
            }
        } else {
            try {
                EMALog.i("showDiscord not have discord");
                act.startActivity(intent);
            } catch (Exception e) {
                e.printStackTrace();
                return  false;
            }
        }
        return true;
    }


    public static boolean isLandscape(Context context) {
        Resources resources = context.getResources();
        Configuration configuration = resources.getConfiguration();
        int orientation = configuration.orientation;
        if(orientation == Configuration.ORIENTATION_LANDSCAPE){
            return true;
        }else{
            return false;
        }
    }

    /**
     * Adding 0.5 before truncating rounds to the nearest pixel for positive values: 7 dp at
     * density 1.5 gives 10.5 + 0.5 = 11.
     */
    public static int dp2px(Context context, float dpValue) {
        final float scale = context.getResources().getDisplayMetrics().density;
        return (int) (dpValue * scale + 0.5f);
    }


    /**
     * Always shows exactly two decimals, grouped as in the default locale: 1234.5 gives "1,234.50"
     * in an English locale and "1.234,50" in a German one.
     */
    public static String numberFormat(double number) {
        NumberFormat numberFormat = NumberFormat.getNumberInstance(Locale.getDefault());
        numberFormat.setMinimumFractionDigits(2);
        numberFormat.setMaximumFractionDigits(2);
        numberFormat.setGroupingUsed(true);
        return numberFormat.format(number);
    }


    /**
     * Treats the input as hundredths, divides by 100 with HALF_UP to two places, then formats like
     * numberFormat: 12345 gives "123.45". NaN or infinity makes the BigDecimal constructor throw,
     * and the fallback returns the plain double quotient.
     */
    public static String getDecim(double number) {
        try {
            BigDecimal bigDecimal = new BigDecimal(number);
            BigDecimal res = bigDecimal.divide(BigDecimal.valueOf(100), 2, RoundingMode.HALF_UP);
            NumberFormat numberFormat = NumberFormat.getNumberInstance(Locale.getDefault());
            numberFormat.setMinimumFractionDigits(2);
            numberFormat.setMaximumFractionDigits(2);
            numberFormat.setGroupingUsed(true);
            return numberFormat.format(res);
        } catch (Exception e) {
          return String.valueOf(number / 100);
        }
    }



    private static final int DESIGN_WIDTH = 1080;
    private static final int DESIGN_HEIGHT = 1920;

    /**
     * Overwritten on every returnSizePx call, so these only hold the screen size from the most
     * recent call.
     */
    private static int mWidthScreen;
    private static int mHeightScreen;


    /**
     * Decodes Base64 image data. Returns null if the bytes are not a decodable image, and throws
     * IllegalArgumentException if the text is not valid Base64.
     */
    public static Bitmap getImage(String imgStr) throws Exception {
        byte[] decoded = Base64.decode(imgStr, Base64.DEFAULT);
        return BitmapFactory.decodeByteArray(decoded, 0, decoded.length);
    }

    /**
     * On a worker thread, posts a signed client_id, game_id and timestamp request. The "codeUrl"
     * field is treated as Base64 image data, not fetched as a link. The callback runs on the UI
     * thread, and only for code 0 with a non-empty value that decodes to a bitmap; any other
     * result or exception is only logged, so the callback never fires.
     */
    public static void refreshCode(Context activity, HttpCallback<Bitmap> httpCallback) {
        ThreadUtil.runInSubThread(() -> {
            try {
                HashMap<String, Object> param = new HashMap<>();

                String timestamp = getTimestamp(false);
                param.put("client_id", SdkConfig.getInstance().getClient_id());
                param.put("game_id", "" + ResourceUtil.getGameId(activity));
                param.put("timestamp", timestamp);
                param.put("sign", getSign(param));

                HttpRequestor httpRequestor = new HttpRequestor();
                String refreshCodeUrl = CheckUrl.refreshCode();
                String result = httpRequestor.doPost(refreshCodeUrl, param);
                EMALog.d("refreshCode result:" + result);
                JSONObject jo = new JSONObject(result);
                int code = jo.getInt("code");
                // Its value is discarded, but a reply without "msg" throws JSONException here and
                // skips the callback.
                jo.getString("msg");
                if (0 == code) {
                    JSONObject data = jo.getJSONObject("data");
                    String codeUrl = data.getString("codeUrl");
                    EMALog.i("refreshCode codeUrl:" + codeUrl);
                    if (!TextUtils.isEmpty(codeUrl)) {
                        final Bitmap bitmap = EMAUtil.getImage(codeUrl);
                        if (bitmap != null) {
                            ThreadUtil.runInUiThread(() -> {
                                httpCallback.callback(bitmap);
                            });
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
    }

    // 弹出错误信息的Toast
    public static void showToast(Activity activity, final String msg, int code) {
        // Appends the code in parentheses, e.g. "Failed" with 1002 shows "Failed(1002)".
        ToastHelper.toast(activity, msg+"("+code+")");
    }

    /**
     * Plays seven translationX steps in sequence with amplitudes shrinking from 25 to 15 to 6 and
     * back to 0. setDuration on the set applies 50 ms to each step, so the whole shake lasts 350
     * ms and ends at the original position.
     */
    public static void shakeView(View view) {
        ObjectAnimator xAnimator0 = ObjectAnimator.ofFloat(view, "translationX", 0.0f, 25.0f);
        ObjectAnimator xAnimator1 = ObjectAnimator.ofFloat(view, "translationX", 25.0f, -25.0f);
        ObjectAnimator xAnimator2 = ObjectAnimator.ofFloat(view, "translationX", -25.0f, 15.0f);
        ObjectAnimator xAnimator3 = ObjectAnimator.ofFloat(view, "translationX", 15.0f, -15.0f);
        ObjectAnimator xAnimator4 = ObjectAnimator.ofFloat(view, "translationX", -15.0f, 6.0f);
        ObjectAnimator xAnimator5 = ObjectAnimator.ofFloat(view, "translationX", 6.0f, -6.0f);
        ObjectAnimator xAnimator6 = ObjectAnimator.ofFloat(view, "translationX", -6.0f, 0.0f);
        AnimatorSet set = new AnimatorSet();
        set.playSequentially(xAnimator0, xAnimator1, xAnimator2, xAnimator3, xAnimator4, xAnimator5, xAnimator6);
        set.setDuration(50);
        set.start();
    }

    /**
     * Scales dp by 900/340 before the screen scaling: 34 gives 90, which returnSizePx leaves at 90
     * when the short screen side is 1080 px and turns into 60 when it is 720 px.
     */
    public static int dpSizeToPx2(float dp) {
        float defaultWidth = 340;
        float defaultPriceResultWidth = 900;
         dp= (dp * defaultPriceResultWidth)/defaultWidth;
         return returnSizePx(null, dp);
    }
    public static int returnSizePx(ViewGroup linearLayout,float size){
            mWidthScreen = Resources.getSystem().getDisplayMetrics().widthPixels;
            mHeightScreen = Resources.getSystem().getDisplayMetrics().heightPixels;
            // Uses the shorter screen side against the 1080 design width, so the result is the
            // same in portrait and landscape.
            float scale = Math.min(mWidthScreen, mHeightScreen) / (float) DESIGN_WIDTH;
            return (int) (size * scale);

    }
    /**
     * Shrinks the view while it is pressed (to 0.7 when isbig, otherwise 0.95) and restores it on
     * release or cancel. Returning false leaves the event unconsumed so the view's own click
     * handling still runs.
     */
    public static void setOnTouch(final View view,boolean isbig) {

        view.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                switch (event.getAction()) {

                    case MotionEvent.ACTION_DOWN:
                        if (isbig) {
                            view.setScaleX(0.7f);
                            view.setScaleY(0.7f);
                        } else {
                            view.setScaleX(0.95f);
                            view.setScaleY(0.95f);
                        }

                        break;
                    case MotionEvent.ACTION_UP:

                        view.setScaleX(1f);
                        view.setScaleY(1f);
                        break;

                    case MotionEvent.ACTION_CANCEL:
                        view.setScaleX(1f);
                        view.setScaleY(1f);
                        break;
                }

                return false;
            }
        });
    }

    public static void setOnTouch(final View view) {
        setOnTouch(view,false);
    }

    public static GradientDrawable createRectangleDrawable(int fillColor, int strokeColor, int strokeWidth, float cornerRadius) {
        try {
            GradientDrawable bg = new GradientDrawable();
            bg.setShape(GradientDrawable.RECTANGLE);
            bg.setColor(fillColor);
            bg.setStroke(strokeWidth, strokeColor);
            bg.setCornerRadius(cornerRadius);
            return bg;
        }catch (Exception e){
            return  new GradientDrawable();
        }
    }

    /**
     * Lists the "NeoPlatform" asset folder and returns true only when its first entry is also
     * named "NeoPlatform". An empty or missing folder, or an exception, returns false.
     */
    public static boolean checkPlatform(Context context) {
        AssetManager am = context.getAssets();
        try {

            String[] names = am.list("NeoPlatform");
            if (names.length > 0) {
                if (names[0].equals("NeoPlatform")) {
                    EMALog.i("checkPlatform NeoPlatform exists ");
                    return true;
                } else {
                    EMALog.i("checkPlatform NeoPlatform not exists！！！！");
                    return false;
                }
            }
        } catch (Exception e) {
            EMALog.e("checkPlatform Exception:" + e);
        }
        return false;
    }

    public static String getAssetString(Context context, String name) {
        StringBuilder stringBuilder = new StringBuilder();
        try {
            AssetManager am = context.getAssets();
            BufferedReader br = new BufferedReader(new InputStreamReader(am.open(name)));

            String line;
            while ((line = br.readLine()) != null) {
                // readLine strips the line breaks and none are added back, so a multi-line asset
                // comes back as a single line; any failure returns "".
                stringBuilder.append(line);
            }
            return stringBuilder.toString();
        } catch (Exception e) {
            EMALog.e("getAssetString getAssetString Exception:" + name + "," + e);
        }
        return "";
    }




    /**
     * With the platform open, returns the inverse of the platform JSON's string value for key:
     * "false" gives true, "true" gives false. Any other value, a missing key (the exception path),
     * or the platform being off gives true.
     */
    public static boolean isTransfer(String key) {
        try {
            if (EMAManager.getInstance().getIsOpenPlatform()) {
                String result = EMAManager.getInstance().getPlatJson().getString(key);
                if (result.equals("false")) {
                    return  true;
                } else if (result.equals("true")) {
                    return  false;
                }
            } else {
                return  true;
            }
        } catch (Exception e) {
            EMALog.e("isTransfer Exception:" + e);
            return true;
        }
        return true;
    }

    public static  boolean  isClassAvailable(String className) {
        boolean isExist;
        try {
            // Class.forName also initializes the class and runs its static initializers; only
            // ClassNotFoundException is turned into false, and other linkage errors propagate.
            Class.forName(className);
            isExist = true;
        } catch (ClassNotFoundException e) {
            isExist = false;
        }
        return isExist;
    }




}
