/*
 * Generic single-method callback that receives one result of type T.
 */
package com.velrorex.oversea.sdk.callback;

public interface HttpCallback<T> {
    void callback(T result);
}
