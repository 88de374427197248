/*
 * Copies the three known keys of the payment result map into fields.
 */
package com.yz.jdd.webview.entity;

import java.util.Map;

/**
 * 支付宝 payV2 的结果：resultStatus（"9000" 为支付成功）、result 与 memo。tradePay 把它整个交给页面。
 */
public class PayResult {

    private String resultStatus;
    private String result;
    private String memo;

    /**
     * A key missing from the map leaves its field null; memo is stored but has no getter here.
     */
    public PayResult(Map<String, String> rawResult) {
        resultStatus = rawResult.get("resultStatus");
        result = rawResult.get("result");
        memo = rawResult.get("memo");
    }

    public String getResultStatus() {
        return resultStatus;
    }

    public String getResult() {
        return result;
    }
}
