package com.velrorex.oversea.sdk.callback;

/**
 * Outcome of reporting the server a role entered: success, or an int code and message.
 */
public interface ConnectServersCallBack {
    void didSuccess();

    void didError(int code, String error);
}
