package com.velrorex.oversea.sdk.callback;

import org.json.JSONArray;

/**
 * Delivers the new servers, or an int code and message.
 */
public interface FetchNewServersCallBack {
    void didSuccess(JSONArray servers);

    void didError(int code, String error);
}
