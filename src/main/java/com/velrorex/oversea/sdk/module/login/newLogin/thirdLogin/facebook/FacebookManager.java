/*
 * Runs the Facebook login in two stages and reports the outcome to one stored LoginThirdCallback.
 * login resets state, registers facebookCallback on a new CallbackManager, ends any existing
 * session and asks for public_profile. onActivityResult must be fed the Activity result so that
 * the CallbackManager can deliver it. A successful LoginResult is only stored at that point. The
 * ProfileTracker created in init finishes the login when the current profile changes: it fetches
 * token_for_business through a Graph request and sends a FacebookUser to the callback.
 * Cancellation, errors and exceptions go to onFailure.
 */
package com.velrorex.oversea.sdk.module.login.newLogin.thirdLogin.facebook;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.velrorex.oversea.sdk.base.EMALog;
import com.velrorex.oversea.sdk.base.EMAUtil;
import com.velrorex.oversea.sdk.base.log.Collections;
import com.velrorex.oversea.sdk.module.init.InitManager;
import com.velrorex.oversea.sdk.module.login.newLogin.thirdLogin.LoginThirdCallback;
import com.velrorex.oversea.sdk.module.login.newLogin.thirdLogin.OAuthUser;
import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.HttpMethod;
import com.facebook.Profile;
import com.facebook.ProfileTracker;
import com.facebook.login.DefaultAudience;
import com.facebook.login.LoginBehavior;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;

import java.util.Arrays;

import org.json.JSONObject;

public class FacebookManager {
    private static FacebookManager sFacebookManager;

    private Context mActivity;

    /**
     * Lazily creates the one shared manager; synchronized so that racing first calls still get the
     * same instance.
     */
    public static final synchronized FacebookManager getInstance() {
        if (sFacebookManager == null) {
            sFacebookManager = new FacebookManager();
        }
        return sFacebookManager;
    }

    /**
     * Set once the Graph reply for the current attempt arrives, so later profile changes do not
     * report again; login clears it.
     */
    private boolean isLoginCallbackSuccess = false;

    /**
     * Enables Facebook SDK auto-init and completes a pending login once the profile becomes available
     *
     * @param context context
     */
    public void init(Context context) {
        FacebookSdk.setAutoInitEnabled(true);
        // This anonymous tracker is never stored in a field; it is the stage that turns a stored
        // LoginResult into a success report.
        new ProfileTracker() {
            @Override
            protected void onCurrentProfileChanged(Profile oldProfile, final Profile currentProfile) {
                // Each guard makes a profile change do nothing: no callback, already reported, no
                // LoginResult yet from facebookCallback, or a null (signed-out) profile.
                if (mCallback == null) {
                    return;
                }

                if (isLoginCallbackSuccess) {
                    return;
                }
                if (result == null) {
                    return;
                }
                if (currentProfile == null) {
                    return;
                }

                try {
                    // The token handed to the callback is the access token wrapped as JSON, for
                    // example {"token":"abc"}, not the raw string.
                    final String token = new JSONObject().put("token", result.getAccessToken().getToken()).toString();
                    Bundle bundle = new Bundle();
                    bundle.putString("fields", "token_for_business");

                    // Asks only for the profile's token_for_business field, using the current
                    // access token; for profile ID 123 the path is "/123/".
                    GraphRequest request = new GraphRequest(AccessToken.getCurrentAccessToken(),
                            "/" + currentProfile.getId() + "/", bundle, HttpMethod.GET, new GraphRequest.Callback() {
                        @Override
                        public void onCompleted(GraphResponse response) {
                            try {
                                JSONObject object = response.getJSONObject();
                                EMALog.e(object.toString());
                                // The flag is set before the field is read, so a reply without
                                // token_for_business still ends this attempt with a single
                                // onFailure.
                                isLoginCallbackSuccess = true;
                                String userId = object.getString("token_for_business");

                                // The user ID sent to the callback is the token_for_business
                                // value, not the profile ID, and the show name is the profile's
                                // first name.
                                OAuthUser user = new FacebookUser();
                                user.setShowName(currentProfile.getFirstName());
                                user.setUserId(userId);
                                user.setType(1);
                                user.setToken(token);
                                mCallback.onSuccess(user);
                            } catch (Exception e) {
                                EMALog.w(e.getLocalizedMessage());
                                mCallback.onFailure(e.getLocalizedMessage());
                            }
                        }
                    });
                    request.executeAsync();
                } catch (Exception e) {
                    EMALog.w(e.getLocalizedMessage());
                    mCallback.onFailure(e.getLocalizedMessage());
                }
            }
        };

        EMALog.i("FacebookSdk init end!");
    }

