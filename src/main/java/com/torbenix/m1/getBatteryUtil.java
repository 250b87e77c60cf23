/*
 * Once Initialize registers the receiver on Unity's current activity, the latest battery level
 * from ACTION_BATTERY_CHANGED broadcasts is kept in a static field. getBattery returns that stored
 * value.
 */
package com.torbenix.m1;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

public class getBatteryUtil {
    private static int mBatteryLevel;

    private static BroadcastReceiver mRecv = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // This is the raw "level" extra, not divided by the scale extra. It is 0 if the extra
            // is absent, and getBattery also returns 0 before any broadcast arrives.
            mBatteryLevel = intent.getIntExtra("level", 0);
            Log.d("m1","onReceive !!!!!!"+mBatteryLevel);
        }
    };

    public static void Initialize() {
        Log.d("m1","getBatteryUtil init : ");
        IntentFilter filter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        UnityPlayer.currentActivity.registerReceiver(mRecv, filter);
    }

    public static int getBattery() {
        Log.d("m1","getBattery = "+mBatteryLevel);
        return mBatteryLevel;
    }
}
