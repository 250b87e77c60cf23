/*
 * Runs Twitter login through the Twitter Kit auth client as a process-wide singleton. init
 * initializes the Twitter SDK. login stores the activity and callback, then calls authorize on
 * mTwitterAuthClient, whose callback turns the session into a TwitterUser carrying a JSON token or
 * reports the error. The host's onActivityResult is forwarded to a second, lazily built client
 * held in authClient, and only when the request code equals that client's code.
 */
package com.velrorex.oversea.sdk.module.login.newLogin.thirdLogin.twitter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.velrorex.oversea.sdk.base.EMALog;
import com.velrorex.oversea.sdk.base.EMAUtil;
import com.velrorex.oversea.sdk.base.log.Collections;
import com.velrorex.oversea.sdk.module.init.InitManager;
import com.velrorex.oversea.sdk.module.login.newLogin.thirdLogin.LoginThirdCallback;
import com.velrorex.oversea.sdk.module.login.newLogin.thirdLogin.OAuthUser;
import com.twitter.sdk.android.core.Callback;
import com.twitter.sdk.android.core.Result;
import com.twitter.sdk.android.core.Twitter;
import com.twitter.sdk.android.core.TwitterAuthToken;
import com.twitter.sdk.android.core.TwitterException;
import com.twitter.sdk.android.core.TwitterSession;
import com.twitter.sdk.android.core.identity.TwitterAuthClient;
import com.twitter.sdk.android.core.identity.TwitterLoginButton;

import org.json.JSONException;
import org.json.JSONObject;

public class TwitterManager {

    private static TwitterManager sTwitterManager;

    /**
     * Client that login uses for authorize; it is created on the first login and reused after
     * that.
     */
    TwitterAuthClient mTwitterAuthClient;
    private Activity mActivity;
    private LoginThirdCallback mCallback;

    private TwitterManager() {
        super();
    }

    /**
     * Lazily creates the shared instance; the constructor is private, so this is the only way to
     * get one.
     */
    public static final synchronized TwitterManager getInstance() {
        if (sTwitterManager == null) {
            sTwitterManager = new TwitterManager();
        }
        return sTwitterManager;
    }

    /**
     * Forwarding happens only for the auth client's request code. An exception here is logged and
     * reported as a reauthorization failure to the callback stored by login, so login should have
     * run first.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        try {
            if (requestCode == getTwitterAuthClient().getRequestCode()) {
                getTwitterAuthClient().onActivityResult(requestCode, resultCode, data);
            }
        } catch (Exception e) {
            EMALog.w("Exception:" + e.getLocalizedMessage());
            mCallback.onFailure("Authorization failed, please reauthorize!");
        }
    }

    /**
     * Held separately from mTwitterAuthClient; volatile so the double-checked creation below
     * publishes a fully built client.
     */
    volatile TwitterAuthClient authClient;

    /**
     * Double-checked lazy creation: the method is already synchronized on this manager, and the
     * inner block also locks on the TwitterLoginButton class.
     */
    private synchronized TwitterAuthClient getTwitterAuthClient() {
        if (authClient == null) {
            synchronized (TwitterLoginButton.class) {
                if (authClient == null) {
                    authClient = new TwitterAuthClient();
                }
            }
        }
        return authClient;
    }

    public void init(final Context context) {
        Twitter.initialize(context);
        EMALog.i("Twitter init end!");
    }

    /**
     * checkActivity only logs when the activity is null or finishing; authorize is still called
     * either way.
     */
    public void login(Activity activity, LoginThirdCallback callback) {
        EMALog.i("Twitter login!");
        this.mActivity = activity;
        this.mCallback = callback;
        checkActivity(activity);

        if (mTwitterAuthClient == null) {
            mTwitterAuthClient = new TwitterAuthClient();
        }
        mTwitterAuthClient.authorize(activity, new Callback<TwitterSession>() {
            @Override
            public void success(Result<TwitterSession> result) {
                String userName = result.data.getUserName();
                long userId = result.data.getUserId();
                OAuthUser user = new TwitterUser();
                user.setUserId(String.valueOf(userId));
                user.setShowName(userName);

                TwitterAuthToken authToken = result.data.getAuthToken();
                String token = authToken.token;
                String secret = authToken.secret;
                try {
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("oauth_token", token);
                    jsonObject.put("oauth_token_secret", secret);
                    user.setToken(jsonObject.toString());
                    mCallback.onSuccess(user);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void failure(TwitterException exception) {
                mCallback.onFailure("Tw Authorization failed:" + exception.getLocalizedMessage());
                Collections.getInstance().saveLog(InitManager.getInstance().getActivity(),
                        "EMA_SDK_LOGIN",
                        EMAUtil.getErrorMsg(20001, "Tw Authorization failed:" + exception.getLocalizedMessage()));
            }
        });
    }

    private void checkActivity(Activity activity) {
        if (activity == null || activity.isFinishing()) {
            EMALog.e("TwitterLoginButton requires an activity. "
                    + "Override getActivity to provide the activity for this button.");
        }
    }
}
