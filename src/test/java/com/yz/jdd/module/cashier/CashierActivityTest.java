/*
 * Follows one cashier collection end to end. The repay extra prefills the amount, and a remark
 * comes back from CashierRemarkActivity as a result. Collect starts ScanpayActivity with a
 * Request_Pay carrying the amount, order type and remark, while a zero amount is refused with a
 * toast. A pay_complete_to_close bus post finishes the screen.
 */
package com.yz.jdd.module.cashier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.Gson;
import com.yz.jdd.R;
import com.yz.jdd.module.cashier.scanpay.ScanpayActivity;
import com.yz.jdd.network.request.Request_Pay;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import bus.Tracker;

@RunWith(RobolectricTestRunner.class)
public class CashierActivityTest {

    @Test
    public void theAmountAndTheRemarkReachScanToPay() {
        CashierActivity activity = Robolectric.buildActivity(CashierActivity.class,
                new Intent().putExtra("intent_order_repay", "12.50")).setup().get();
        EditText amount = activity.findViewById(R.id.cashier_amount);
        assertEquals("12.50", amount.getText().toString());

        activity.findViewById(R.id.cashier_remark).performClick();
        Intent remark = shadowOf(activity).getNextStartedActivity();
        assertEquals(CashierRemarkActivity.class.getName(), remark.getComponent().getClassName());
        // Result code 30 is the one CashierRemarkActivity returns on confirm.
        shadowOf(activity).receiveResult(remark, 30, new Intent().putExtra("remark", "少冰"));
        assertEquals("少冰", ((TextView) activity.findViewById(R.id.cashier_remark)).getText().toString());

        activity.findViewById(R.id.cashier_collect).performClick();
        Intent scanpay = shadowOf(activity).getNextStartedActivity();
        assertEquals(ScanpayActivity.class.getName(), scanpay.getComponent().getClassName());
        Request_Pay order = (Request_Pay) scanpay.getSerializableExtra("intent_order_from");
        assertEquals("12.50", order.getTotalAmount());
        // Order type "1" is set by the cashier itself, not typed by the user.
        assertEquals("1", order.getOrderType());
        // the remark goes to the server with the pay request's fields
        assertEquals("少冰", new Gson().toJsonTree(order).getAsJsonObject().get("remark").getAsString());

        amount.setText("0");
        activity.findViewById(R.id.cashier_collect).performClick();
        assertEquals("请输入正确的收款金额", ShadowToast.getTextOfLatestToast());
        // The earlier scan-to-pay intent was already consumed, so null here means the zero amount
        // started nothing.
        assertNull(shadowOf(activity).getNextStartedActivity());

        // a result screen ends the collection: it opens a fresh cashier and this one closes
        Tracker.getInstance().post("pay_complete_to_close", "pay_complete_to_close");
        // The post is made on the main thread and the finish is checked at once, with no looper
        // idle, so delivery is immediate here.
        assertTrue(activity.isFinishing());
    }
}
