package com.velrorex.oversea.sdk.callback;

import org.json.JSONArray;

/**
 * Delivers the servers the account has roles on, or an int code and message.
 */
public interface FetchMyServersCallBack {
    void didSuccess(JSONArray servers);

    void didError(int code, String error);
}
