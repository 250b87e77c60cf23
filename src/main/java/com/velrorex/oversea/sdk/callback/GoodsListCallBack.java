package com.velrorex.oversea.sdk.callback;

import java.util.List;

/**
 * Success passes a list of strings along with an error string. Failure passes a code.
 */
public interface GoodsListCallBack {
    /**
     * 回调方法: 当数据返回成功
     **/
    void didSuccess(List<String > result, String error);

    /**
     * 回调方法:  当数据返回失败
     **/
    void didError(int code, String error);
}
