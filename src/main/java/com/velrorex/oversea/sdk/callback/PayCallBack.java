package com.velrorex.oversea.sdk.callback;

/**
 * Outcome of a payment: success, or an int code and message.
 */
public interface PayCallBack {
    void didSuccess();

    void didFail(int code, String error);
}
