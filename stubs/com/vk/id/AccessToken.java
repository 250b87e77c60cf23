package com.vk.id;

/** Stand-in for VK ID (not served): the token of a signed-in user. */
public class AccessToken {
    private final String token;
    private final long userID;
    private final VKIDUser userData;

    public AccessToken(String token, long userID, VKIDUser userData) {
        this.token = token;
        this.userID = userID;
        this.userData = userData;
    }

    public String getToken() {
        return token;
    }

    public long getUserID() {
        return userID;
    }

    public VKIDUser getUserData() {
        return userData;
    }
}
