/*
 * Drives the order-closing screen against a local PayServer. For each close outcome it checks the
 * status and tip texts, the action button and where it leads, and what PayServer.spoken() records
 * as announced. Most tests register a payment with server.pay and pass the returned id to close(),
 * which opens the screen and blocks until its loading dialog goes away. next() then checks that
 * the action hands over to the cashier and finishes this screen. An expired session and an id
 * never registered cover the no-answer and unknown-order cases.
 */
package com.yz.jdd.module.cashier.result;

import static testsupport.Looping.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.yz.jdd.R;
import com.yz.jdd.module.cashier.CashierActivity;
import com.yz.jdd.module.cashier.PayServer;
import com.yz.jdd.network.request.Request_Pay;

import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import util.PrefUtil;

@RunWith(RobolectricTestRunner.class)
public class CloseOrderActivityTest {

    private static final String TIMED_OUT = "等待交易结果超时";
    private static final String UNKNOWN = "收款结果未知";

    /**
     * A new server is built before each test and stopped after it, so payments registered in one
     * test are not seen by the next.
     */
    private PayServer server;

    @Before
    public void startServer() throws Exception {
        server = new PayServer();
        // Granted before any screen is built, so the screens find READ_PHONE_STATE already
        // allowed.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Opens the screen on the order and waits for the close answer. */
    private static CloseOrderActivity close(String orderId) throws Exception {
        Request_Pay order = new Request_Pay();
        order.setOrderId(orderId);
        // The 12.50 is what the paid-order test expects to be spoken and what the failed-order
        // test expects to be handed back as the repay amount.
        order.setTotalAmount("12.50");
        CloseOrderActivity activity = Robolectric.buildActivity(CloseOrderActivity.class,
                new Intent().putExtra("request_pay", order)).setup().get();
        // The close request is answered in the background. The test treats the latest dialog no
        // longer showing as the sign that the screen has shown its outcome.
        await(() -> !ShadowDialog.getLatestDialog().isShowing());
        return activity;
    }

    private static String text(CloseOrderActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static Intent next(CloseOrderActivity activity) {
        // getNextStartedActivity also removes the intent it returns, so each call checks a new
        // start.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(CashierActivity.class.getName(), intent.getComponent().getClassName());
        assertTrue(activity.isFinishing());
        return intent;
    }

    @Test
    public void theTimedOutStateStaysWhenNoAnswerComesAndGoesOnCollecting() throws Exception {
        // Per the test's name, the stored session id "expired" leaves the close call without an
        // answer, so the screen stays in its timed-out state.
        PrefUtil.putString(RuntimeEnvironment.getApplication(), "sessionId", "expired");
        CloseOrderActivity activity = close("1");
        assertEquals(TIMED_OUT, text(activity, R.id.statusText));
        assertEquals("请稍后至订单详情页查看或重新收款", text(activity, R.id.orderDetailTip));
        assertEquals("继续收款", text(activity, R.id.action));
        // Only the unknown-result announcement made on opening is recorded; no outcome follows it.
        assertEquals(Arrays.asList(UNKNOWN), PayServer.spoken());
        activity.findViewById(R.id.action).performClick();
        // Continuing to collect goes to the cashier without a repay amount, unlike the failed
        // payment below.
        assertNull(next(activity).getStringExtra("intent_order_repay"));
    }

    @Test
    public void aClosedOrderIsAFailedPaymentCollectedAgainAtTheCashier() throws Exception {
        CloseOrderActivity activity = close(server.pay("280000000000000002"));
        assertEquals("收款失败", text(activity, R.id.statusText));
        assertEquals(View.GONE, activity.findViewById(R.id.orderDetailTip).getVisibility());
        // The unknown announcement from opening comes first, then the failure.
        assertEquals(Arrays.asList(UNKNOWN, "收款失败"), PayServer.spoken());
        activity.findViewById(R.id.action).performClick();
        // The order's 12.50 is handed back so the cashier can collect it again.
        assertEquals("12.50", next(activity).getStringExtra("intent_order_repay"));
    }

    @Test
    public void aCloseFailureOffersOneRetryThenLeavesTheResultUnknown() throws Exception {
        CloseOrderActivity activity = close(server.pay("280000000000000006"));
        assertEquals("关闭订单失败，请重试", text(activity, R.id.statusText));
        // While the retry is offered, the done button is hidden, which leaves the retry as the
        // only way on.
        assertEquals(View.GONE, activity.findViewById(R.id.doneBtn).getVisibility());
        assertEquals("关单重试", text(activity, R.id.action));
        activity.findViewById(R.id.action).performClick();
        // The button text changing marks the end of the single retry. That retry also fails, and
        // the screen gives up with the unknown state instead of offering another retry.
        await(() -> !"关单重试".equals(text(activity, R.id.action)));
        assertEquals(UNKNOWN, text(activity, R.id.statusText));
        assertEquals("请确认手机端支付结果，系统将在1天后自动更新订单状态", text(activity, R.id.orderDetailTip));
        assertEquals("重新收款", text(activity, R.id.action));
    }

    @Test
    public void aPaidOrderCannotBeClosedAndItsPaymentIsSpoken() throws Exception {
        CloseOrderActivity activity = close(server.pay("280000000000000000"));
        assertEquals("顾客已付款，无法关闭", text(activity, R.id.statusText));
        assertEquals("如需查看请至订单详情", text(activity, R.id.orderDetailTip));
        // The icon is checked by the resource its drawable was created from, here the alert
        // mipmap.
        assertEquals(R.mipmap.pt_alert, shadowOf(((ImageView) activity.findViewById(R.id.statusIcon)).getDrawable()).getCreatedFromResId());
        assertEquals(Arrays.asList(UNKNOWN, "支付宝收款成功12.50元"), PayServer.spoken());
        activity.findViewById(R.id.action).performClick();
        assertNull(next(activity).getStringExtra("intent_order_repay"));
    }

    @Test
    public void anUnknownOrderAndAnyOtherRefusalLeaveTheResultUnknown() throws Exception {
        // "999" was never registered with the server while the other id was, and both must end in
        // the same unknown state.
        for (String orderId : new String[] {"999", server.pay("280000000000000007")}) {
            CloseOrderActivity activity = close(orderId);
            assertEquals(UNKNOWN, text(activity, R.id.statusText));
            assertEquals(View.VISIBLE, activity.findViewById(R.id.orderDetailTip).getVisibility());
            assertEquals("重新收款", text(activity, R.id.action));
        }
    }
}
