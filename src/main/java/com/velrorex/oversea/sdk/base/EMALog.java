/*
 * A static logging wrapper over android.util.Log that adds "EMASDK" to each tag, followed by the
 * calling class, method and line. The caller is found by walking the current thread's stack. A
 * single switch, isOpenlog, is on by default and silences every level when turned off; d writes at
 * info level, not debug. A null message is replaced with a fixed placeholder text.
 */
package com.velrorex.oversea.sdk.base;

import android.util.Log;

public class EMALog {
    private static       String TAG       = "EMASDK";
    private static boolean isDebug     = false;
    private static boolean isOpenlog     = true;

    public static void setDebugMode(boolean isdebug) {
        isDebug = isdebug;
    }

    public static void setDebugLog(boolean openLog) {
        isOpenlog = openLog;
    }

    public static void v(String msg) {
        if(isOpenlog){
            Log.v(genTag(), null== msg ?"msg is empty":msg);
        }
    }

    public static void d(String msg) {
        if(isOpenlog){
            Log.i(genTag(), null== msg ?"msg is empty":msg);
        }
    }

    public static void i(String msg) {
        if(isOpenlog) {
            Log.i(genTag(), null == msg ? "msg is empty" : msg);
        }
    }

    public static void w(String msg) {
        if(isOpenlog){
            Log.w(genTag(), null== msg ?"msg is empty":msg);
        }
    }

    public static void e(String msg) {
        if(isOpenlog){
            Log.e(genTag(), null== msg ?"msg is empty":msg);
        }
    }

    private static String genTag() {
        // The caller is the first frame after this class's own (the stack-trace frames before
        // them differ between hosts).
        StackTraceElement[] trace = Thread.currentThread().getStackTrace();
        int i = 0;
        while (i < trace.length && !trace[i].getClassName().equals(EMALog.class.getName())) i++;
        while (i < trace.length && trace[i].getClassName().equals(EMALog.class.getName())) i++;
        // When no frame follows EMALog's own, ste is null and the tag gets the fallback text.
        StackTraceElement ste = i < trace.length ? trace[i] : null;
        StringBuffer sb = new StringBuffer(TAG);
        appendCaller(sb,ste);
        return sb.toString();
    }

    private static void appendCaller(StringBuffer tag,StackTraceElement ste){
        if(ste==null){
            // The fallback is added with no separator, giving "EMASDKno ele".
            tag.append("no ele");
            return;
        }
        tag.append(": " + ste.getClassName());
        tag.append("." + ste.getMethodName());
        // Example tag: "EMASDK: Foo.bar(L:42)".
        tag.append("(L:" + ste.getLineNumber() + ")");
    }
}
