package com.yz.jdd.network.response;

/**
 * An order as the server answers a pay or close request.
 */
public class Response_Pay {
    private String payType;
    private String totalAmount;
    private String orderType;

    public String getPayType() {
        return payType;
    }

    public String getTotalAmount() {
        return totalAmount;
    }

    public String getOrderType() {
        return orderType;
    }
}
