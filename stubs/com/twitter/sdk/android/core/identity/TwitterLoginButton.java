package com.twitter.sdk.android.core.identity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.widget.Button;

import com.twitter.sdk.android.core.Callback;
import com.twitter.sdk.android.core.TwitterSession;

/**
 * Stand-in for Twitter Kit (not served): the "Log in with Twitter" button; a tap runs the
 * sign-in (TwitterAuthClient) with the callback set on it.
 */
public class TwitterLoginButton extends Button {
    private Callback<TwitterSession> callback;
    private final TwitterAuthClient authClient = new TwitterAuthClient();

    public TwitterLoginButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setText("Log in with Twitter");
        setOnClickListener(v -> authClient.authorize((Activity) getContext(), callback));
    }

    public void setCallback(Callback<TwitterSession> callback) {
        this.callback = callback;
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        authClient.onActivityResult(requestCode, resultCode, data);
    }
}
