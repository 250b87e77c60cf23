package com.velrorex.oversea.sdk.callback;

/**
 * Invite code callbacks. Failures from every step arrive through the single didError.
 */
public interface InviteCodeCallBack {
    /**
     *  回调方法：输入邀请码成功，可以根据 type 来处理差异
     * */
    void didInviteCodeSuccess(String res, int type);

    /**
     *  回调方法：兑换邀请奖励成功
     * */
    void didExchangeSuccess();

    /**
     * 回调方法：验证邀请码成功
     *
     * */
    void didVerifySuccess();

    /*
     * 错误提示回调方法
     *
     * @param code  错误code
     * @param error 错误原因
     * */
    void didError(int code, String error);
}
