/*
 * Holds one order's id, shop, amount, status and pay time as strings, read through getters only;
 * Day groups orders under one date.
 */
package com.yz.jdd.module.main.entity;

import java.util.ArrayList;
import java.util.List;

/**
 * 订单列表里的一笔订单：status 为 "paying"（待付款）、"paid"、"failed" 或 "closed"。
 */
public class OrderBean {
    private String orderId;
    private String shopId;
    private String totalAmount;
    private String status;
    private String payDate;

    public String getOrderId() {
        return orderId;
    }

    public String getShopId() {
        return shopId;
    }

    public String getTotalAmount() {
        return totalAmount;
    }

    public String getStatus() {
        return status;
    }

    public String getPayDate() {
        return payDate;
    }

    /** 一天的订单：日期、笔数、收款金额（收银订单由服务端给出）和已取来的订单。 */
    public static class Day {
        public String date;
        public int count;
        public String amount;
        /**
         * Final and created empty, so code adds to this list rather than replacing it; count and
         * amount are separate fields, not worked out from it.
         */
        public final List<OrderBean> orders = new ArrayList<>();
    }
}
