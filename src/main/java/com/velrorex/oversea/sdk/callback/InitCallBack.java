package com.velrorex.oversea.sdk.callback;

import com.velrorex.oversea.sdk.module.login.UserInfo;

/**
 * Callbacks for SDK registration, login, logout and upgrade. Registration, login and upgrade each
 * report failure with an int code and message.
 */
public interface InitCallBack {
    /**
     * 回调方法：注册SDK成功
     * */
    void didRegisterSDKSuccess();

    /**
     * 回调方法：注册SDK失败
     *
     * @param code  错误码，
     * @param error 错误描述
     */
    void didRegisterSDKFail(int code, String error);

    /**
     * 回调方法：登录成功。
     *
     * @param info 用户信息
     */
    void didLoginSuccess(UserInfo info);

    /**
     * 回调方法：登录失败。
     *
     * @param code  错误码
     * @param error 错误描述
     */
    void didLoginFail(int code, String error);

    /**
     * 回调方法：注销登录成功
     * */
    void didLogoutSuccess();

    /**
     * 回调方法：检测注销登录成功
     * */
    void didCheeckLogoutSuccess();

    /**
     * 回调方法：版本更新成功
     * */
    void didUpgradeSuccess();


    /**
     * 回调方法：版本更新失败
     * */
    void didUpgradeFail(int code, String error);

}
