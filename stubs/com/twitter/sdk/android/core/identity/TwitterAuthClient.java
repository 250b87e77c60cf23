package com.twitter.sdk.android.core.identity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.widget.EditText;

import com.twitter.sdk.android.core.Callback;
import com.twitter.sdk.android.core.Result;
import com.twitter.sdk.android.core.Twitter;
import com.twitter.sdk.android.core.TwitterAuthToken;
import com.twitter.sdk.android.core.TwitterCore;
import com.twitter.sdk.android.core.TwitterException;
import com.twitter.sdk.android.core.TwitterSession;

import java.util.Locale;
import java.util.UUID;

/**
 * Stand-in for Twitter Kit (not served): the sign-in. Instead of Twitter's page it asks for the
 * user name in a dialog (text field android:id/edit, buttons "Sign in" android:id/button1 and
 * "Cancel" android:id/button2). Sign in makes that user's session (its id follows from the name,
 * a new token each time) the active one and answers success; Cancel answers failure, as the kit
 * does.
 */
public class TwitterAuthClient {

    public void authorize(Activity activity, final Callback<TwitterSession> callback) {
        if (!Twitter.isInitialized()) {
            callback.failure(new TwitterException("Must initialize Twitter before using getInstance()"));
            return;
        }
        final EditText name = new EditText(activity);
        name.setId(android.R.id.edit);
        new AlertDialog.Builder(activity).setTitle("Sign in to Twitter").setView(name).setCancelable(false)
                .setPositiveButton("Sign in", (dialog, which) -> {
                    String userName = name.getText().toString().trim();
                    if (userName.isEmpty()) {
                        callback.failure(new TwitterException("Authorization failed, no user name."));
                        return;
                    }
                    TwitterSession session = new TwitterSession(new TwitterAuthToken(UUID.randomUUID().toString(),
                            UUID.randomUUID().toString()), userName.toLowerCase(Locale.ROOT).hashCode() & 0x7fffffffL, userName);
                    TwitterCore.getInstance().getSessionManager().setActiveSession(session);
                    callback.success(new Result<>(session));
                })
                .setNegativeButton("Cancel", (dialog, which) ->
                        callback.failure(new TwitterException("Authorization failed, request was canceled.")))
                .show();
    }

    public int getRequestCode() {
        return 140;
    }

    /** The sign-in answers from its dialog, so no activity result is pending. */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }
}
