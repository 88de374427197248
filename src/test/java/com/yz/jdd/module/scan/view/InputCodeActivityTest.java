/*
 * Checks the manual code entry screen: its confirm button follows whether the input holds text,
 * and confirming opens the verification page with the stored evoucher shop and the typed code.
 */
package com.yz.jdd.module.scan.view;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.EditText;

import com.yz.jdd.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import util.PrefUtil;

@RunWith(RobolectricTestRunner.class)
public class InputCodeActivityTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void confirmIsEnabledOnlyWithText() {
        InputCodeActivity activity = Robolectric.buildActivity(InputCodeActivity.class).setup().get();
        EditText input = activity.findViewById(R.id.input_code);
        // The button starts disabled and is checked again on each text change, in both directions.
        assertFalse(activity.findViewById(R.id.confirm_btn).isEnabled());
        input.setText("8");
        assertTrue(activity.findViewById(R.id.confirm_btn).isEnabled());
        input.setText("");
        assertFalse(activity.findViewById(R.id.confirm_btn).isEnabled());
    }

    @Test
    public void confirmOpensTheVerificationWithTheTrimmedTypedCode() {
        // The shop prefs are set before the activity is built and feed the shopId and shopName
        // parameters.
        PrefUtil.putString(context, "pref_evoucher_shopid", "s1");
        PrefUtil.putString(context, "pref_evoucher_shopname", "一号店");
        InputCodeActivity activity = Robolectric.buildActivity(InputCodeActivity.class).setup().get();
        ((EditText) activity.findViewById(R.id.input_code)).setText(" 2023 0001 ");
        activity.findViewById(R.id.confirm_btn).performClick();
        Intent page = shadowOf(activity).getNextStartedActivity();
        // Decoding lets the assertion compare the shop name and the space in plain form; type=0
        // here, where a scanned code gives type=1 in ScanEvoucherActivityTest.
        String url = Uri.decode(page.getStringExtra("h5_web_url"));
        assertTrue(url, url.contains("#/cancelVerifi?") && url.endsWith("&shopId=s1&shopName=一号店&type=0&code=2023 0001"));
    }
}
