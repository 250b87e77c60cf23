/*
 * Reports a request outcome: success with string data, or failure with code and message.
 */
package com.velrorex.oversea.sdk.callback;

public interface BaseResultCallBack {
    /**
     * 请求成功
     * */
    void didSuccess(String data);
    /*
     * 请求失败
     * */
    void didFail(int code, String error);
}
