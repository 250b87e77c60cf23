package com.velrorex.oversea.sdk.callback;

/**
 * Share outcome: success, cancellation, or an error with its description.
 */
public interface EMAShareCallBack {
    /**
     * 回调方法: 分享成功时，会触发此方法。
     **/
    void didSuccess();
    /**
     * 回调方法: 取消分享时，会触发此方法。
     **/
    void didCanel();
    /**
     * 回调方法: 分享产生异常时，会触发此方法。
     *
     * @param error 错误描述
     **/
    void didError(String error);
}
