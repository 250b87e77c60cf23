/*
 * Receives a third-party login result: an OAuthUser on success, or an error string on failure.
 */
package com.velrorex.oversea.sdk.module.login.newLogin.thirdLogin;

public interface LoginThirdCallback {
    void onSuccess(OAuthUser user);

    void onFailure(String error);
}