    /**
     * Receives the result that callbackManager delivers through onActivityResult.
     */
    FacebookCallback<LoginResult> facebookCallback = new FacebookCallback<LoginResult>() {
        @Override
        public void onSuccess(LoginResult loginResult) {
            // Success is only recorded here; the callback is called later, after the profile
            // tracker sees a profile change.
            result = loginResult;
            EMALog.d("FacebookManager onSuccess");
        }

        @Override
        public void onCancel() {
            EMALog.w("FacebookManager onCancel");
            mCallback.onFailure("Cancelled authorization");
        }

        @Override
        public void onError(FacebookException e1) {
            mCallback.onFailure("Authorization failed:" + e1.getLocalizedMessage());
            // Besides reporting the failure, saves an EMA_SDK_LOGIN log entry with code 20001
            // against the activity that InitManager holds.
            Collections.getInstance().saveLog(InitManager.getInstance().getActivity(), "EMA_SDK_LOGIN", EMAUtil.getErrorMsg(20001, "Facebook Authorization failed:" + e1.getLocalizedMessage()));
            EMALog.w("FacebookManager onError");
        }
    };

    private CallbackManager callbackManager;
    /**
     * Shared by login, the profile tracker and facebookCallback; setLoginCallback replaces it
     * without resetting any other state.
     */
    private LoginThirdCallback mCallback;
    /**
     * Latest LoginResult from facebookCallback; its access token becomes the reported token.
     */
    private LoginResult result;

    /**
     * facebook login
     *
     * @param activity account Activity param
     * @param callback callback
     */
    public void login(Context activity, LoginThirdCallback callback) {
        mActivity = activity;
        // The flag and callback are reset before the SDK check so that the tracker reports this
        // attempt to this callback.
        isLoginCallbackSuccess = false;
        mCallback = callback;
        // If the SDK is not initialised yet, the callback is told the login failed.
        if (FacebookSdk.isInitialized()) {
            // A new CallbackManager is made for each attempt, and onActivityResult forwards only
            // to the latest one.
            callbackManager = CallbackManager.Factory.create();
            LoginManager.getInstance().registerCallback(callbackManager, facebookCallback);
            // Anything thrown here, including a cast error for a Context that is not an Activity,
            // is logged and told to the callback as a failure.
            try {
                //log out any existing session first
                if (AccessToken.getCurrentAccessToken() != null) {
                    LoginManager.getInstance().logOut();
                }
                LoginManager.getInstance().setDefaultAudience(DefaultAudience.FRIENDS);
                LoginManager.getInstance().setLoginBehavior(LoginBehavior.NATIVE_WITH_FALLBACK);
                LoginManager.getInstance().logInWithReadPermissions((Activity) activity, Arrays.asList("public_profile"));
            } catch (Throwable t) {
                EMALog.e("fb login Throwable:" + t.getLocalizedMessage());
                callback.onFailure("Authorization failed:" + t.getLocalizedMessage());
            }
        } else {
            callback.onFailure("Authorization failed: Facebook SDK is not initialized");
        }
    }

    /**
     * callback onActivityResult
     *
     * @param requestCode param
     * @param resultCode param
     * @param data param
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        try {
            // Results that arrive before any login find no CallbackManager and are ignored; an
            // exception from it becomes an onFailure asking the user to reauthorize.
            if (null != callbackManager) {
                callbackManager.onActivityResult(requestCode, resultCode, data);
            }
        } catch (Exception e) {
            EMALog.w("Exception:" + e.getLocalizedMessage());
            mCallback.onFailure("Authorization failed, please reauthorize!");
            e.printStackTrace();
        }
    }

    /**
     * Swaps the callback used by both facebookCallback and the profile tracker, even during an
     * attempt already in progress.
     */
    public void setLoginCallback(LoginThirdCallback callback) {
        mCallback = callback;
    }
}
