/*
 * Generic callback receiving an integer status together with a result of type T.
 */
package com.velrorex.oversea.sdk.callback;

public interface HttpCallback2<T> {
    void callback(int status, T t);
}
