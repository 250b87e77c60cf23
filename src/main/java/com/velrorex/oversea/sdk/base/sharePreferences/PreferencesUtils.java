/*
 * Thin static wrappers over the platform SharedPreferences, reopening the named file in mode 0
 * (private) on every call. Writes go through an Editor and commit synchronously. The synchronized
 * methods share one class lock, so savePreferences, deletePreferences and writeToPreferences don't
 * interleave within the process. writeToPreferences chooses its own time-based key instead of
 * taking one.
 */
package com.velrorex.oversea.sdk.base.sharePreferences;

import android.content.Context;
import android.content.SharedPreferences;

import com.velrorex.oversea.sdk.base.EMALog;

import java.util.Map;

public class PreferencesUtils {

    public static synchronized void savePreferences(Context context, String file_name, String key, String value){
        SharedPreferences settings = context.getSharedPreferences(file_name, 0);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString(key,value);
        // commit's boolean result is ignored, so a failed write goes unreported.
        editor.commit();
    }
    public static synchronized void deletePreferences(Context context, String file_name, String key){
        SharedPreferences settings = context.getSharedPreferences(file_name, 0);
        SharedPreferences.Editor editor = settings.edit();
        editor.remove(key);
        editor.commit();
    }

    public static String readFromPreferences(Context context,String file_name,String key){
        SharedPreferences sp = context.getSharedPreferences(file_name, 0);
        // Returns "" when the key is missing; a non-string value stored under the key throws
        // ClassCastException.
        return sp.getString(key,"");
    }

    public static synchronized Map<String, ?> getAll(Context context,String file_name){
        SharedPreferences sp = context.getSharedPreferences(file_name, 0);
        return sp.getAll();
    }

    public static boolean hasData(Context context,String file_name){
        SharedPreferences sp = context.getSharedPreferences(file_name, 0);
        // Logs the whole file's contents at error level before the check.
        EMALog.e("all:"+sp.getAll().toString());
        return !sp.getAll().isEmpty();
    }

    public static synchronized void writeToPreferences(Context context, String file_name, String value) {
        SharedPreferences settings = context.getSharedPreferences(file_name, 0);
        SharedPreferences.Editor editor = settings.edit();
        // The key is Unix time in seconds, e.g. 1700000000123 ms -> "1700000000". A key already
        // taken (a write earlier in the same second) moves on to the next free second, so no
        // value is overwritten.
        long key = System.currentTimeMillis() / 1000;
        while (settings.contains(key + "")) {
            key++;
        }
        editor.putString(key + "",value);
        editor.commit();
    }
}
