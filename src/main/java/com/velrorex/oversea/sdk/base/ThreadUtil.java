package com.velrorex.oversea.sdk.base;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs work on the SDK's worker pool or on the main thread.
 */
public class ThreadUtil {

    public static void runInSubThread(Runnable runnable) {
        ThreadPoolManager.getInstance().addTask(runnable);
    }

    /**
     * Runs at once when already on the main thread, otherwise posts to it.
     */
    public static void runInUiThread(Runnable runnable) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else {
            new Handler(Looper.getMainLooper()).post(runnable);
        }
    }

    public static void runPostDelayed(Runnable runnable, long delayMillis) {
        new Handler(Looper.getMainLooper()).postDelayed(runnable, delayMillis);
    }
}
