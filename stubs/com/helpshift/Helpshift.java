package com.helpshift;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;

import java.util.Map;

/**
 * Stand-in for Helpshift (not served): the support conversation. install keeps the app's
 * platform id and domain, login the user id, and showConversation shows, in place of the chat,
 * who the conversation is for and the custom issue fields it was given.
 */
public class Helpshift {
    private static String domain;
    private static String userId;

    public static void install(Application application, String platformId, String domainName, Map<String, Object> config) {
        domain = domainName;
    }

    /** False when the details give no user id. */
    public static boolean login(Map<String, String> userDetails) {
        String id = userDetails.get("userId");
        if (id == null || id.isEmpty()) {
            return false;
        }
        userId = id;
        return true;
    }

    public static void logout() {
        userId = null;
    }

    public static void showConversation(Activity activity, Map<String, Object> config) {
        if (domain == null) {
            return;
        }
        new AlertDialog.Builder(activity).setTitle("Support: " + domain)
                .setMessage("User: " + (userId == null ? "anonymous" : userId) + "\n" + config.get("cifs"))
                .setPositiveButton("Close", null).show();
    }
}
