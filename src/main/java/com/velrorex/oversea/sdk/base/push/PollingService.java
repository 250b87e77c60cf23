/*
 * Runs a background thread that checks the push records stored in SPHelper once a minute and shows
 * the due ones as local notifications. A record is shown if its time passed less than 30 minutes
 * ago. It is removed once shown, once it is more than 30 minutes late, or when it cannot be
 * parsed; future records are kept. The thread starts in onCreate and stops on the interrupt sent
 * by onDestroy, and START_STICKY asks the system to recreate the service if its process is killed.
 */
package com.velrorex.oversea.sdk.base.push;

import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.text.TextUtils;

import com.velrorex.oversea.sdk.base.EMALog;
import com.velrorex.oversea.sdk.base.EMAUtil;

import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class PollingService extends Service {
    /**
     * 60000 ms, so a due record may be shown up to about a minute after its time.
     */
    private static final int CHECK_TICK = 1000 * 60; // check interval : 1min
    private PollingThread m_notifyThread = null;

    public static final String ACTION = "com.velrorex.oversea.sdk.base.push.PollingService";

    @Override
    public void onCreate() {
        // SPHelper has to be set up before the thread starts reading from it.
        SPHelper.init(getApplication());
        m_notifyThread = new PollingThread();
        m_notifyThread.start();

        EMALog.i( "PollingService onCreate..." );

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // We want this service to continue running until it is explicitly
        // stopped, so return sticky.
        EMALog.i("PollingService onStartCommand...");


        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * An inner class, so it can call this service's showNotification.
     */
    class PollingThread extends Thread {
        @Override
        public void run() {
            EMALog.i( "PollingThread run!"+SPHelper.hasData() );
            // Runs until onDestroy interrupts it.
            while (!isInterrupted()) {

                try {
                    //检查SharePreference
                    if (SPHelper.hasData()) {
                        Map allContent = SPHelper.getAll();
                        Set<Map.Entry<String, String>> entrySet = allContent.entrySet();
                        for (Map.Entry<String, String> entry : entrySet) {
                            try {
                                JSONObject msgjson = new JSONObject(entry.getValue());
                                int nType = msgjson.getInt("data");
                                String title = msgjson.getString("tiltle");
                                String msg = msgjson.getString("msg");
                                String className = msgjson.getString("packagename");
                                long nPushTime = msgjson.getLong("time");
                                String now = EMAUtil.getTimestamp();
                                if(!TextUtils.isEmpty(now)) {
                                    long nRemainTime = (nPushTime - Long.valueOf(now));
                                    // Example: a push at 1000 with now = 1500 gives -500, inside
                                    // the 1800 s window, so it is shown; now = 3000 gives -2000,
                                    // so it is dropped unseen; now = 900 gives 100, so it waits.
                                    if (nRemainTime <= 0 && nRemainTime > -30 * 60) {
                                        showNotification(nType, className, title, msg);

                                        // Removed right after showing, so the next check doesn't
                                        // show it again.
                                        SPHelper.remove(entry.getKey());
                                        EMALog.i("push message!");
                                    } else if (nRemainTime < -30 * 60) {
                                        SPHelper.remove(entry.getKey());
                                        EMALog.i("deletsPreferences message!");
                                    }
                                }
                            } catch (JSONException ex) {
                                // An entry that does not parse, or lacks a field, can never be
                                // shown: it is removed, and the entries after it are still handled.
                                SPHelper.remove(entry.getKey());
                                ex.printStackTrace();
                            }
                        }
                    }
                }catch (Exception ex){
                    ex.printStackTrace();
                }
                try {
                    EMALog.d("PollingService sleep...");
                    // The sleep also runs after an error, so a failing store is tried again once a
                    // minute rather than in a tight loop.
                    Thread.sleep(CHECK_TICK);
                } catch (InterruptedException e) {
                    // The interrupt from onDestroy usually arrives during this sleep, and
                    // returning here ends the thread.
                    return;
                }
            }
        }

    }

    public void showNotification(int notifyId, String className, String strTitle, String strMsg) {
        EMALog.e("notifyId:" + notifyId + " , strTitle:" + strTitle + " ,strMsg:" + strMsg);
        // notifyId is the record's dataType, used as the notification id.
        Notification.Builder builder = NotificationHelper.getInstance(this).getNotification(this,className,strTitle, strMsg);
        NotificationHelper.getInstance(this).notify(notifyId, builder);
    }

    @Override
    public void onDestroy() {
        EMALog.i("PollingService onDestroy...");
        // Stops the polling thread before the service goes away; records not yet due stay stored.
        m_notifyThread.interrupt();
        super.onDestroy();
    }
}
