/*
 * Reports a request outcome: plain success, or failure with code and message.
 */
package com.velrorex.oversea.sdk.callback;

public interface BaseCallBack {
    /**
     * 请求成功
     * */
    void didSuccess();
    /*
     * 请求失败
     * */
    void didFail(int code, String error);
}
