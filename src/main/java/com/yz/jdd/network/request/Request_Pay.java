/*
 * Holds one collection request: the amount, the order and pay types, the customer's auth code and
 * the shop, plus the order ids and fields for the order's outcome. RequestSender builds the JSON
 * for the "pay" call and for precreate from this object with Gson, field by field. Each field name
 * is therefore the key that is posted, and null fields are left out. Being Serializable, an
 * instance can travel in a Bundle from screen to screen.
 */
package com.yz.jdd.network.request;

import java.io.Serializable;

/**
 * 收款请求: what the cashier asks the server to collect, and the order it becomes, handed from screen to screen.
 */
public class Request_Pay implements Serializable {

    /**
     * Amounts are strings and are posted as JSON strings exactly as set; nothing in this class
     * parses or checks them.
     */
    private String totalAmount;
    private String orderType;
    private String payType;
    private String subPayType;
    private String authCode;
    private String shopId;
    /**
     * These are the server's order id and the app's client order id. The query and close calls in
     * RequestSender take the same pair of ids.
     */
    private String orderId;
    private String clientOrderId;
    private String from;
    /**
     * code, cancelResultTitle, and moling through invoiceStatus have getters but no setters, so
     * nothing in this class assigns them.
     */
    private String code;
    private String resultCode;
    private String payResultMessage;
    private String cancelResultTitle;
    private String receiptAmount;
    private String discountAmount;
    private String moling;
    private String gooodsAmount;
    private String receiveAmountFromPayGate;
    private String deductionAmount;
    private String refundMoney;
    private String memberMobile;
    /**
     * Being a primitive, it is false until set, and unlike a null string it is always included in
     * the posted JSON.
     */
    private boolean invoiceStatus;
    private String remark;

    public String getTotalAmount() {
        return totalAmount;
    }

    public void setTotalAmount(String totalAmount) {
        this.totalAmount = totalAmount;
    }

    public String getOrderType() {
        return orderType;
    }

    public void setOrderType(String orderType) {
        this.orderType = orderType;
    }

    public String getPayType() {
        return payType;
    }

    public void setPayType(String payType) {
        this.payType = payType;
    }

    /**
     * subPayType, authCode and remark have setters but no getters, so they reach the server only
     * through the JSON built from the fields.
     */
    public void setSubPayType(String subPayType) {
        this.subPayType = subPayType;
    }

    public void setAuthCode(String authCode) {
        this.authCode = authCode;
    }

    public String getShopId() {
        return shopId;
    }

    public void setShopId(String shopId) {
        this.shopId = shopId;
    }

    public String getOrderId() {
        return orderId;
    }

    public void setOrderId(String orderId) {
        this.orderId = orderId;
    }

    public String getClientOrderId() {
        return clientOrderId;
    }

    public void setClientOrderId(String clientOrderId) {
        this.clientOrderId = clientOrderId;
    }

    public String getFrom() {
        return from;
    }

    public void setFrom(String from) {
        this.from = from;
    }

    public String getCode() {
        return code;
    }

    public String getResultCode() {
        return resultCode;
    }

    public void setResultCode(String resultCode) {
        this.resultCode = resultCode;
    }

    public String getPayResultMessage() {
        return payResultMessage;
    }

    public void setPayResultMessage(String payResultMessage) {
        this.payResultMessage = payResultMessage;
    }

    public String getCancelResultTitle() {
        return cancelResultTitle;
    }

    public String getReceiptAmount() {
        return receiptAmount;
    }

    public void setReceiptAmount(String receiptAmount) {
        this.receiptAmount = receiptAmount;
    }

    public String getDiscountAmount() {
        return discountAmount;
    }

    public void setDiscountAmount(String discountAmount) {
        this.discountAmount = discountAmount;
    }

    public String getMoling() {
        return moling;
    }

    public String getGooodsAmount() {
        return gooodsAmount;
    }

    public String getReceiveAmountFromPayGate() {
        return receiveAmountFromPayGate;
    }

    public String getDeductionAmount() {
        return deductionAmount;
    }

    public String getRefundMoney() {
        return refundMoney;
    }

    public String getMemberMobile() {
        return memberMobile;
    }

    public boolean isInvoiceStatus() {
        return invoiceStatus;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }
}
