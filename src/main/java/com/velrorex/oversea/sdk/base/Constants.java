/*
 * Shared string keys and integer codes used across the SDK. They cover upper-case EMA_SDK_* event
 * names, lower-case action tags, share-target ids and request codes for runtime permission
 * prompts. The class is final and holds only static constants.
 */
package com.velrorex.oversea.sdk.base;

public final class Constants {
    /**
     * Each EMA_SDK_* value is the same text as its constant's name.
     */
    public static final String EMA_SDK_INIT="EMA_SDK_INIT";
    public static final String EMA_SDK_INIT_SUCCESS="EMA_SDK_INIT_SUCCESS";
    public static final String EMA_SDK_AUTH="EMA_SDK_AUTH";
    public static final String EMA_SDK_LOGIN="EMA_SDK_LOGIN";
    public static final String EMA_SDK_GUEST_LOGIN="EMA_SDK_GUEST_LOGIN";
    public static final String EMA_SDK_LOGIN_SUCCESS="EMA_SDK_LOGIN_SUCCESS";
    public static final String EMA_SDK_RECHARGE="EMA_SDK_RECHARGE";
    public static final String EMA_SDK_NO_GOOGLE="EMA_SDK_NO_GOOGLE";
    public static final String EMA_SDK_ALERT_SDK="EMA_SDK_ALERT_SDK";
    /**
     * These tags are lower-case words; PUSH_REPORT alone carries an ema_ prefix in its value.
     */
    public static final String CONNECT_SERVER="connect_server";
    public static final String LOGIN_GUEST="login_guest";
    public static final String INIT_UPDATE="init_update";
    public static final String PAY_CONSUME="pay_consume";
    public static final String LOG_REPORT="log_report";
    public static final String PUSH_REPORT="ema_push_report";
    public static final String ACCOUNT_INFO="account_info";
    public static final String SET_LANGUAGE="set_language";
    public static final String LOG_SAVE="log_save";

    /**
     * Share targets are numbered 1 to 4, so each one can be told apart in a switch.
     */
    public static final int SHARE_FOR_FACEBOOK=1;
    public static final int SHARE_FOR_TWITTER=2;
    public static final int SHARE_FOR_INS=3;
    public static final int SHARE_FOR_FBLINK=4;

    /**
     * A permission request code comes back in the result callback and shows which prompt finished;
     * the three values 20001 to 20003 are kept distinct for that.
     */
    public static final int REQUEST_CODE_READPHONESTATE_PERMISSION = 20001;
    public static final int REQUEST_CODE_ACCESSWIFISTATE_PERMISSION = 20002;
    public static final int REQUEST_CODE_WRITEEXTERNALSTORAGE_PERMISSION = 20003;

}
