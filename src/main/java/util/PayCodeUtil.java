package util;

import java.util.regex.Pattern;

/**
 * 扫码收款接受的付款码（顾客钱包里出示的一维码/二维码内容），只由数字组成，分三种格式：
 * <ol>
 * <li>微信、支付宝付款码：18 位，微信以 10~15 开头，支付宝以 25~30 开头；</li>
 * <li>银联云闪付付款码：19 位，以 62 开头；</li>
 * <li>收款页上列出的其他钱包（QQ 钱包、京东支付）的付款码：18 位，QQ 钱包以 91 开头，京东以 18 开头。</li>
 * </ol>
 * 其余内容（网址、券码、位数或开头不符的数字）都不是付款码。
 */
public final class PayCodeUtil {

    private static final Pattern FIRST_FORMAT = Pattern.compile("(1[0-5]|2[5-9]|30)\\d{16}");
    private static final Pattern SECOND_FORMAT = Pattern.compile("62\\d{17}");
    private static final Pattern THIRD_FORMAT = Pattern.compile("(91|18)\\d{16}");

    private PayCodeUtil() {
    }

    /** 微信、支付宝付款码 */
    public static boolean matchesFirstFormat(String code) {
        return code != null && FIRST_FORMAT.matcher(code).matches();
    }

    /** 银联云闪付付款码 */
    public static boolean matchesSecondFormat(String code) {
        return code != null && SECOND_FORMAT.matcher(code).matches();
    }

    /** QQ 钱包、京东支付付款码 */
    public static boolean matchesThirdFormat(String code) {
        return code != null && THIRD_FORMAT.matcher(code).matches();
    }
}
