/*
 * Bridges Unity scripts to the Android permission flow: static entry points take a JSON request
 * string, read an optional "callbackid" (default -1) and hand the parsed object to
 * GrantDelegate.checkPermission with the current Unity activity. The audio and camera variants
 * first add localized dialog text to that object under fixed keys. Replies come back through
 * onAsyncCallResponse, which stamps the id into the result and sends it to the GameObject named in
 * Initialize, so Initialize has to run before a reply can reach a real target. GetPermissionState
 * is a synchronous query that does not go through GrantDelegate.
 */
package com.torbenix.launch;

import android.content.Context;
import android.util.Log;

import androidx.core.app.ActivityCompat;

import com.unity3d.player.UnityPlayer;

import org.json.JSONException;
import org.json.JSONObject;

public class GrantPlugin {
    /**
     * Target GameObject for UnitySendMessage; it stays empty until Initialize sets it, and every
     * reply reads this single static value.
     */
    private static String gameObjectName = "";

    public static void Initialize(String goName) {
        gameObjectName = goName;
        // Uses whatever activity Unity currently exposes; calling Initialize again overwrites the
        // name and calls initGrantManager again.
        GrantManager.initGrantManager(UnityPlayer.currentActivity);
    }

    public static int GetPermissionState(String permission) {
        // Holds the checkSelfPermission result unchanged; 0 is kept only if that call throws.
        int result = 0;
        try {
            result = ActivityCompat.checkSelfPermission(UnityPlayer.currentActivity,permission);
        } catch (Exception e) {
            e.printStackTrace();
        }

        Log.d("Unity", String.format("HasPermission : %s ? result: %d", permission, result));
        return result;
    }


    public static void CheckPermission(String content) {
        // A malformed string leaves this null, so the request is dropped with only a stack trace
        // and no reply is sent from here.
        JSONObject jsonObject = null;
        try {
            jsonObject = new JSONObject(content);
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (jsonObject != null) {
            // -1 is used when the key is absent or its value cannot be read as an int; for example
            // "abc" falls back to -1, while the string "7" is read as 7.
            int callbackID = -1;
            if (jsonObject.has("callbackid")) {
                try {
                    callbackID = jsonObject.getInt("callbackid");
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // The whole parsed request goes on, including callbackid and any other keys the caller
            // sent.
            GrantDelegate.checkPermission(UnityPlayer.currentActivity, callbackID, jsonObject, true);
        }
    }

    public static void CheckPermission_RecordAudio(String content) {
        Log.d("GrantPlugin", "CheckPermission_RecordAudio: "+content);
        // The application context is used only to read the string resources for the dialog keys
        // below.
        Context context = UnityPlayer.currentActivity.getApplicationContext();
        JSONObject jsonObject = null;
        try {
            jsonObject = new JSONObject(content);
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (jsonObject != null) {
            int callbackID = -1;
            if (jsonObject.has("callbackid")) {
                try {
                    callbackID = jsonObject.getInt("callbackid");
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // put replaces existing values, so these resource strings override any same-named keys
            // sent by the caller; rejectTitle and titleGoSet both take permission_title.
            try {
                jsonObject.put("msg", context.getString(R.string.permission_record_audio_msg));
                jsonObject.put("rejectMsg", context.getString(R.string.permission_record_audio_reject_msg));
                jsonObject.put("msgGoSet", context.getString(R.string.permission_record_audio_msg_go_set));
                jsonObject.put("title", context.getString(R.string.permission_common_title));
                jsonObject.put("okBtn", context.getString(R.string.permission_btn_ok));
                jsonObject.put("cancelBtn", context.getString(R.string.permission_btn_cancel));
                jsonObject.put("rejectTitle", context.getString(R.string.permission_title));
                jsonObject.put("rejectOkBtn", context.getString(R.string.permission_common_reject_ok_btn));
                jsonObject.put("rejectCancelBtn", context.getString(R.string.permission_common_reject_cancel_btn));
                jsonObject.put("titleGoSet", context.getString(R.string.permission_title));
                jsonObject.put("okBtnGoSet", context.getString(R.string.permission_go_setting_ok));
                jsonObject.put("cancelBtnGoSet", context.getString(R.string.permission_go_setting_cancel));
            } catch (JSONException e) {
                e.printStackTrace();
                // If any put fails, the method stops here without reaching GrantDelegate, and no
                // reply is sent from this method.
                return;
            }
            GrantDelegate.checkPermission(UnityPlayer.currentActivity, callbackID, jsonObject, true);
        }
    }

    public static void CheckPermission_Camera(String content) {
        Log.d("GrantPlugin", "CheckPermission_Camera: "+content);
        Context context = UnityPlayer.currentActivity.getApplicationContext();
        JSONObject jsonObject = null;
        try {
            jsonObject = new JSONObject(content);
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (jsonObject != null) {
            int callbackID = -1;
            if (jsonObject.has("callbackid")) {
                try {
                    callbackID = jsonObject.getInt("callbackid");
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // Same key set as the audio variant; only msg, rejectMsg and msgGoSet differ, using
            // the camera strings.
            try {
                jsonObject.put("msg", context.getString(R.string.permission_camera_msg));
                jsonObject.put("rejectMsg", context.getString(R.string.permission_camera_reject_msg));
                jsonObject.put("msgGoSet", context.getString(R.string.permission_camera_msg_go_set));
                jsonObject.put("title", context.getString(R.string.permission_common_title));
                jsonObject.put("okBtn", context.getString(R.string.permission_btn_ok));
                jsonObject.put("cancelBtn", context.getString(R.string.permission_btn_cancel));
                jsonObject.put("rejectTitle", context.getString(R.string.permission_title));
                jsonObject.put("rejectOkBtn", context.getString(R.string.permission_common_reject_ok_btn));
                jsonObject.put("rejectCancelBtn", context.getString(R.string.permission_common_reject_cancel_btn));
                jsonObject.put("titleGoSet", context.getString(R.string.permission_title));
                jsonObject.put("okBtnGoSet", context.getString(R.string.permission_go_setting_ok));
                jsonObject.put("cancelBtnGoSet", context.getString(R.string.permission_go_setting_cancel));
            } catch (JSONException e) {
                e.printStackTrace();
                return;
            }
            GrantDelegate.checkPermission(UnityPlayer.currentActivity, callbackID, jsonObject, true);
        }
    }

    public static void onAsyncCallResponse(int callbackID, JSONObject json, String retType) {
        try {
            // put overwrites any callbackid already in json and changes the caller's object in
            // place; for example, id 7 appears as "callbackid":7 in the sent string.
            json.put("callbackid", callbackID);
        } catch (Exception e) {
            e.printStackTrace();
        }

        String result = json.toString();
        Log.d("Grant", String.format("AsyncCallResponse: CID: %d JSON: %s", callbackID, result));
        // Unity delivers the string to a method named onCheckPermissionResult on the GameObject
        // set in Initialize.
        UnityPlayer.UnitySendMessage(gameObjectName, "onCheckPermissionResult", result);
    }
}
