/*
 * Opens the payment success and failure screens directly with an order built by order(). It checks
 * the title and status texts chosen from the order type, origin and result code, the announcements
 * recorded by PayServer.spoken(), and which screen each one starts next. No server runs here; the
 * order itself carries the result. The countdown tests set the hint-time preference and advance
 * the main looper's clock, proving the screen leaves when the count reaches zero and not before.
 */
package com.yz.jdd.module.cashier.result;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.yz.jdd.R;
import com.yz.jdd.module.cashier.CashierActivity;
import com.yz.jdd.module.cashier.PayServer;
import com.yz.jdd.module.cashier.scanpay.ScanpayActivity;
import com.yz.jdd.network.request.Request_Pay;

import java.time.Duration;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import app.voice.SpeechManager;
import util.PrefUtil;

@RunWith(RobolectricTestRunner.class)
public class PayResultActivityTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void freshAnnouncer() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        // Clears the speech manager's static singleton field, so each test builds a new announcer
        // rather than reusing one left by an earlier test.
        ReflectionHelpers.setStaticField(SpeechManager.class, "instance", null);
    }

    /**
     * Only orderType, from and resultCode vary between tests. The rest is fixed so texts can be
     * compared to constants; for example, payType "2" is what the success screen shows as the 支付宝
     * mode text.
     */
    private static Request_Pay order(String orderType, String from, String resultCode) {
        Request_Pay order = new Request_Pay();
        order.setOrderType(orderType);
        order.setFrom(from);
        order.setPayType("2");
        order.setTotalAmount("12.50");
        order.setReceiptAmount("12.50");
        order.setResultCode(resultCode);
        order.setPayResultMessage("支付失败，请重新收款");
        return order;
    }

    private static <T extends Activity> T open(Class<T> screen, Request_Pay order) {
        // setup() takes the screen through create, start and resume, so its views and countdown
        // are live on return.
        return Robolectric.buildActivity(screen, new Intent().putExtra("intent_order_from", order)).setup().get();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static Intent next(Activity activity, Class<?> screen) {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        assertTrue(activity.isFinishing());
        return intent;
    }

    @Test
    public void successTextsForPaymentTopUpUndoAndRefund() {
        // Each row is orderType, from, expected title and expected status. Types "1", "2" and "4"
        // are payment, top-up and undo, and from "refund" on type "1" makes it a refund.
        String[][] cases = {{"1", null, "支付结果", "收款成功"}, {"2", null, "储值结果", "储值成功"},
                {"4", null, "收款结果", "撤销成功"}, {"1", "refund", "退款结果", "退款受理成功"}};
        for (String[] c : cases) {
            PaySuccessActivity activity = open(PaySuccessActivity.class, order(c[0], c[1], null));
            assertEquals(c[2], text(activity, R.id.tv_title_head));
            assertEquals(c[3], text(activity, R.id.tv_pay_act_sucess_statues));
            assertEquals("支付宝", text(activity, R.id.tv_pay_act_success_roll_mode));
        }
        // The undo case is opened once more on its own to check what only it has: the fixed
        // message and the hidden refund-detail block.
        PaySuccessActivity undo = open(PaySuccessActivity.class, order("4", null, null));
        assertEquals(context.getString(R.string.pay_act_sucess_msg), text(undo, R.id.tv_pay_act_sucess_bt_msg2));
        assertEquals(View.GONE, undo.findViewById(R.id.fl_payback_detail).getVisibility());
    }

    @Test
    public void successSpeaksThePaymentAndItsCountdownReturnsToTheCashier() {
        PrefUtil.putInt(context, "pref_success_hint_time", 3);
        PaySuccessActivity activity = open(PaySuccessActivity.class, order("1", null, null));
        // The button shows the seconds left, taken from the preference, so 3 gives "完成（3S）".
        assertEquals("完成（3S）", text(activity, R.id.confirm_pay_result_success));
        assertEquals(Arrays.asList("支付宝收款成功12.50园"), PayServer.spoken());
        // After two of the three seconds nothing has started; only the third second starts the
        // cashier.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertNull(shadowOf(activity).peekNextStartedActivity());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        next(activity, CashierActivity.class);
    }

    @Test
    public void doneLinkClosesAloneAndFixedAmountModeReturnsToScanToPay() {
        PaySuccessActivity done = open(PaySuccessActivity.class, order("1", null, null));
        // The done link finishes without starting another screen, unlike the confirm button.
        done.findViewById(R.id.tv_finish_statues).performClick();
        assertTrue(done.isFinishing());
        assertNull(shadowOf(done).getNextStartedActivity());

        // With fixed-amount mode on, confirming goes back to scan-to-pay with a new order for the
        // stored fixed amount instead of to the cashier.
        PrefUtil.putBoolean(context, "boolean_pos_fixed_amount", true);
        PrefUtil.putString(context, "pos_fixed_amount_value", "9.90");
        PaySuccessActivity activity = open(PaySuccessActivity.class, order("1", null, null));
        activity.findViewById(R.id.confirm_pay_result_success).performClick();
        Request_Pay again = (Request_Pay) next(activity, ScanpayActivity.class).getSerializableExtra("intent_order_from");
        assertEquals("9.90", again.getTotalAmount());
        assertEquals("inient_fixed_scan", again.getFrom());
    }

    @Test
    public void failureTextsForPaymentTopUpUndoAndRefund() {
        // These rows add the result code before the expected texts. On a refund, "30081" gives
        // "still refunding" while "1" gives "refund refused"; the undo row expects an empty
        // status.
        String[][] cases = {{"1", null, null, "支付结果", "收款失败"}, {"2", null, null, "储值结果", "储值失败"},
                {"4", null, null, "收款结果", ""}, {"1", "refund", "30081", "退款结果", "退款中"},
                {"1", "refund", "1", "退款结果", "退款受理失败"}};
        for (String[] c : cases) {
            PayFailureActivity activity = open(PayFailureActivity.class, order(c[0], c[1], c[2]));
            assertEquals(c[3], text(activity, R.id.tv_title_head));
            assertEquals(c[4], text(activity, R.id.tv_pay_act_sucess_statues));
            assertEquals("支付失败，请重新收款", text(activity, R.id.tv_pay_act_sucess_bt_msg2));
        }
        // Five screens give four announcements: the top-up failure is announced as a payment
        // failure, and the undo case announces nothing.
        assertEquals(Arrays.asList("收款失败", "收款失败", "退款中", "退款受理失败"), PayServer.spoken());
    }

    @Test
    public void failureSpeaksAndItsCountdownTakesTheAmountBackToTheCashier() {
        // A one-second count makes the button read "确定（1S）" and start the cashier after one second
        // of looper time.
        PrefUtil.putInt(context, "pref_fail_hint_time", 1);
        PayFailureActivity activity = open(PayFailureActivity.class, order("1", null, "1"));
        assertEquals("确定（1S）", text(activity, R.id.confirm_pay_result_success));
        assertEquals(Arrays.asList("收款失败"), PayServer.spoken());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // Unlike success, failure hands the amount back so it can be collected again.
        assertEquals("12.50", next(activity, CashierActivity.class).getStringExtra("intent_order_repay"));
    }
}
