package com.velrorex.oversea.sdk.base;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

/**
 * Restarts the app: runs in its own process, so it outlives the app process that started it
 * (EMAUtil.restartApp), waits "Delayed" ms, then launches the package "PackageName" again.
 */
public class KillAppService extends Service {

    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        final String packageName = intent == null ? getPackageName() : intent.getStringExtra("PackageName");
        long delayed = 1000;
        try {
            delayed = Long.parseLong(intent.getStringExtra("Delayed"));
        } catch (Exception e) {
            EMALog.w("KillAppService Delayed:" + e.getLocalizedMessage());
        }
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                Intent launch = getPackageManager().getLaunchIntentForPackage(packageName);
                if (launch != null) {
                    launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(launch);
                }
                stopSelf();
            }
        }, delayed);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
