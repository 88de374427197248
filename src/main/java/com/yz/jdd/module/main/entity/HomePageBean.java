/*
 * Holds today's paid amount, income and refunds as strings; with no setters or constructor, other
 * code can only read them through the getters.
 */
package com.yz.jdd.module.main.entity;

/**
 * 首页数据: today's paid amount, income and refunds.
 */
public class HomePageBean {
    private String payAmt;
    private String income;
    private String refundMoney;

    public String getPayAmt() {
        return payAmt;
    }

    public String getIncome() {
        return income;
    }

    public String getRefundMoney() {
        return refundMoney;
    }
}
