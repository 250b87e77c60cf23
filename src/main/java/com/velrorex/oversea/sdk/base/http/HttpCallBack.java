/*
 * Callback that receives the outcome of an HTTP request as one string.
 */
package com.velrorex.oversea.sdk.base.http;

public interface HttpCallBack {

    void onFinish(String _result);

}
