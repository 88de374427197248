package com.yz.jdd.network.request;

/**
 * 关闭订单: the order to close, by the app's client order id and the server's order id.
 */
public class Request_CloseOrder {
    public String clientOrderId;
    public String orderId;
}
