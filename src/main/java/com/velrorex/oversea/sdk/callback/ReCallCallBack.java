/*
 * Reports success with flag and goods strings, or failure with string code and error.
 */
package com.velrorex.oversea.sdk.callback;

public interface ReCallCallBack {
    void didSuccess(String flag, String goods);

    void didFail(String code, String error);
}
