/*
 * OAuthUser for Facebook accounts; its getType always returns 1 and its type name is "facebook".
 */
package com.velrorex.oversea.sdk.module.login.newLogin.thirdLogin.facebook;

import com.velrorex.oversea.sdk.module.login.newLogin.thirdLogin.OAuthUser;

public class FacebookUser extends OAuthUser {
    @Override
    public int getType() {
        return 1;
    }

    @Override
    public String getOAuthTypeName() {
        return "facebook";
    }

}
