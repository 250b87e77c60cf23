/*
 * Queues log records by type and uploads them to a log endpoint on a worker thread. saveLog
 * filters each record by its type against two switches. save writes the record's text to a
 * per-type file through LogSerializer, marks the type as pending in the "log_save" preferences,
 * and then calls logReport, which runs fetchLogs after an optional wait. fetchLogs posts one
 * signed request per pending type and, when the server accepts it, clears both the mark and the
 * file. An exception during a pass schedules retry, which counts attempts in retryTime; each new
 * save resets that count to zero.
 */
package com.velrorex.oversea.sdk.base.log;

import android.app.Activity;

import com.velrorex.oversea.sdk.base.CheckUrl;
import com.velrorex.oversea.sdk.base.EMALog;
import com.velrorex.oversea.sdk.base.EMAUtil;
import com.velrorex.oversea.sdk.base.ResourceUtil;
import com.velrorex.oversea.sdk.base.ThreadUtil;
import com.velrorex.oversea.sdk.base.http.HttpRequestor;
import com.velrorex.oversea.sdk.base.sharePreferences.PreferencesUtils;
import com.velrorex.oversea.sdk.config.SdkConfig;
import com.velrorex.oversea.sdk.module.init.InitManager;
import com.velrorex.oversea.sdk.module.login.EMAUser;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

public class Collections {
    /**
     * Number of retries since the last save; retry stops scheduling once it reaches 60.
     */
    private int retryTime = 0;
    private static Collections logCollection;
    /**
     * Core types are collected by default; every other type is dropped until setOpenLog(true) is
     * called.
     */
    private boolean isOpenCoreLog = true;
    private boolean isOpenLog = false;

    private Collections() {
    }

    /**
     * Creates the single shared instance on first use; synchronizing on the class keeps two
     * threads from each creating one.
     */
    public static synchronized Collections getInstance() {
        if (logCollection == null) {
            logCollection = new Collections();
        }
        return logCollection;
    }

