package util;

import android.content.Context;
import android.text.TextUtils;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;

/**
 * Amounts as the screens show them, and dp to px.
 */
public final class NumberFormatUtil {

    private NumberFormatUtil() {
    }

    public static String nullToEmpty(String value) {
        return value == null ? "" : value;
    }

    public static String defaultIfEmpty(String value, String defValue) {
        return TextUtils.isEmpty(value) ? defValue : value;
    }

    /** Drops the trailing zeros of a decimal: "5.00" is "5", "5.10" is "5.1". */
    public static String stripZeros(String number) {
        if (TextUtils.isEmpty(number) || number.indexOf('.') < 0) {
            return number;
        }
        return number.replaceAll("0+$", "").replaceAll("\\.$", "");
    }

    /** Formats an amount with a DecimalFormat pattern such as "0.00"; an empty amount is zero. */
    public static String format(String amount, String pattern) {
        BigDecimal value = TextUtils.isEmpty(amount) ? BigDecimal.ZERO : new BigDecimal(amount.trim());
        DecimalFormat format = new DecimalFormat(pattern);
        format.setRoundingMode(RoundingMode.HALF_UP);
        return format.format(value);
    }

    public static int dip2px(Context context, float dp) {
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }
}
