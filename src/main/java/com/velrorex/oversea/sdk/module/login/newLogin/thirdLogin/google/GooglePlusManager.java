/*
 * Wraps Google Sign-In and Firebase Auth behind a process-wide singleton for third-party login.
 * init must run first: it initializes Firebase, reads the web client ID string resource, and
 * builds the sign-in client and FirebaseAuth handle that login, onStart and logout use. login
 * stores the activity and callback, then launches the sign-in intent. The host must pass its
 * onActivityResult through, so the matching request code is unpacked and handleSignInResult can
 * turn the account into a GoogleUser or a failure message for the stored callback. logout signs
 * out of both Firebase and the Google client.
 */
package com.velrorex.oversea.sdk.module.login.newLogin.thirdLogin.google;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.velrorex.oversea.sdk.base.EMALog;
import com.velrorex.oversea.sdk.base.EMAUtil;
import com.velrorex.oversea.sdk.base.log.Collections;
import com.velrorex.oversea.sdk.module.init.InitManager;
import com.velrorex.oversea.sdk.module.login.newLogin.thirdLogin.LoginThirdCallback;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.firebase.FirebaseApp;
import com.google.firebase.auth.FirebaseAuth;

import org.json.JSONException;
import org.json.JSONObject;

public class GooglePlusManager implements GoogleApiClient.OnConnectionFailedListener {

    private static GooglePlusManager sGooglePlusManager;
    private FirebaseAuth mAuth;
    private GoogleSignInClient mGoogleSignInClient;

    private Activity mActivity;
    private LoginThirdCallback mCallback;

    /**
     * Request code attached to the sign-in intent; onActivityResult ignores results that carry any
     * other code.
     */
    private static final int RC_SIGN_IN = 9002;

    /**
     * Lazily creates the shared instance on the first call; synchronized so concurrent first calls
     * get the same object.
     */
    public static final synchronized GooglePlusManager getInstance() {
        if (sGooglePlusManager == null) {
            sGooglePlusManager = new GooglePlusManager();
        }
        return sGooglePlusManager;
    }

    /**
     * Any failure is caught and only logged, leaving the client and auth fields unset; that
     * includes a missing resource, where getIdentifier returns 0 and getString then throws. login
     * and onStart dereference these fields, so they depend on init having completed.
     */
    public void init(Context context) {
        try {
            FirebaseApp.initializeApp(context);
            // Configure Google Sign In
            int clientIdRes = context.getResources().getIdentifier("default_web_client_id", "string",
                    context.getPackageName());
            String clientId = context.getResources().getString(clientIdRes);
            if (TextUtils.isEmpty(clientId)) {
                EMALog.e("clienId is null");
                return;
            }
            // Configure sign-in to request the user's ID, email address, and basic
            // profile. ID and basic profile are included in DEFAULT_SIGN_IN.

            GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                    .requestIdToken(clientId)
                    .requestEmail()
                    .build();
            // The options ask for an ID token issued for clientId plus the email, and that ID
            // token is what handleSignInResult sends on as the user's token.
            mGoogleSignInClient = GoogleSignIn.getClient(context, gso);
            mAuth = FirebaseAuth.getInstance();
            EMALog.i("FirebaseAuth Google init end!");
        } catch (Throwable e) {
            EMALog.w("Exception:" + e.getLocalizedMessage());
        }
    }

    /**
     * Stores the activity and callback for the later result, then starts the sign-in screen. The
     * result comes back to the activity, not here, so the host must forward it to
     * onActivityResult.
     */
    public void login(Activity activity, LoginThirdCallback callback) {
        this.mActivity = activity;
        this.mCallback = callback;
        Intent signInIntent = mGoogleSignInClient.getSignInIntent();
        mActivity.startActivityForResult(signInIntent, RC_SIGN_IN);
    }

    public void onStart() {
        mAuth.getCurrentUser();
    }

    /**
     * On success the account's ID token is wrapped as a JSON object and set as the user's token,
     * together with the display name and account ID; for example, ID token "abc" becomes
     * {"token":"abc"}. A failed status or a JSON error is written to the SDK log collector with
     * error code 20001 and reported as a failure string.
     */
    private void handleSignInResult(GoogleSignInResult result) {
        EMALog.i("google back：" + result.isSuccess() + "|" + result.getStatus().getStatusMessage());
        if (result.isSuccess()) {
            // Signed in successfully
            GoogleSignInAccount acct = result.getSignInAccount();
            try {
                final GoogleUser googleUser = new GoogleUser();
                googleUser.setShowName(acct.getDisplayName());
                JSONObject body = new JSONObject();
                body.put("token", acct.getIdToken());
                googleUser.setToken(body.toString());
                googleUser.setUserId(acct.getId());
                if (mCallback != null) {
                    mCallback.onSuccess(googleUser);
                }

            } catch (JSONException e) {
                e.printStackTrace();
                EMALog.w("Authorization failed,google data msg is null" + e.getLocalizedMessage());
                Collections.getInstance().saveLog(InitManager.getInstance().getActivity(),
                        "EMA_SDK_LOGIN",
                        EMAUtil.getErrorMsg(20001, "Authorization failed,google data msg is null" + e.getLocalizedMessage()));
                mCallback.onFailure("Authorization failed,google data msg is null");
            }

        } else {
            EMALog.w("google Status:" + result.getStatus());
            Collections.getInstance().saveLog(InitManager.getInstance().getActivity(),
                    "EMA_SDK_LOGIN",
                    EMAUtil.getErrorMsg(20001, "google Status:" + result.getStatus()));
            mCallback.onFailure("Authorization failed, please reauthorize!");
        }
    }


    /**
     * Results for other request codes are ignored, so the host can pass every activity result
     * here. An exception while unpacking the intent is reported to the callback instead of
     * propagating.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Result returned from launching the sign-in Intent
        if (requestCode == RC_SIGN_IN) {

            GoogleSignInResult result;
            try {
                result = Auth.GoogleSignInApi.getSignInResultFromIntent(data);
                handleSignInResult(result);
            } catch (Exception e) {
                EMALog.w("Authorization failed,google data msg is null");
                if (mCallback != null)
                    mCallback.onFailure("Authorization failed,google data msg is null");
                e.printStackTrace();
            }

        }
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        EMALog.w("onConnectionFailed");
    }


    /**
     * Does nothing if init never built the client; otherwise signs out of Firebase first and then
     * the Google client.
     */
    public void logout() {
        EMALog.d("logout mGoogleSignInClient");
        if (mGoogleSignInClient != null) {
            EMALog.d("logout mGoogleSignInClient signOut");
            FirebaseAuth.getInstance().signOut();
            mGoogleSignInClient.signOut();
        }
    }

}
