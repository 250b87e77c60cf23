/*
 * Shows short toasts through one reused Toast object, posting to the main thread when called from
 * another thread.
 */
package com.velrorex.oversea.sdk.base;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

public class ToastHelper {
    //1:创建一个Toast 如果toast为空
    //2:如果toast有值,则设置文本
    //3:显示
    private static Toast toast;

    public static void toast(final Activity _context, final String _toast){
        if (!EMAUtil.isActivityAlive(_context)){
            EMALog.i("Activity 异常");
            return;
        }
        // Toasts must be shown from the main thread, so other threads hand the work to a
        // main-looper Handler.
        if (Looper.getMainLooper() == Looper.myLooper()){
            doShowToast(_context,_toast);
        }else {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    doShowToast(_context,_toast);
                }
            });
        }
    }

    private static void doShowToast(Activity _context, String _toast){
        // Checked again because the activity may have died while the posted runnable waited.
        if (!EMAUtil.isActivityAlive(_context)){
            EMALog.i("Activity 异常");
            return;
        }
        // Created once with the first caller's activity; later calls only swap the text.
        if (toast == null){
            toast = Toast.makeText(_context,_toast,Toast.LENGTH_SHORT);
        }else {
            toast.setText(_toast);
        }
        toast.show();
    }
}
