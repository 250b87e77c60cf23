/*
 * Static entry point for permission checks and requests, shared by every GrantDelegate. A check
 * reads the current state and reports each permission at once through a GrantCallback. A request
 * stores its callback under a new request code and asks the system through the headless
 * GrantFragment or GrantActivity. onRequestPermissionsResult then reports each permission to the
 * stored callback and drops it. A denial counts as never-ask when
 * shouldShowRequestPermissionRationale returns false, and as a plain deny otherwise.
 */
package com.torbenix.launch;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.util.Log;
import android.util.SparseArray;

import androidx.core.app.ActivityCompat;

import java.util.ArrayList;
import java.util.Arrays;

public class GrantManager {
    public static final String REQUEST_PERMISSIONS = "requestPermission";
    public static final String REQUEST_CODE = "requestCode";

    /**
     * Last code handed out; it starts at -1 so that the first code is 0.
     */
    private static int mRequestCode = -1;
    /**
     * Pending request callbacks keyed by request code; an entry is removed only when a result with
     * that code arrives.
     */
    private static SparseArray<GrantCallback> mCallbacks = new SparseArray<>();
    /**
     * Set by initGrantManager and reset by clearFragment; requests use it only while its activity
     * is alive.
     */
    private static GrantFragment mGrantFragment = null;

    public static void initGrantManager(Activity activity) {
        mGrantFragment = GrantFragment.CreateGrantFragment(activity);
    }

    public static void clearFragment() {
        mGrantFragment = null;
    }

    /**
     * 检查授权，不弹出对话框
     *
     * @param activity    调用的activity
     * @param permissions 检查的权限，如：android.Manifest.permission.WRITE_EXTERNAL_STORAGE
     * @param callback    回调函数，会返回 onGranted，onDeny，onDenyNeverAsk，详见GrantCallback
     */
    public static void checkPermissions(Activity activity, String[] permissions, GrantCallback callback) {
        // A null argument returns without calling the callback at all.
        if (activity == null || permissions == null || callback == null) {
            return;
        }

        checkPermissions23(activity, permissions, callback);
    }

    private static void checkPermissionsBefore23(Activity activity, String[] permissions, GrantCallback callback) {
        for (String permission : permissions) {
            callback.onGranted(permission);
        }
    }

    private static void checkPermissions23(Activity activity, String[] permissions, GrantCallback callback) {
        // An empty list still yields one onGranted with an empty name, so a caller waiting for
        // results still gets a signal.
        if (permissions.length == 0) {
            callback.onGranted("");
            return;
        }

        for (String permission : permissions) {
            int result;
            try {
                result = ActivityCompat.checkSelfPermission(activity, permission);
            } catch (Exception e) {
                e.printStackTrace();
                // If the lookup throws, the permission is treated as granted.
                result = PackageManager.PERMISSION_GRANTED;
            }
            if (result == PackageManager.PERMISSION_GRANTED) {
                Log.d("Unity", "checkPermissions23 Granted");
                callback.onGranted(permission);
            } else {
                if (ActivityCompat.shouldShowRequestPermissionRationale(activity, permission) == false) {
                    Log.d("Unity", "checkPermissions23 onDenyNeverAsk");
                    callback.onDenyNeverAsk(permission);
                } else {
                    Log.d("Unity", "checkPermissions23 onDeny");
                    callback.onDeny(permission);
                }
            }
        }

    }

    /**
     * 请求授权，弹出对话框
     *
     * @param activity    调用的activity
     * @param permissions 检查的权限，如：android.Manifest.permission.WRITE_EXTERNAL_STORAGE
     * @param callback    回调函数，会返回 onGranted，onDeny，onDenyNeverAsk，详见GrantCallback
     */
    public static void requestPermissions(Activity activity, String[] permissions, GrantCallback callback, boolean isFragHandle) {
        // Copied into an ArrayList because both request hosts take a list.
        ArrayList<String> permissionsList = new ArrayList<String>(Arrays.asList(permissions));

        int requestCode = generateRequestCode();
        // Stored before dispatch, so the result can find it whichever host handles the request.
        mCallbacks.put(requestCode, callback);

        // Without a live, attached fragment (before Initialize, or after the activity was
        // re-created) the request goes through GrantActivity instead.
        if (isFragHandle && mGrantFragment != null && mGrantFragment.getActivity() != null && !mGrantFragment.getActivity().isDestroyed()) {
            mGrantFragment.ProcessRequests(permissionsList, requestCode);
        } else {
            Intent intent = new Intent();
            intent.setClass(activity, GrantActivity.class);
            intent.putStringArrayListExtra(GrantManager.REQUEST_PERMISSIONS, permissionsList);
            intent.putExtra(GrantManager.REQUEST_CODE, requestCode);
            activity.startActivity(intent);
        }
    }

    public static void onRequestPermissionsResult(Activity activity, int requestCode, String[] permissions, int[] grantResults) {
        // Unknown codes are ignored; grantResults is read at the same index as permissions.
        GrantCallback callback = mCallbacks.get(requestCode);
        if (callback != null) {
            for (int i = 0; i < permissions.length; i++) {
                String permission = permissions[i];
                if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                    callback.onGranted(permission);
                } else {
                    if (ActivityCompat.shouldShowRequestPermissionRationale(activity, permission) == false) {
                        callback.onDenyNeverAsk(permission);
                    } else {
                        callback.onDeny(permission);
                    }
                }
            }
            mCallbacks.remove(requestCode);
        }
    }

    /**
     * Cycles through 0 to 300: from 300 the increment gives 301, which wraps to 0. A code is
     * reused after 301 requests, and put then replaces any callback still pending under it.
     */
    private static int generateRequestCode() {
        mRequestCode++;
        if (mRequestCode > 300) {
            mRequestCode = 0;
        }
        return mRequestCode;
    }
}
