/*
 * Tests the remark editor opened with a "remark" extra. Confirm finishes with result code 30 and
 * the field's text under "remark". Cancel finishes with RESULT_CANCELED and no result intent.
 * Reaching 20 characters shows a limit toast.
 */
package com.yz.jdd.module.cashier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import com.yz.jdd.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class CashierRemarkActivityTest {

    /**
     * A null remark is allowed and opens with an empty field.
     */
    private static CashierRemarkActivity open(String remark) {
        Intent intent = new Intent().putExtra("remark", remark);
        return Robolectric.buildActivity(CashierRemarkActivity.class, intent).setup().get();
    }

    @Test
    public void prefillsTheRemarkWithTheCaretAtItsEndAndConfirmReturnsIt() {
        CashierRemarkActivity activity = open("少冰");
        EditText input = activity.findViewById(R.id.remarkInput);
        assertEquals("少冰", input.getText().toString());
        // The caret sits at 2, the length of the two-character prefill, so typing appends.
        assertEquals(2, input.getSelectionStart());
        // No toast is shown on open.
        assertNull(ShadowToast.getLatestToast());

        input.append("多糖");
        activity.findViewById(R.id.confirm).performClick();
        assertTrue(activity.isFinishing());
        assertEquals(30, shadowOf(activity).getResultCode());
        assertEquals("少冰多糖", shadowOf(activity).getResultIntent().getStringExtra("remark"));
    }

    @Test
    public void twentyCharactersOrMoreShowTheLimitToast() {
        CashierRemarkActivity activity = open(null);
        EditText input = activity.findViewById(R.id.remarkInput);
        // Nineteen characters show no toast, and the twentieth triggers it.
        input.setText("1234567890123456789");
        assertNull(ShadowToast.getLatestToast());
        input.append("0");
        assertEquals("最多输入20个字", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void confirmReturnsAnEmptyRemarkAndCancelReturnsNothing() {
        CashierRemarkActivity confirmed = open(null);
        confirmed.findViewById(R.id.confirm).performClick();
        assertEquals(30, shadowOf(confirmed).getResultCode());
        // With nothing typed, confirm returns an empty string, not a missing extra.
        assertEquals("", shadowOf(confirmed).getResultIntent().getStringExtra("remark"));

        CashierRemarkActivity cancelled = open("x");
        cancelled.findViewById(R.id.cancel).performClick();
        assertTrue(cancelled.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(cancelled).getResultCode());
        assertNull(shadowOf(cancelled).getResultIntent());
    }
}
