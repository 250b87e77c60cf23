/*
 * Holds the Firebase token and turns a local push request into one or more scheduled records in
 * SPHelper's store. savePushData works out, on a worker thread, when today the push falls in the
 * given UTC offset, and saves that time plus any repeats as JSON keyed by save time and push time.
 * PollingService reads these records back and shows each one when its time comes, so the field
 * names written by getPushJson must match the ones it parses.
 */
package com.velrorex.oversea.sdk.base.push;

import android.app.Activity;
import android.text.TextUtils;

import com.velrorex.oversea.sdk.base.EMALog;
import com.velrorex.oversea.sdk.base.EMAUtil;
import com.velrorex.oversea.sdk.base.ThreadUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class NotificationUtil {

    /**
     * Set by EMAMessagingService when Firebase issues a token; null until then in this process.
     */
    private String fireBaseTokenId;

    private static NotificationUtil notificationUtil = null;

    public static NotificationUtil getInstance() {

        if( notificationUtil == null ) {
            notificationUtil = new NotificationUtil();
        }

        return notificationUtil;
    }

    public String getFireBaseTokenId() {
        return fireBaseTokenId;
    }

    public void setFireBaseTokenId(String fireBaseTokenId) {
        this.fireBaseTokenId = fireBaseTokenId;
    }

    /**
     * time is seconds after local midnight and UTC an offset in whole hours. dataType 1 schedules
     * 14 daily records from today, 2 schedules today and one week later, and any other value
     * schedules only today. Returns before any record is saved.
     */
    public synchronized void savePushData(Activity act, int pushtype, String title, String msg, long time, int UTC, int dataType,String className) {
        EMALog.d("savePushData msg:" + msg + " ,time: " + time);

        if (dataType == 1) {
            final DataSaveCallBack cb = new DataSaveCallBack() {
                @Override
                public void onSuccess(long time) {
                    String str = getPushJson(className,pushtype, title, msg, time, dataType);
                    // The key joins the saving time and the push time, so the days that one
                    // schedule saves within the same millisecond each keep their own entry.
                    SPHelper.save(System.currentTimeMillis() + "_" + time, str);
                }
            };

            ThreadUtil.runInSubThread(new Runnable() {
                @Override
                public void run() {
                    try{
                        String now = EMAUtil.getTimestamp();
                        if(!TextUtils.isEmpty(now)){
                            // Example: now = 100000 with UTC = 8 gives localNow = 128800; 128800 %
                            // 86400 = 42400, so local midnight is 86400 in shifted time, which is
                            // 57600 in real epoch seconds; with time = 36000 (10:00) the push
                            // falls at 93600.
                            long localNow = 3600 * UTC + Long.valueOf(now);
                            // If that moment has already passed today, the record is still saved;
                            // PollingService shows it only while it is less than 30 minutes late,
                            // and drops it after that.
                            long todayPushTime = localNow - localNow % 86400 - 3600 * UTC + time;
                            // Records for days 0 to 13, each 86400 s after the one before.
                            for (int nIndex = 0; nIndex < 14; nIndex++) {
                                long nextDay = 0;
                                if (nIndex != 0) {
                                    nextDay = 24 * 60 * 60 * nIndex;
                                }
                                cb.onSuccess(todayPushTime + nextDay);
                            }
                        }
                    }catch (Exception ex){
                        EMALog.w("savePushData:Exception:"+ex.getLocalizedMessage());
                    }

                }
            });
        } else if (dataType == 2) {
            final DataSaveCallBack cb = new DataSaveCallBack() {
                @Override
                public void onSuccess(long time) {
                    String str = getPushJson(className,pushtype,title,msg,time,dataType);
                    SPHelper.save(System.currentTimeMillis()+"_"+time,str);
                }
            };

            ThreadUtil.runInSubThread(new Runnable() {
                @Override
                public void run() {
                    try{
                        String now = EMAUtil.getTimestamp();
                        if(!TextUtils.isEmpty(now)) {

                            long localNow = 3600 * UTC + Long.valueOf(now);
                            long todayPushTime = localNow - localNow % 86400 - 3600 * UTC + time;
                            // Two records: today, and 7 * 86400 s later.
                            for (int nIndex = 0; nIndex < 2; nIndex++) {
                                long nextDay = 0;
                                if (nIndex != 0) {
                                    nextDay = 24 * 60 * 60 * 7 * nIndex;
                                }
                                cb.onSuccess(todayPushTime + nextDay);
                            }
                        }
                    }catch (Exception ex){
                        EMALog.w("savePushData:Exception:"+ex.getLocalizedMessage());
                    }
                }
            });
        } else {
            final DataSaveCallBack cb = new DataSaveCallBack() {
                @Override
                public void onSuccess(long time) {
                    String str = getPushJson(className,pushtype, title, msg, time,dataType);
                    SPHelper.save(System.currentTimeMillis()+"_"+time,str);
                }
            };

            ThreadUtil.runInSubThread(new Runnable() {
                @Override
                public void run() {
                    try{
                        String now = EMAUtil.getTimestamp();
                        if(!TextUtils.isEmpty(now)){
                            long localNow = 3600 * UTC + Long.valueOf(now);
                            // A single record for today.
                            long todayPushTime = localNow - localNow % 86400 - 3600 * UTC + time;
                            cb.onSuccess(todayPushTime);
                        }
                    }catch (Exception ex){
                        EMALog.w("savePushData:Exception:"+ex.getLocalizedMessage());
                    }
                }
            });
        }
        // Logged as soon as the work is queued, before the worker thread has saved anything.
        EMALog.i("savePushData end:" + dataType);
    }

    /**
     * Lets the three branches share the save step: each calls onSuccess once per push time.
     */
    private interface DataSaveCallBack {
        void onSuccess(long time);
    }

    private String getPushJson(String className,int pushtype, String title, String msg, long time, int dataType){
        JSONObject obj = new JSONObject();
        try {
            obj.put("type", ""+pushtype);
            // The key "tiltle" must keep this spelling, because PollingService reads the same key.
            obj.put("tiltle",title);
            obj.put("msg", msg);
            obj.put("time", time);
            // dataType is stored under "data" and later serves as the notification id, so records
            // of the same dataType replace each other on screen.
            obj.put("data",dataType);
            // Holds a fully qualified activity class name, which getNotification later loads with
            // Class.forName.
            obj.put("packagename",className);
        } catch (JSONException e) {
            // A failure here leaves out the failing field and those after it; the partial object
            // is still returned and saved.
            e.printStackTrace();
        }
        return obj.toString();
    }

}
