/*
 * Identifies a Twitter login result to the shared OAuthUser model by the type name "twitter" and
 * type code 3.
 */
package com.velrorex.oversea.sdk.module.login.newLogin.thirdLogin.twitter;

import com.velrorex.oversea.sdk.module.login.newLogin.thirdLogin.OAuthUser;

public class TwitterUser extends OAuthUser {
    @Override
    public String getOAuthTypeName() {
        return "twitter";
    }

    @Override
    public int getType() {
        return 3;
    }
}
