package com.velrorex.oversea.sdk.callback;

import org.json.JSONObject;

/**
 * Delivers the whole server-list reply, or an int code and message.
 */
public interface FetchServersCallBack {
    void didSuccess(JSONObject result);

    void didError(int code, String error);
}
