/*
 * Reports success with a data string, or failure with an integer code and message.
 */
package com.velrorex.oversea.sdk.callback;

public interface VIPLevelCallBack {
    /**
     * 请求成功
     * */
    void didSuccess(String data);
    /*
     * 请求失败
     * */
    void didFail(int code, String error);
}
