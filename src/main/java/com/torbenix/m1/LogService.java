/*
 * Static helpers that log a message at info, debug, verbose or error level, all under the shared
 * tag "Unity".
 */
package com.torbenix.m1;

import android.util.Log;

public class LogService {
    static final String TAG = "Unity";

    static public void LogInfo(String msg)
    {
        Log.i(TAG, msg);
    }
    static public void LogDebug(String msg)
    {
        Log.d(TAG, msg);
    }
    static public void LogVerbose(String msg)
    {
        Log.v(TAG, msg);
    }
    static public void LogError(String msg)
    {
        Log.e(TAG, msg);
    }
}
