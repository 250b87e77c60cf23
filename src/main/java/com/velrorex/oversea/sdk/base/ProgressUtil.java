/*
 * Shows and hides one shared, non-cancelable loading dialog over the SDK's current activity.
 * getInstance refreshes the stored activity from InitManager before each use. The open and close
 * methods all read and replace the single progressDialog field, so a close dismisses whatever
 * dialog the last open built or reused. createDialog builds the dialog from the SDK's style and
 * layout resources, and switches its window to immersive full screen when hasNavBar reports a
 * navigation bar, with the qemu.hw.mainkeys system property able to override the framework
 * setting.
 */
package com.velrorex.oversea.sdk.base;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.res.Resources;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.velrorex.oversea.sdk.module.init.InitManager;

import java.lang.reflect.Method;

public class ProgressUtil {
    private static ProgressUtil instance;
    /**
     * The only dialog this class tracks; it is replaced only when it is absent or no longer
     * showing.
     */
    private Dialog progressDialog;
    private Activity mActivity;

    private ProgressUtil(Activity activity) {
        this.mActivity = activity;
    }

    /**
     * The activity is taken from InitManager on every call, so the no-argument open and close
     * follow the game's current activity.
     */
    public static ProgressUtil getInstance() {
        if (instance == null) {
            instance = new ProgressUtil(InitManager.getInstance().getActivity());
        }
        instance.mActivity = InitManager.getInstance().getActivity();
        return instance;
    }

    public void openProgressDialog() {

        EMALog.e("openProgressDialog");
        // Captured in a final local so the delayed close below targets this activity even if
        // getInstance later swaps mActivity.
        final Activity activity = mActivity;
        try {
            if (!(activity instanceof Activity)) {
                return;//传入的activity非法
            }
            if (progressDialog == null || !progressDialog.isShowing()) {
                progressDialog = ProgressUtil.createDialog(activity, false, "Loading...");
                if (progressDialog != null) {
                    progressDialog.setCancelable(false);
                }
            }
            // createDialog returns null for a finishing activity, and this check keeps show() from
            // being reached in that case.
            if (!activity.isFinishing()) {
                progressDialog.show();
            }

            // close automatically after 10 seconds
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    ProgressUtil.this.closeProgressDialog(activity);
                }
            }, 10000);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    public void openProgressDialog(Activity activity) {

        EMALog.e("openProgressDialog activity");
        try {
            if (!(activity instanceof Activity)) {
                return;//传入的activity非法
            }
            // A dialog that is still showing is reused, so it stays the one that close dismisses.
            // Otherwise a new one is built for the given activity.
            if (progressDialog == null || !progressDialog.isShowing()) {
                progressDialog = ProgressUtil.createDialog(activity, false, "Loading...");
                if (progressDialog != null) {
                    progressDialog.setCancelable(false);
                }
            }
            if (!activity.isFinishing()) {
                progressDialog.show();
            }

        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    public void closeProgressDialog(Activity activity) {
        EMALog.e("closeProgressDialog activity");
        try {
            if (!(activity instanceof Activity)) {
                return;//传入的activity非法
            }
            // Returns quietly when the activity is finishing or no dialog is showing, so a second
            // close, or one after the 10-second timer already fired, does nothing.
            if (activity == null || activity.isFinishing() || progressDialog == null || !progressDialog.isShowing()) {
                return;
            }
            progressDialog.dismiss();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static Dialog createDialog(Context context, boolean isTranslucent, String message) {
        // Callers must pass an Activity; any other Context fails this cast.
        Activity activity = (Activity) context;

        // A finishing activity gets null instead of a dialog, which the open methods check before
        // calling setCancelable.
        if (activity.isFinishing()) {
            return null;
        }
        Dialog progressDialog = new Dialog(context, ResourceUtil.getInstance(context).getIdentifier("ActionSheetDialogStyle", "style"));
        progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // With isTranslucent the whole window is drawn at 80% opacity; both open methods pass
        // false, so their dialogs stay opaque.
        if (isTranslucent) {
            WindowManager.LayoutParams lay = progressDialog.getWindow().getAttributes();
            lay.alpha = 0.8f;
            progressDialog.getWindow().setAttributes(lay);
        }
        View v = LayoutInflater.from(context).inflate(ResourceUtil.getInstance(context).getIdentifier("ema_dialoglayout", "layout"), null);// 得到加载view
        LinearLayout layout = (LinearLayout) v.findViewById(ResourceUtil.getInstance(context).getViewId("ll_dialog"));// 加载布局

        ProgressBar progressBar = (ProgressBar) v.findViewById(ResourceUtil.getInstance(context).getViewId("pb_progress_bar"));
        progressBar.setVisibility(View.VISIBLE);

        // Only the ll_dialog view, stretched to fill the dialog window, becomes the content.
        progressDialog.setContentView(layout, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));// 设置布局

        if (ProgressUtil.hasNavBar(context)) {
            hideBottomUIMenu(progressDialog.getWindow());
        }

        return progressDialog;
    }


    public void closeProgressDialog() {
        EMALog.e("closeProgressDialog");
        if (!(mActivity instanceof Activity)) {
            return;//传入的activity非法
        }
        // Acts on mActivity, which holds InitManager's activity as of the last getInstance call.
        if (mActivity == null || mActivity.isFinishing() || progressDialog == null) {
            return;
        }
        if (!progressDialog.isShowing()) {
            return;
        }
        progressDialog.dismiss();
    }

    protected static void hideBottomUIMenu(Window window) {
        // Immersive-sticky full screen: status and navigation bars are hidden, and after a swipe
        // reveals them they hide again on their own.
        int uiOptions = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                | View.SYSTEM_UI_FLAG_FULLSCREEN;

        window.getDecorView().setSystemUiVisibility(uiOptions);
        window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
    }

    public static boolean hasNavBar(Context context) {
        Resources res = context.getResources();
        // The framework's own setting for drawing an on-screen navigation bar; an id of 0 means
        // the resources lack it.
        int resourceId = res.getIdentifier("config_showNavigationBar", "bool", "android");
        if (resourceId != 0) {
            boolean hasNav = res.getBoolean(resourceId);
            // check override flag
            String sNavBarOverride = getNavBarOverride();
            // A property value of "1" declares hardware keys, so no bar; "0" forces a bar; null or
            // anything else keeps the config value. Example: config true with "1" returns false.
            if ("1".equals(sNavBarOverride)) {
                hasNav = false;
            } else if ("0".equals(sNavBarOverride)) {
                hasNav = true;
            }
            return hasNav;
        } else { // fallback
            // Without the config entry, a device with no permanent menu key is assumed to show a
            // navigation bar.
            return !ViewConfiguration.get(context).hasPermanentMenuKey();
        }
    }

    private static String getNavBarOverride() {
        String sNavBarOverride = null;
        try {
            // SystemProperties is a hidden platform class, so its get method is reached by
            // reflection; any failure leaves the result null.
            Class c = Class.forName("android.os.SystemProperties");
            Method m = c.getDeclaredMethod("get", String.class);
            m.setAccessible(true);
            sNavBarOverride = (String) m.invoke(null, "qemu.hw.mainkeys");
        } catch (Throwable e) {
        }
        return sNavBarOverride;
    }
}
