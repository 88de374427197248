/*
 * Checks which strings PayCodeUtil's three format checks accept. One sample per format passes.
 * Lookalikes with a wrong prefix, a wrong length, a URL, a trailing letter, or null are refused by
 * all three checks.
 */
package util;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PayCodeUtilTest {

    private static boolean accepted(String code) {
        return PayCodeUtil.matchesFirstFormat(code) || PayCodeUtil.matchesSecondFormat(code)
                || PayCodeUtil.matchesThirdFormat(code);
    }

    @Test
    public void walletPayCodesOfTheThreeFormatsAreAcceptedAndNothingElse() {
        assertTrue(PayCodeUtil.matchesFirstFormat("134567890123456789"));
        assertTrue(PayCodeUtil.matchesFirstFormat("301234567890123456"));
        assertTrue(PayCodeUtil.matchesSecondFormat("6212345678901234567"));
        assertTrue(PayCodeUtil.matchesThirdFormat("911234567890123456"));
        assertTrue(PayCodeUtil.matchesThirdFormat("181234567890123456"));
        // null is among the refused codes, so each format check must handle it without throwing.
        for (String code : new String[] {"161234567890123456", "31123456789012345", "1345678901234567890",
                "621234567890123456", "https://qr.example/13456789012345678", "13456789012345678a", null}) {
            assertFalse(code, accepted(code));
        }
    }
}
