package com.vk.id;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.widget.EditText;

import androidx.lifecycle.LifecycleOwner;

import com.vk.id.auth.VKIDAuthCallback;
import com.vk.id.auth.VKIDAuthParams;
import com.vk.id.logout.VKIDLogoutCallback;
import com.vk.id.logout.VKIDLogoutFail;
import com.vk.id.logout.VKIDLogoutParams;

import java.util.Locale;
import java.util.UUID;

/**
 * Stand-in for VK ID (not served): sign-in and sign-out. Instead of VK's page, authorize asks for
 * the user's e-mail in a dialog over the activity (text field android:id/edit, buttons "Sign in"
 * android:id/button1 and "Cancel" android:id/button2). Sign in answers onAuth with a token for that
 * user (its id follows from the e-mail, a new token each time); Cancel answers onFail, as VK ID
 * does.
 */
public class VKID {
    public static final Companion Companion = new Companion();

    private static VKID instance;
    private volatile AccessToken accessToken;

    public static final class Companion {
        public void init(Context context) {
            synchronized (VKID.class) {
                if (instance == null) {
                    instance = new VKID();
                }
            }
        }

        public VKID getInstance() {
            if (instance == null) {
                throw new IllegalStateException("VKID is not initialized");
            }
            return instance;
        }
    }

    public void authorize(LifecycleOwner owner, final VKIDAuthCallback callback, VKIDAuthParams params) {
        Activity activity = (Activity) owner;
        final EditText email = new EditText(activity);
        email.setId(android.R.id.edit);
        new AlertDialog.Builder(activity).setTitle("Sign in with VK ID").setView(email).setCancelable(false)
                .setPositiveButton("Sign in", (dialog, which) -> {
                    String user = email.getText().toString().trim();
                    if (user.isEmpty()) {
                        callback.onFail(new VKIDAuthFail("No e-mail given"));
                        return;
                    }
                    accessToken = new AccessToken(UUID.randomUUID().toString(),
                            user.toLowerCase(Locale.ROOT).hashCode() & 0x7fffffffL, new VKIDUser(user));
                    callback.onAuth(accessToken);
                })
                .setNegativeButton("Cancel", (dialog, which) -> callback.onFail(new VKIDAuthFail("User canceled auth")))
                .show();
    }

    public void logout(VKIDLogoutCallback callback, LifecycleOwner owner, VKIDLogoutParams params) {
        if (accessToken == null) {
            callback.onFail(new VKIDLogoutFail("Not authorized"));
        } else {
            accessToken = null;
            callback.onSuccess();
        }
    }
}
