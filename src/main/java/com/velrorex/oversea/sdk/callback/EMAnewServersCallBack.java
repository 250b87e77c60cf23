/*
 * Receives a request outcome: a JSON object on success, or an error code and message.
 */
package com.velrorex.oversea.sdk.callback;

import org.json.JSONObject;

public interface EMAnewServersCallBack {
    /**
     * 回调方法: 当数据返回成功
     **/
    void didSuccess(JSONObject result);

    /**
     * 回调方法:  当数据返回失败
     **/
    void didError(int code, String error);
}
