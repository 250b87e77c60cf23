package com.velrorex.oversea.sdk.callback;

import java.util.List;

/**
 * Delivers the product list, one JSON string per product, or an int code and message.
 */
public interface ProductListCallBack {
    void didSuccess(List<String> productList);

    void didError(int code, String error);
}
