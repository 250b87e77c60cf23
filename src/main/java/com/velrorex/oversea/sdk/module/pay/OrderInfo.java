package com.velrorex.oversea.sdk.module.pay;

/**
 * The order the backend created for the pending payment (create-order reply "data").
 */
public class OrderInfo {
    private final String order_id;
    private final String product_id;

    public OrderInfo(String order_id, String product_id) {
        this.order_id = order_id;
        this.product_id = product_id;
    }

    public String getOrder_id() {
        return order_id;
    }

    public String getProduct_id() {
        return product_id;
    }
}
