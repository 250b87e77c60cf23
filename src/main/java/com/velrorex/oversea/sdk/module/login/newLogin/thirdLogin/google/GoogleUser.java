/*
 * Identifies a Google login result to the shared OAuthUser model by the type name "google" and
 * type code 2.
 */
package com.velrorex.oversea.sdk.module.login.newLogin.thirdLogin.google;

import com.velrorex.oversea.sdk.module.login.newLogin.thirdLogin.OAuthUser;

public class GoogleUser extends OAuthUser {
    @Override
    public String getOAuthTypeName() {
        return "google";
    }

    @Override
    public int getType() {
        return 2;
    }
}
