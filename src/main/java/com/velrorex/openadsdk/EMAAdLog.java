/*
 * Static logging helper. v and d print only after setDebugMode(true); i, w and e always print. A
 * null message is replaced with "msg is empty". Each tag is "EMASDK_Ad" followed by the caller's
 * class, method and line.
 */
package com.velrorex.openadsdk;

import android.util.Log;

public class EMAAdLog {
    private static boolean isDebug;
    private static String TAG = "EMASDK_Ad";

    public static void setDebugMode(boolean debugMode){
        isDebug = debugMode;
    }

    public static void v(String content){
        if(isDebug) {
            Log.v(genTag(), content != null ? content : "msg is empty");
        }
    }

    public static void d(String content){
        if(isDebug) {
            // Despite its name, d writes at info level.
            Log.i(genTag(), content != null ? content : "msg is empty");
        }
    }

    public static void i(String content){
        Log.i(genTag(), content != null ? content : "msg is empty");
    }

    public static void w(String content){
        Log.w(genTag(), content != null ? content : "msg is empty");
    }

    public static void e(String content){
        Log.e(genTag(), content != null ? content : "msg is empty");
    }

    private static String genTag() {
        // Index 4 skips the stack-trace frames, genTag and the public log method, and lands on
        // whoever called v, d, i, w or e. Calling genTag from another depth names the wrong frame.
        StackTraceElement element = Thread.currentThread().getStackTrace()[4];
        StringBuffer stringBuffer = new StringBuffer(TAG);
        control(stringBuffer, element);
        return stringBuffer.toString();
    }

    private static void control(StringBuffer stringBuffer, StackTraceElement element){
        if (element == null) {
            stringBuffer.append("no ele");
            return ;
        }
        stringBuffer.append(": " + element.getClassName());
        stringBuffer.append("." + element.getMethodName());
        stringBuffer.append("(L:" + element.getLineNumber() + ")");
    }
}
