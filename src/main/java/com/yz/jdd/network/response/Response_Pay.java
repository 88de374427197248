package com.yz.jdd.network.response;

/**
 * An order as the server answers a pay, query or close request: status is "paying" while the customer has yet to
 * confirm, "paid", "failed" or "closed"; a payment code order (precreate) carries the qrCode the customer scans.
 */
public class Response_Pay {
    private String payType;
    private String totalAmount;
    private String orderType;
    private String orderId;
    private String status;
    private String receiptAmount;
    private String discountAmount;
    private String qrCode;

    public String getPayType() {
        return payType;
    }

    public String getTotalAmount() {
        return totalAmount;
    }

    public String getOrderType() {
        return orderType;
    }

    public String getOrderId() {
        return orderId;
    }

    public String getStatus() {
        return status;
    }

    public String getReceiptAmount() {
        return receiptAmount;
    }

    public String getDiscountAmount() {
        return discountAmount;
    }

    public String getQrCode() {
        return qrCode;
    }
}
