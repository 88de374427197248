/*
 * Both arguments are ignored, and the SDK's authorization screen never opens.
 */
package com.alipay.sdk.app;

import android.app.Activity;

import java.util.HashMap;
import java.util.Map;

/**
 * 替身（stand-in）：支付宝 SDK 的 AuthTask。授权登录是外部的服务，这里不接入：
 * authV2 总是答“未授权”（resultStatus 6001，用户取消，没有 auth_code）。
 * setNextResult 仅供测试：测试自己设下一次 authV2 的应答，用过一次即失效。
 */
public class AuthTask {

    private static volatile Map<String, String> nextResult;

    public AuthTask(Activity activity) {
    }

    /** 仅供测试：设定下一次 authV2 的应答。 */
    public static void setNextResult(Map<String, String> result) {
        nextResult = result;
    }

    public Map<String, String> authV2(String authInfo, boolean isShowLoading) {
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
