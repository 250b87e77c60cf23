package com.velrorex.oversea.sdk.callback;

import java.util.List;

/**
 * Success passes the goods list and the pre-registration product id. Failure passes a code.
 */
public interface GoodsListCallBack {
    /**
     * 回调方法: 当数据返回成功
     **/
    void didSuccess(List<String > goodsList, String preRegistration);

    /**
     * 回调方法:  当数据返回失败
     **/
    void didError(int code, String error);
}
