package com.velrorex.oversea.sdk.module.login.newLogin.thirdLogin;

/**
 * A user signed in through a third-party service: its user id (sent to the backend login), the
 * name it shows, its token and the login type (1 Facebook, 2 Google, 3 Twitter, 17 VK).
 */
public abstract class OAuthUser {
    private String showName;
    private String userId;
    private String token;
    private int type;

    public abstract String getOAuthTypeName();

    public void setShowName(String showName) {
        this.showName = showName;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getUserId() {
        return userId;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public void setType(int type) {
        this.type = type;
    }

    public int getType() {
        return type;
    }
}
