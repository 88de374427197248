/*
 * Both arguments are ignored, and the SDK's payment screen never opens.
 */
package com.alipay.sdk.app;

import android.app.Activity;

import java.util.HashMap;
import java.util.Map;

/**
 * 替身（stand-in）：支付宝 SDK 的 PayTask。支付是外部的付费服务，这里不接入：
 * payV2 总是答“未支付”（resultStatus 6001，用户取消）。
 * setNextResult 仅供测试：测试自己设下一次 payV2 的应答，用过一次即失效。
 */
public class PayTask {

    private static volatile Map<String, String> nextResult;

    public PayTask(Activity activity) {
    }

    /** 仅供测试：设定下一次 payV2 的应答。 */
    public static void setNextResult(Map<String, String> result) {
        nextResult = result;
    }

    public Map<String, String> payV2(String orderInfo, boolean isShowPayLoading) {
        Map<String, String> result = nextResult;
        nextResult = null;
        if (result == null) {
            result = new HashMap<>();
            result.put("resultStatus", "6001");
            result.put("memo", "用户取消");
            result.put("result", "");
        }
        return result;
    }
}
