/*
 * Identifies a VK login result to the shared OAuthUser model by the type name "vk" and type code
 * 17.
 */
package com.velrorex.oversea.sdk.module.login.newLogin.thirdLogin.vk;

import com.velrorex.oversea.sdk.module.login.newLogin.thirdLogin.OAuthUser;

public class VKUser extends OAuthUser {
    @Override
    public String getOAuthTypeName() {
        return "vk";
    }

    @Override
    public int getType() {
        return 17;
    }
}