    //核心log受isOpenCoreLog控制,其他log受isOpenLog控制,保存后立即上报
    public synchronized void saveLog(Activity activity, String type, String data) {
        // The four core types are matched exactly and case-sensitively; a null type throws
        // NullPointerException here.
        if (type.equals("EMA_SDK_INIT") || type.equals("EMA_SDK_NO_GOOGLE") || type.equals("EMA_SDK_LOGIN") || type.equals("EMA_SDK_RECHARGE")) {
            if (isOpenCoreLog) {
                save( activity,type,data);
            }
        }else {
            if (isOpenLog) {
                save( activity,type,data);
            }
        }
    }
        //log写入文件并标记为待上报
    private void save( Activity activity,String type, String data){
        try {
            LogSerializer logHelper = LogSerializer.getInstance(activity);
            // The mark is written before the file, so if saveLogs throws, the type still counts as
            // pending and a later pass sends whatever its file then holds.
            PreferencesUtils.savePreferences(activity, "log_save", type, "1");
            logHelper.saveLogs(type, data);
            // A fresh record restarts the retry budget, so the next failure backs off from 2 s
            // again.
            retryTime = 0;
            EMALog.i("logReport saveLog:" + type);
            // A delay of 0 starts the upload as soon as the worker thread runs.
            logReport(activity, 0);
        } catch (Exception e) {
            EMALog.w("logReport catch Exception:" + e.getLocalizedMessage());
        }
    }
    /**
     * Returns at once; both the wait and the upload run on a thread from ThreadUtil, so the lock
     * here only covers the scheduling.
     */
    public synchronized void logReport(final Activity activity, final int delay) {
        EMALog.d("runnable logReport:" + delay);
        ThreadUtil.runInSubThread(new Runnable() {
            @Override
            public void run() {
                if (delay != 0) {
                    EMALog.d("logReport time:" + delay);
                        try {
                            // delay is in units of 10 ms, so 100 waits one second. A fresh save
                            // passes 0 (no wait); retry passes its back-off.
                            Thread.sleep(delay*10);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                }
                fetchLogs(activity);
            }
        });

    }

    //取出所有待上报记录
    private void fetchLogs(Activity activity) {
            // The instance lock is held for the whole upload, including its network calls, but not
            // for a retry's wait. saveLog and logReport on other threads block until it ends.
            synchronized (this) {
            try {
                // Each key in this preferences file is a pending log type; only the keys are used,
                // never the values.
                Map allContent = PreferencesUtils.getAll(activity, "log_save");
                if (allContent!=null){
                    EMALog.d("logReport allContent!=null is :"+allContent.toString());
                }
                LogSerializer helper = LogSerializer.getInstance(activity);
                Set<Map.Entry<String, String>> entrySet = allContent.entrySet();
                for (Map.Entry<String, String> entry : entrySet) {
                    // params is rebuilt for each type, so no field carries over from the previous
                    // request.
                    Map<String, String> params = new HashMap<>();
                    EMALog.d("logReport allContent is :"+allContent.toString());
                    String type = entry.getKey();
                    EMALog.d("type is :"+type);
                    // The file's lines are joined without separators; data is null when no file
                    // exists for this type.
                    String data = helper.loadLogs(type);

                    params.put("game_id", "" + ResourceUtil.getGameId(activity));
                    params.put("op_id", "" + ResourceUtil.getOpId(activity));
                    params.put("device_id", EMAUtil.getDEVICE_ID(activity));
                    try {
                        // If reading the logged-in account throws, the catch sends an empty
                        // account, so the upload still goes ahead.
                        String account = EMAUser.getInstance().getUserLoginInfo(activity.getApplicationContext()).getAccount();
                        params.put("account", account);
                    }catch (Exception e){
                        params.put("account", "");
                        EMALog.d("logReport account is null");
                    }
                    params.put("factory",EMAUtil.getDeviceBrand());
                    params.put("model",EMAUtil.getDeviceName());
                    params.put("version",EMAUtil.getAndroidOS());
                    params.put("type", type);
                    params.put("timestamp", EMAUtil.getTimestamp());
                    params.put("client_id", SdkConfig.getInstance().getClient_id());
                    params.put("data",data);
                    //签名
                    params.put("sign", EMAUtil.getSign(params));
                    String content = new HttpRequestor().doPost(CheckUrl.logUrl(), params);
                    EMALog.i("logReport result:" + content);

                    // A reply that isn't JSON or has no integer code throws, which ends the loop
                    // and schedules retry; types not yet reached stay pending.
                    JSONObject contentJson = new JSONObject(content);
                    int code = contentJson.getInt("code");
                    // Codes 0, 104 and 131 count as done: the mark is removed and the file
                    // emptied. Any other code leaves both in place for a later pass, without
                    // scheduling a retry.
                    if (code == 0 ||104==code||131==code) {
                        EMALog.i("logReport deletsPreferences:" + type);
                        PreferencesUtils.deletePreferences(activity, "log_save", entry.getKey());

                        helper.saveLogs(type,"");

                    } else {
                        EMALog.i("logReport deletsPreferences:" + type);
                    }
                }
            } catch (Exception e) {
            // An exception anywhere in the pass, a network error included, lands here; types
            // already accepted earlier in the pass stay deleted.
            EMALog.i("logReport Exception:" + e.getMessage());
            retry();
            e.printStackTrace();
        }
        }

    }

    /**
     * Gives up after 60 attempts. Attempt n reports again using InitManager's activity after
     * n*2000 ms (2 s, 4 s ... 120 s), waited on a new worker thread outside the instance lock.
     */
    private void retry() {
        EMALog.d("logReport Collections error Will try again soon time:" + retryTime);
        // After the 60th failure nothing more is scheduled until a later save resets retryTime.
        if (retryTime < 60) {
            ++retryTime;
            logReport(InitManager.getInstance().getActivity(), retryTime*200);
            EMALog.d("logReport Collections retry " + retryTime);
        }
    }
    public boolean isOpenCoreLog() {
        return isOpenCoreLog;
    }

    /**
     * Affects only saveLog calls made afterwards; records already saved are still uploaded.
     */
    public void setOpenCoreLog(boolean openCoreLog) {
        isOpenCoreLog = openCoreLog;
    }

    public boolean isOpenLog() {
        return isOpenLog;
    }

    public void setOpenLog(boolean openLog) {
        isOpenLog = openLog;
    }
}
