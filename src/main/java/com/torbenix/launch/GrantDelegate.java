/*
 * Runs a runtime-permission check for a set of permissions and reports one overall outcome,
 * walking through request, reject and app-settings dialogs until every permission is granted or
 * the user stops. A silent check through GrantManager sorts each permission into granted, denied
 * or never-ask. When the last result arrives, a verdict step moves the denied ones back into
 * mCheckingPermissions and shows the next dialog. Confirming a dialog either issues a real request
 * or opens the app settings screen, and the static onResume re-checks every delegate waiting
 * there. The three working lists are shared by all these steps, and the caller's Callback receives
 * its outcome on the main thread, once.
 */
package com.torbenix.launch;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.Log;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GrantDelegate {
    /**
     * Overall outcome for the whole permission set; after the first call mCallback is null, so any
     * later outcome for the same check is dropped.
     */
    public interface Callback{
        void onGranted();
        void onDeny();
        void onDenyNeverAsk();
    }

    /**
     * Every method has an empty body, so each outcome passed to it is dropped.
     */
    public static class MyGrantCallback implements GrantCallback {
        @Override
        public void onGranted(String permission) {

        }

        @Override
        public void onDeny(String permission) {

        }

        @Override
        public void onDenyNeverAsk(String permission) {

        }
    }

    /**
     * Dialog texts. The empty defaults matter: an empty cancelBtn or rejectCancelBtn hides that
     * button, and because the dialogs are not cancelable only the confirm path remains. An empty
     * confirm text, or an empty cancelBtnGoSet, shows the system's OK or Cancel instead, so no
     * dialog is left without a way out.
     */
    public static class DialogSettings{
        /**
         * Texts for the first request dialog, shown after the silent check finds denials and again
         * after a return from settings with only plain denials left.
         */
        public String title = "";
        public String msg = "";
        public String okBtn = "";
        public String cancelBtn = "";

        /**
         * Texts for the dialog shown when a real request ends in plain denials; its confirm asks
         * the system again.
         */
        public String rejectTitle = "";
        public String rejectMsg = "";
        public String rejectOkBtn = "";
        public String rejectCancelBtn = "";

        /**
         * Texts for the dialog shown once any permission comes back as never-ask; its confirm
         * opens the app settings screen.
         */
        public String titleGoSet = "";
        public String msgGoSet = "";
        public String okBtnGoSet = "";
        public String cancelBtnGoSet = "";
    }

    /**
     * Permissions still awaiting a result in the current step; each result removes one entry and
     * the step's verdict runs when the list becomes empty. Verdict steps refill it with the denied
     * permissions before the next dialog.
     */
    private ArrayList<String> mCheckingPermissions = new ArrayList<>();
    /**
     * Denied permissions for which shouldShowRequestPermissionRationale returned true; emptied
     * once they are copied back into the checking list.
     */
    private ArrayList<String> mDenyPermissions = new ArrayList<>();
    /**
     * Denied permissions for which the rationale check returned false; in every verdict after a
     * real request they take priority over plain denials.
     */
    private ArrayList<String> mDenyNeverAskPermissions = new ArrayList<>();
    /**
     * Caller's outcome listener; set to null after the first outcome is delivered.
     */
    private Callback mCallback = null;
    private Activity mActivity = null;

    /**
     * Read directly by every dialog; the JSON entry point always passes a freshly built instance.
     */
    private DialogSettings mDialogSettings = null;

    /**
     * When true, real requests go through the headless GrantFragment if it is still attached;
     * otherwise GrantManager starts GrantActivity.
     */
    private boolean mShouldFragmentHandle = false;

    protected static void log(String msg) {
        Log.d("GrantDelegate", msg);
    }

    /**
     * Delegates that opened the app settings screen and wait for the activity to resume; shared
     * across all instances and created lazily by goSetting.
     */
    private static ArrayList<GrantDelegate> mWaitResumeDelegate = null;
    public static void onResume()
    {
        // A Handler on the main looper, so the re-checks and the dialogs they may show run on the
        // main thread.
        Handler uiThread = new Handler(Looper.getMainLooper());
        uiThread.post(new Runnable() {
            @Override
            public void run() {
                if(mWaitResumeDelegate != null)
                {
                    for (GrantDelegate it : mWaitResumeDelegate)
                    {
                        it.onSettingBack();
                    }
                    // Dropping the list after the loop means each waiting delegate is re-checked
                    // once per resume; one that opens settings again registers in a new list.
                    mWaitResumeDelegate.clear();
                    mWaitResumeDelegate = null;
                }
            }
        });
    }

    /**
     * Empties both denial lists but not mCheckingPermissions, so verdict steps call it only after
     * copying the denials back.
     */
    private void clearPermissions()
    {
        mDenyNeverAskPermissions.clear();
        mDenyPermissions.clear();
    }

    /**
     * Returns this so the static entry points can chain it onto the constructor.
     */
    private GrantDelegate setFragmentHandle(boolean shouldFragHandle)
    {
        mShouldFragmentHandle = shouldFragHandle;
        return this;
    }

    /**
     * Entry point for JSON requests: reads the permissions array and optional dialog texts, then
     * answers through GrantPlugin.onAsyncCallResponse with the caller's cbid and ret "0" for
     * granted, "1" for denied or "2" for never-ask.
     */
    public static void checkPermission(Activity activity, final int cbid, JSONObject arg, boolean shouldFragmentHandle)
    {
        String[] permissions;
        try {
            // With no permissions key, or one that cannot be read, the method returns and no
            // response is ever sent for cbid.
            if (!arg.has("permissions"))
            {
                return;
            }

            JSONArray permissionsArg = arg.getJSONArray("permissions");
            permissions = new String[permissionsArg.length()];
            for (int i = 0; i < permissionsArg.length(); i++)
            {
                permissions[i] = permissionsArg.getString(i);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            return;
        }

        DialogSettings settings = new DialogSettings();

        // A JSONException here stops reading the remaining texts; those keep their empty defaults
        // and the check still runs.
        try {
            // info
            if(arg.has("title")) {
                settings.title = arg.getString("title");
                log("checkPermission-title " + settings.title);
            }
            if(arg.has("msg")){
                settings.msg = arg.getString("msg");
                log("checkPermission-msg " + settings.msg);
            }
            if(arg.has("okBtn")){
                settings.okBtn = arg.getString("okBtn");
                log("checkPermission-okBtn " + settings.okBtn);
            }
            if(arg.has("cancelBtn")){
                settings.cancelBtn = arg.getString("cancelBtn");
                log("checkPermission-cancelBtn " + settings.cancelBtn);
            }

            // reject
            if(arg.has("rejectTitle")) {
                settings.rejectTitle = arg.getString("rejectTitle");
                log("checkPermission-rejectTitle " + settings.rejectTitle);
            }
            if(arg.has("rejectMsg")){
                settings.rejectMsg = arg.getString("rejectMsg");
                log("checkPermission-rejectMsg " + settings.rejectMsg);
            }
            if(arg.has("rejectOkBtn")){
                settings.rejectOkBtn = arg.getString("rejectOkBtn");
                log("checkPermission-rejectOkBtn " + settings.rejectOkBtn);
            }
            if(arg.has("rejectCancelBtn")){
                settings.rejectCancelBtn = arg.getString("rejectCancelBtn");
                log("checkPermission-rejectCancelBtn " + settings.rejectCancelBtn);
            }

            // go set
            if(arg.has("titleGoSet")) {
                settings.titleGoSet = arg.getString("titleGoSet");
                log("checkPermission-titleGoSet " + settings.titleGoSet);
            }
            if(arg.has("msgGoSet")){
                settings.msgGoSet = arg.getString("msgGoSet");
                log("checkPermission-msgGoSet " + settings.msgGoSet);
            }
            if(arg.has("okBtnGoSet")){
                settings.okBtnGoSet = arg.getString("okBtnGoSet");
                log("checkPermission-okBtnGoSet " + settings.okBtnGoSet);
            }
            if(arg.has("cancelBtnGoSet")){
                settings.cancelBtnGoSet = arg.getString("cancelBtnGoSet");
                log("checkPermission-cancelBtnGoSet " + settings.cancelBtnGoSet);
            }
        } catch(JSONException e) {
            e.printStackTrace();
        }

        // A new delegate per call, so its lists and callback are never shared with another check.
        GrantDelegate delegate = new GrantDelegate().setFragmentHandle(shouldFragmentHandle);

        Callback callback = new Callback() {
            @Override
            public void onGranted() {
                try {
                    JSONObject ret = new JSONObject();
                    ret.put("ret", "0" );
                    GrantPlugin.onAsyncCallResponse(cbid, ret, null);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onDeny() {
                try {
                    JSONObject ret = new JSONObject();
                    ret.put("ret", "1" );
                    GrantPlugin.onAsyncCallResponse(cbid, ret, null);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onDenyNeverAsk() {
                try {
                    JSONObject ret = new JSONObject();
                    ret.put("ret", "2" );
                    GrantPlugin.onAsyncCallResponse(cbid, ret, null);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        };
        // Starts the flow; the outcome arrives later through the callback above.
        delegate.checkPermission(activity, settings, permissions, callback);
    }

    /**
     * Typed entry point for callers that supply their own texts and listener; it follows the same
     * flow as the JSON one.
     */
    public static void checkPermission(Activity activity, DialogSettings settings, String[] permissions, Callback callback, boolean shouldFragmentHandle)
    {
        GrantDelegate delegate = new GrantDelegate().setFragmentHandle(shouldFragmentHandle);
        delegate.checkPermission(activity, settings, permissions, callback);
    }

    /**
     * Starts a check. The permissions are appended to whatever mCheckingPermissions holds, which
     * is empty on a fresh delegate. Example: with CAMERA granted and RECORD_AUDIO denied, the
     * silent check leaves RECORD_AUDIO in a denial list and checkResult shows the request dialog
     * for it.
     */
    public void checkPermission(Activity activity, DialogSettings settings, String[] permissions, Callback callback)
    {
        mActivity = activity;
        mCallback = callback;
        mDialogSettings = settings;

        mCheckingPermissions.addAll(Arrays.asList(permissions));
        checkPermission();
    }

    /**
     * Runs when the user cancels the request dialog: checks the remaining permissions again
     * without asking and ends the flow through checkRequestCallback.
     */
    private void checkPermissionCallback()
    {
        String[] permissionArr = listToArray(mCheckingPermissions);
        GrantManager.checkPermissions(mActivity, permissionArr, new GrantCallback() {
            @Override
            public void onGranted(String permission) {
                Log.d("Unity", "onGranted:" + permission);
                // Each result removes its permission, and the one that empties the list triggers
                // the verdict, so the verdict runs once as long as every listed permission gets a
                // result.
                mCheckingPermissions.remove(permission);
                if(mCheckingPermissions.size() == 0)
                {
                    checkRequestCallback();
                }
            }

            @Override
            public void onDeny(String permission) {
                Log.d("Unity", "onDeny:" + permission);
                mCheckingPermissions.remove(permission);
                mDenyPermissions.add(permission);
                if(mCheckingPermissions.size() == 0)
                {
                    checkRequestCallback();
                }
            }

            @Override
            public void onDenyNeverAsk(String permission) {
                Log.d("Unity", "onDenyNeverAsk:" + permission);
                mCheckingPermissions.remove(permission);
                mDenyNeverAskPermissions.add(permission);
                if(mCheckingPermissions.size() == 0)
                {
                    checkRequestCallback();
                }
            }
        });
    }

    /**
     * First silent check. GrantManager reports each result synchronously inside its loop, so
     * checkResult runs before this call returns. With an empty list GrantManager reports
     * onGranted(""); removing "" finds nothing, the list is already empty, and checkResult reports
     * granted.
     */
    private void checkPermission()
    {
        String[] permissionArr = listToArray(mCheckingPermissions);
        GrantManager.checkPermissions(mActivity, permissionArr, new GrantCallback() {
            @Override
            public void onGranted(String permission) {
                Log.d("Unity", "onGranted:" + permission);
                mCheckingPermissions.remove(permission);
                if(mCheckingPermissions.size() == 0)
                {
                    checkResult();
                }
            }

            @Override
            public void onDeny(String permission) {
                Log.d("Unity", "onDeny:" + permission);
                mCheckingPermissions.remove(permission);
                mDenyPermissions.add(permission);
                if(mCheckingPermissions.size() == 0)
                {
                    checkResult();
                }
            }

            @Override
            public void onDenyNeverAsk(String permission) {
                Log.d("Unity", "onDenyNeverAsk:" + permission);
                mCheckingPermissions.remove(permission);
                mDenyNeverAskPermissions.add(permission);
                if(mCheckingPermissions.size() == 0)
                {
                    checkResult();
                }
            }
        });
    }

    /**
     * Real system request for the permissions in mCheckingPermissions. The results come back later
     * through GrantManager.onRequestPermissionsResult and end in checkRequestResult.
     */
    private void requestPermission()
    {
        // If the reflection lookup of ActivityCompat.requestPermissions fails, this step reports
        // granted without asking the system.
        if (isVersion23() == false || checkRequestPermissionMethod() == false)
        {
            onUIThreadGranted();
            return;
        }

        String[] permissionArr = listToArray(mCheckingPermissions);
        Log.d("Unity", String.format("Grant request permission, frag? %b", mShouldFragmentHandle));
        // mShouldFragmentHandle selects the headless fragment or GrantActivity as the host of the
        // request.
        GrantManager.requestPermissions(mActivity, permissionArr, new GrantCallback() {
            @Override
            public void onGranted(String permission) {
                Log.d("Unity", "onGranted:" + permission);
                mCheckingPermissions.remove(permission);
                if(mCheckingPermissions.size() == 0)
                {
                    checkRequestResult();
                }
            }

            @Override
            public void onDeny(String permission) {
                Log.d("Unity", "onDeny:" + permission);
                mCheckingPermissions.remove(permission);
                mDenyPermissions.add(permission);
                if(mCheckingPermissions.size() == 0)
                {
                    checkRequestResult();
                }
            }

            @Override
            public void onDenyNeverAsk(String permission) {
                Log.d("Unity", "onDenyNeverAsk:" + permission);
                mCheckingPermissions.remove(permission);
                mDenyNeverAskPermissions.add(permission);
                if(mCheckingPermissions.size() == 0)
                {
                    checkRequestResult();
                }
            }
        }, mShouldFragmentHandle);
    }

    /**
     * Verdict of the first silent check: any denial of either kind moves all denied permissions
     * back into mCheckingPermissions and shows the request dialog, and no denial means granted.
     * Never-ask and plain denials are treated alike here; the difference matters only after the
     * real request.
     */
    private void checkResult() {
        if(mDenyNeverAskPermissions.size() > 0 || mDenyPermissions.size() > 0)
        {
            mCheckingPermissions.addAll(mDenyNeverAskPermissions);
            mCheckingPermissions.addAll(mDenyPermissions);
            clearPermissions();
            showRequestDialog();
        }
        else
        {
            onUIThreadGranted();
        }
    }

    /**
     * Final verdict after a cancelled request dialog, with no further dialog: one never-ask
     * outweighs any number of plain denials. Example: CAMERA granted, RECORD_AUDIO denied and
     * ACCESS_FINE_LOCATION never-ask gives onDenyNeverAsk.
     */
    private void checkRequestCallback()
    {
        if(mDenyNeverAskPermissions.size() > 0)
        {
            onUIThreadDenyNeverAsk();
        }
        else if(mDenyPermissions.size() > 0)
        {
            onUIThreadDeny();
        }
        else
        {
            onUIThreadGranted();
        }
    }

    /**
     * Verdict after a real request. Any never-ask sends every still-denied permission, plain ones
     * included, to the settings dialog; only plain denials lead to the reject dialog, whose
     * confirm requests again.
     */
    private void checkRequestResult() {
        if (mDenyNeverAskPermissions.size() > 0)
        {
            mCheckingPermissions.addAll(mDenyNeverAskPermissions);
            if(mDenyPermissions.size() > 0)
            {
                mCheckingPermissions.addAll(mDenyPermissions);
            }
            // The denials are copied back before this clear, so the next request or settings
            // re-check covers exactly these permissions.
            clearPermissions();
            showGoSettingDialog();
        }
        else if (mDenyPermissions.size() > 0)
        {
            mCheckingPermissions.addAll(mDenyPermissions);
            clearPermissions();
            showRejectDialog();
        }
        else
        {
            onUIThreadGranted();
        }

    }

    /**
     * Verdict after a return from settings. It uses the same never-ask rule as checkRequestResult,
     * but plain denials go back to the first request dialog, whose cancel ends the flow through
     * checkPermissionCallback.
     */
    private void checkSettingBackResult() {
        if (mDenyNeverAskPermissions.size() > 0)
        {
            mCheckingPermissions.addAll(mDenyNeverAskPermissions);
            if(mDenyPermissions.size() > 0)
            {
                mCheckingPermissions.addAll(mDenyPermissions);
            }
            clearPermissions();
            showGoSettingDialog();
        }
        else if (mDenyPermissions.size() > 0)
        {
            mCheckingPermissions.addAll(mDenyPermissions);
            clearPermissions();
            showRequestDialog();
        }
        else
        {
            onUIThreadGranted();
        }
    }

    /**
     * Confirm makes the real request; cancel re-checks silently and reports the final outcome.
     * Because the dialog is not cancelable, one of these buttons must be pressed.
     */
    private void showRequestDialog()
    {
        AlertDialog.Builder dialog = new AlertDialog.Builder(mActivity);
        dialog.setTitle(mDialogSettings.title)
                .setMessage(mDialogSettings.msg)
                .setPositiveButton(orDefault(mDialogSettings.okBtn, android.R.string.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        requestPermission();
                    }
                });

        if (mDialogSettings.cancelBtn.isEmpty() == false)
        {
            dialog.setNegativeButton(mDialogSettings.cancelBtn, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    checkPermissionCallback();
                }
            });
        }

        dialog.setCancelable(false).show();
    }
    /**
     * Shown after a real request ends in plain denials. Confirm requests again, which repeats for
     * as long as the user keeps denying; cancel reports deny.
     */
    private void showRejectDialog()
    {
        AlertDialog.Builder dialog = new AlertDialog.Builder(mActivity);
        dialog.setTitle(mDialogSettings.rejectTitle)
                .setMessage(mDialogSettings.rejectMsg)
                .setPositiveButton(orDefault(mDialogSettings.rejectOkBtn, android.R.string.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        requestPermission();
                    }
                });
        if (mDialogSettings.rejectCancelBtn.isEmpty() == false)
        {
            dialog.setNegativeButton(mDialogSettings.rejectCancelBtn, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    onUIThreadDeny();
                }
            });
        }
        dialog.setCancelable(false).show();
    }
    /**
     * Shown for permanent denial. Confirm opens app settings and cancel reports never-ask. The
     * negative button is always added, with the system's Cancel when its text is empty.
     */
    private void showGoSettingDialog()
    {
        AlertDialog.Builder dialog = new AlertDialog.Builder(mActivity);
        dialog.setTitle(mDialogSettings.titleGoSet)
                .setMessage(mDialogSettings.msgGoSet)
                .setPositiveButton(orDefault(mDialogSettings.okBtnGoSet, android.R.string.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        goSetting();
                    }
                })
                .setNegativeButton(orDefault(mDialogSettings.cancelBtnGoSet, android.R.string.cancel),new DialogInterface.OnClickListener(){
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        onUIThreadDenyNeverAsk();
                    }
                })
                .setCancelable(false).show();
    }

    /**
     * Opens this app's details screen in system settings. Registration for the re-check happens
     * only after startActivity returns; if starting throws, the delegate is not registered and
     * deny is reported instead.
     */
    private void goSetting()
    {
        try
        {
            Intent intent = new Intent();
            intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            Uri uri = Uri.fromParts("package", mActivity.getPackageName(), null);
            intent.setData(uri);
            mActivity.startActivity(intent);

            // re-checked in onResume once the user returns from the settings screen
            if(mWaitResumeDelegate == null) {
                mWaitResumeDelegate = new ArrayList<>();
            }
            mWaitResumeDelegate.add(this);
        }
        catch(Exception e)
        {
            e.printStackTrace();
            onUIThreadDeny();
        }
    }

    /**
     * Silent re-check of the permissions carried into the settings dialog; when the last result
     * arrives, checkSettingBackResult picks the next dialog or the outcome.
     */
    private void onSettingBack()
    {
        String[] permissionArr = listToArray(mCheckingPermissions);
        GrantManager.checkPermissions(mActivity, permissionArr, new GrantCallback() {
            @Override
            public void onGranted(String permission) {
                mCheckingPermissions.remove(permission);
                if(mCheckingPermissions.size() == 0)
                {
                    checkSettingBackResult();
                }
            }

            @Override
            public void onDeny(String permission) {
                mCheckingPermissions.remove(permission);
                mDenyPermissions.add(permission);
                if(mCheckingPermissions.size() == 0)
                {
                    checkSettingBackResult();
                }
            }

            @Override
            public void onDenyNeverAsk(String permission) {
                mCheckingPermissions.remove(permission);
                mDenyNeverAskPermissions.add(permission);
                if(mCheckingPermissions.size() == 0)
                {
                    checkSettingBackResult();
                }
            }
        });
    }

    /**
     * Posts the outcome to the main thread and then clears mCallback, so whichever outcome runs
     * first is the only one the caller sees.
     */
    private void onUIThreadGranted()
    {
        Handler uiThread = new Handler(Looper.getMainLooper());
        uiThread.post(new Runnable() {
            @Override
            public void run() {
                if (mCallback != null)
                {
                    mCallback.onGranted();
                    mCallback = null;
                }
            }
        });
    }
    /**
     * Same main-thread, single delivery as onUIThreadGranted, reporting a plain denial.
     */
    private void onUIThreadDeny()
    {
        Handler uiThread = new Handler(Looper.getMainLooper());
        uiThread.post(new Runnable() {
            @Override
            public void run() {
                if (mCallback != null)
                {
                    mCallback.onDeny();
                    mCallback = null;
                }
            }
        });
    }
    /**
     * Same main-thread, single delivery as onUIThreadGranted, reporting never-ask.
     */
    private void onUIThreadDenyNeverAsk()
    {
        Handler uiThread = new Handler(Looper.getMainLooper());
        uiThread.post(new Runnable() {
            @Override
            public void run() {
                if (mCallback != null)
                {
                    mCallback.onDenyNeverAsk();
                    mCallback = null;
                }
            }
        });
    }

    /**
     * Looks up ActivityCompat.requestPermissions(Activity, String[], int) by reflection; any
     * exception, such as a class or method that cannot be found, yields false.
     */
    private  boolean checkRequestPermissionMethod()
    {
        boolean hasMethod = false;
        try
        {
            Class clazz = Class.forName("androidx.core.app.ActivityCompat");
            Method m = clazz.getDeclaredMethod("requestPermissions",new Class[]{Activity.class,String[].class, int.class});
            if(clazz != null && m != null)
            {
                hasMethod = true;
            }
        }
        catch( Exception e )
        {
            e.printStackTrace();
        }
        return  hasMethod;
    }
    /**
     * An empty button text would hide the button, so it falls back to the given system text.
     */
    private String orDefault(String text, int defaultId)
    {
        return text.isEmpty() ? mActivity.getString(defaultId) : text;
    }
    /**
     * Copies into a new array, so GrantManager's loops are unaffected when the callbacks remove
     * entries from the list.
     */
    private String[] listToArray(List<String> list)
    {
        return list.toArray(new String[list.size()]);
    }
    /**
     * Returns true, so in requestPermission only the reflection lookup decides.
     */
    private static boolean isVersion23()
    {
        return true;
    }
}
