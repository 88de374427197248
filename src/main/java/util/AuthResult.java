/*
 * Parses the map from the Alipay SDK's authV2 call. Three fields are copied as they stand, and the
 * result string is split on '&' and '=' to pick out result_code and auth_code.
 */
package util;

import java.util.Map;

/**
 * 支付宝 authV2 的结果：resultStatus（"9000" 为调用成功）、memo，以及 result 串
 * （key=value&... 形式），其中 result_code（"200" 为授权成功）与 auth_code（授权码）。
 */
public class AuthResult {

    private String resultStatus;
    private String result;
    private String memo;
    private String resultCode;
    private String authCode;

    /** stripQuotes: result 串里的值带引号时去掉引号。 */
    public AuthResult(Map<String, String> rawResult, boolean stripQuotes) {
        resultStatus = rawResult.get("resultStatus");
        result = rawResult.get("result");
        memo = rawResult.get("memo");
        // Without a result string, resultCode and authCode stay null.
        if (result == null) {
            return;
        }
        for (String pair : result.split("&")) {
            // Only the first '=' splits, so a value may itself contain '=', and a pair with no '='
            // is skipped. Example: auth_code="a=b" gives the key auth_code and, with stripQuotes,
            // the value a=b.
            int eq = pair.indexOf('=');
            if (eq < 0) {
                continue;
            }
            String value = pair.substring(eq + 1);
            // A value is stripped only when it both starts and ends with a quote; the length check
            // leaves a lone quote as it is.
            if (stripQuotes && value.length() >= 2 && value.startsWith("\"") && value.endsWith("\"")) {
                value = value.substring(1, value.length() - 1);
            }
            String key = pair.substring(0, eq);
            // A later duplicate of a key overwrites the earlier one; other keys are ignored.
            if ("result_code".equals(key)) {
                resultCode = value;
            } else if ("auth_code".equals(key)) {
                authCode = value;
            }
        }
    }

    public String getResultStatus() {
        return resultStatus;
    }

    public String getResult() {
        return result;
    }

    public String getResultCode() {
        return resultCode;
    }

    public String getAuthCode() {
        return authCode;
    }
}
