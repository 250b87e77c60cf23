/*
 * Holds one shared instance that stores an activity and its application context in Initialize. It
 * then picks the essential permission list for the running Android version, builds dialog text
 * from string resources and hands both to a new GrantDelegate along with the caller's callback.
 * The caller learns the outcome only through that callback.
 */
package com.torbenix.launch;

import android.app.Activity;
import android.content.Context;
import android.os.Build;

public class PermissionCheckUtils {
    /**
     * Created eagerly when the class loads; its fields stay null until Initialize runs.
     */
    private static final PermissionCheckUtils mInstance = new PermissionCheckUtils();

    Activity mActivity;
    Context mContext;

    public static PermissionCheckUtils getInstance() {
        return mInstance;
    }


    public void Initialize(Activity activity){
        mActivity = activity;
        mContext = activity.getApplicationContext();
    }

    /**
     * 检查必要权限，需要提前初始化
     */
    public void CheckEssentialPermission(GrantDelegate.Callback callback) {
        // Unlike LaunchActivity, the Android 13+ case reads a dedicated permission_essential_33
        // array instead of using an empty set.
        String[] permissionArr;

        // Both conditions must hold, so a device on API 33 with an app targeting 31 falls to the
        // permission_essential_30 list.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
                mContext.getApplicationInfo().targetSdkVersion >= Build.VERSION_CODES.TIRAMISU) {
            permissionArr =  mContext.getResources().getStringArray(R.array.permission_essential_33);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            permissionArr =  mContext.getResources().getStringArray(R.array.permission_essential_30);
        } else {
            permissionArr =  mContext.getResources().getStringArray(R.array.permission_essential);
        }

        // Same resource strings as LaunchActivity.requestPermission, so both paths show identical
        // dialogs.
        GrantDelegate.DialogSettings dialogSettings = new GrantDelegate.DialogSettings();
        dialogSettings.title = mContext.getString(R.string.permission_title);
        dialogSettings.msg = mContext.getString(R.string.permission_msg);
        dialogSettings.okBtn = mContext.getString(R.string.permission_btn_ok);
        dialogSettings.cancelBtn = mContext.getString(R.string.permission_btn_cancel);
        dialogSettings.rejectTitle = mContext.getString(R.string.permission_reject_title);
        dialogSettings.rejectMsg = mContext.getString(R.string.permission_reject_msg);
        dialogSettings.rejectOkBtn = mContext.getString(R.string.permission_reject_ok_btn);
        dialogSettings.rejectCancelBtn = mContext.getString(R.string.permission_reject_cancel_btn);
        dialogSettings.titleGoSet = mContext.getString(R.string.permission_go_setting_title);
        dialogSettings.msgGoSet = mContext.getString(R.string.permission_go_setting_msg);
        dialogSettings.okBtnGoSet = mContext.getString(R.string.permission_go_setting_ok);
        dialogSettings.cancelBtnGoSet = mContext.getString(R.string.permission_go_setting_cancel);

        // Calls GrantDelegate's four-argument instance method, not the static five-argument form
        // with the trailing flag used elsewhere.
        new GrantDelegate().checkPermission(mActivity, dialogSettings, permissionArr, callback);
    }

}
