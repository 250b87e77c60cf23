package com.velrorex.oversea.sdk.module.login;

/**
 * The logged-in account as the login reply gives it. type is the login kind ("5" guest, "0"
 * e-mail, "12" phone, "1" Facebook, "2" Google, "3" Twitter, "17" VK).
 */
public class UserInfo {
    private final String account;
    private final String accessToken;
    private final String type;
    private final String userName;
    private final String nickName;

    public UserInfo(String account, String accessToken, String type, String userName, String nickName) {
        this.account = account;
        this.accessToken = accessToken;
        this.type = type;
        this.userName = userName;
        this.nickName = nickName;
    }

    public String getAccount() {
        return account;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public String getType() {
        return type;
    }

    public String getUserName() {
        return userName;
    }

    public String getNickName() {
        return nickName;
    }
}
