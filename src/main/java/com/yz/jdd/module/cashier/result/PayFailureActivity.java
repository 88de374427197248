/*
 * Shows the result screen for a failed payment, top-up or reversal, or for a refund that did not
 * complete, using a Request_Pay passed as the "intent_order_from" extra. onCreate inflates the
 * layout and initViews fills the labels from the request's from value and order type, picks a
 * pay-type label and may queue a spoken message through SpeechManager. For order types "1" and "5"
 * outside refunds, a per-second countdown on the confirm button can close the page by itself.
 * Confirm, the back key and the countdown all leave through finishWithRedirect, which posts the
 * "pay_complete_to_close" bus tag, may open the next cashier screen and then finishes; the finish
 * link only posts the tag and finishes.
 */
package com.yz.jdd.module.cashier.result;

import android.Manifest;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.taldarel.permissions.PermissionHelper;
import com.yz.jdd.R;
import com.yz.jdd.base.activity.BaseActivity;
import com.yz.jdd.module.cashier.CashierActivity;
import com.yz.jdd.module.cashier.scanpay.ScanpayActivity;
import com.yz.jdd.network.request.Request_Pay;

import app.voice.OrderItem;
import app.voice.SpeechManager;

import bus.Tracker;

import util.LogUtil;
import util.PrefUtil;
import util.NumberFormatUtil;

public class PayFailureActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Order handed in by the caller; initViews reads it, and finishWithRedirect reads its total
     * amount again when sending the cashier back to re-collect it.
     */
    private Request_Pay payRequest;
    private TextView messageView, statusView;
    private TextView amountLabelView, titleView;
    private TextView finishButton;
    private TextView secondaryLabelView, methodLabelView, amountView;
    private TextView payTypeView;
    private LinearLayout payTypeLayout;
    private LinearLayout detailRow;
    private Button confirmButton;
    /**
     * Raw pay-type code from the request; payTypeName below stays "" for any code the mapping in
     * initViews does not cover.
     */
    private String payTypeCode = "";
    private String orderType = "";
    private String resultCode = "";
    private String payTypeName = "";
    /**
     * Seconds left on the confirm button, taken from the "pref_fail_hint_time" preference; 0 means
     * no countdown is running.
     */
    private int countdownSeconds = 0;
    private Handler handler = new Handler();
    /**
     * Ticks once a second on the main-thread Handler and reposts itself only while the count is
     * non-zero. With a stored value of 3 the button reads 3S, then 2S and 1S after one and two
     * seconds, and on the third tick shows 0S and calls finishWithRedirect, so the page closes
     * three seconds after it opened.
     */
    private Runnable countdownRunnable = new Runnable() {
        @Override
        public void run() {
            countdownSeconds--;
            confirmButton.setText("确定（" + countdownSeconds + "S）");
            if (countdownSeconds == 0) {
                finishWithRedirect();
            } else {
                handler.postDelayed(this, 1000L);
            }
        }
    };
    /**
     * From value of the request; "refund" switches both the labels in initViews and the exit path
     * in finishWithRedirect to refund handling.
     */
    private String from;

    /**
     * Starts a fresh scan-to-pay flow for fixed-amount mode: a new order of type "1" whose total
     * is the stored fixed amount (empty when never set), passed under the same "intent_order_from"
     * key this screen reads.
     */
    private void openScanpay() {
        Request_Pay request1 = new Request_Pay();
        request1.setOrderType("1");
        request1.setTotalAmount(PrefUtil.getString(this, "pos_fixed_amount_value", ""));
        request1.setFrom("inient_fixed_scan");
        Intent intent1 = new Intent(this, ScanpayActivity.class);
        Bundle bundle1 = new Bundle();
        bundle1.putSerializable("intent_order_from", request1);
        intent1.putExtras(bundle1);
        startActivity(intent1);
    }

    /**
     * Decides where the cashier goes after this screen. Outside refunds, order type "5" opens
     * nothing, fixed-amount mode opens the scan flow, and otherwise CashierActivity receives the
     * failed total under "intent_order_repay". For refunds a new screen opens only for order types
     * "1" or "2" and only when the "cashier_refund" preference is true.
     */
    private void finishWithRedirect() {
        boolean isFixedAmount = PrefUtil.getBoolean(this, "boolean_pos_fixed_amount", false);
        // Posting the tag lets screens subscribed to it, such as PaySuccessActivity, close
        // themselves.
        Tracker.getInstance().post("pay_complete_to_close", "pay_complete_to_close");
        if (!"refund".equals(from)) {
            if (!"5".equals(orderType)) {
                if (isFixedAmount) {
                    openScanpay();
                } else {
                    Intent intent = new Intent(this, CashierActivity.class);
                    intent.putExtra("intent_order_repay", payRequest.getTotalAmount());
                    startActivity(intent);
                }
            }
        } else {
            Tracker.getInstance().post("pay_complete_to_close", "pay_complete_to_close");
            if (("1".equals(orderType) || "2".equals(orderType)) && PrefUtil.getBoolean(this, "cashier_refund", false)) {
                if (isFixedAmount) {
                    openScanpay();
                } else {
                    startActivity(new Intent(this, CashierActivity.class));
                }
            }
        }
        // finish() runs on every path, including those that open no new screen, such as order type
        // "5".
        finish();
    }

    /**
     * Fills the layout from the request. Shared labels get fixed text first, then one branch
     * applies: refund (checked first, whatever the order type), order types "1"/"5", "2" or "4";
     * any other order type keeps the layout's own status and amount texts. The pay-type mapping
     * and the spoken failure message follow whenever the request is non-null.
     */
    void initViews() {
        payRequest = (Request_Pay) getIntent().getSerializableExtra("intent_order_from");
        confirmButton = findViewById(R.id.confirm_pay_result_success);
        titleView = (TextView) findViewById(R.id.tv_title_head);
        messageView = (TextView) findViewById(R.id.tv_pay_act_sucess_bt_msg2);
        statusView = (TextView) findViewById(R.id.tv_pay_act_sucess_statues);
        amountLabelView = (TextView) findViewById(R.id.tv_pay_act_payback);
        from = payRequest.getFrom();
        detailRow = findViewById(R.id.fl_payback_detail);
        secondaryLabelView = (TextView) findViewById(R.id.tv_pay_act_failure_proper_amount);
        methodLabelView = (TextView) findViewById(R.id.tv_pay_act_success_money);
        amountView = (TextView) findViewById(R.id.tv_pay_act_success_receive_amount);
        payTypeView = (TextView) findViewById(R.id.tv_pay_act_success_roll_mode);
        payTypeLayout = findViewById(R.id.ll_pay_act_payback_icon);
        View wrappedView = findViewById(R.id.rl_pay_success_wrapped);
        // The shared result container is switched to the failure background drawable.
        wrappedView.setBackgroundResource(R.drawable.pay_failure_result_bg);
        findViewById(R.id.confirm_pay_result_success).setOnClickListener(this);
        // The cancel button is hidden, so confirm and the finish link are the taps this screen
        // takes.
        findViewById(R.id.cancel_pay_result_success).setVisibility(View.GONE);
        finishButton = (TextView) findViewById(R.id.tv_finish_statues);
        finishButton.setOnClickListener(this);
        finishButton.setVisibility(View.VISIBLE);
        finishButton.setText("完成");
        ((TextView) findViewById(R.id.tv_title_head)).setText("收款结果");
        if (payRequest != null) {
            orderType = payRequest.getOrderType();
            resultCode = payRequest.getResultCode();
            messageView.setText(payRequest.getPayResultMessage());
            if ("refund".equals(from)) {
                LogUtil.log(" ======退款结果");
                titleView.setText("退款结果");
                // Result code "30081" is shown as refund in progress; any other code is shown as
                // refund not accepted.
                if ("30081".equals(resultCode)) {
                    statusView.setText("退款中");
                } else {
                    statusView.setText("退款受理失败");
                }
                amountLabelView.setText("申请退款金额");
                ((TextView) findViewById(R.id.tv_refond_amount)).setText(payRequest.getRefundMoney());
                methodLabelView.setText("退款方式");
                secondaryLabelView.setText("申请退款金额");
                amountView.setText("¥" + NumberFormatUtil.defaultIfEmpty(payRequest.getRefundMoney(), "0.00"));
                // The status text chosen just above is what gets spoken, so the announcement
                // follows the result code; speaking needs READ_PHONE_STATE and a SpeechManager
                // instance.
                if (PermissionHelper.isGranted(PayFailureActivity.this, Manifest.permission.READ_PHONE_STATE) && SpeechManager.getInstance(PayFailureActivity.this) != null) {
                    OrderItem item = new OrderItem();
                    item.setContent(statusView.getText().toString());
                    SpeechManager.getInstance(PayFailureActivity.this).submit(item, SpeechManager.PlayMode.QUEUED);
                }
            } else if ("1".equals(orderType) || "5".equals(orderType)) {
                LogUtil.log(" ======支付结果");
                // A stored value of 0, or no stored value, leaves the button without a countdown.
                countdownSeconds = PrefUtil.getInt(this, "pref_fail_hint_time", 0);
                if (countdownSeconds != 0) {
                    confirmButton.setText("确定（" + countdownSeconds + "S）");
                    handler.postDelayed(countdownRunnable, 1000L);
                }
                titleView.setText("支付结果");
                statusView.setText("收款失败");
                amountLabelView.setText("实付金额");
                secondaryLabelView.setText("订单金额");
                methodLabelView.setText("收款方式");
                amountView.setText("¥" + NumberFormatUtil.defaultIfEmpty(payRequest.getTotalAmount(), "0.00"));
            } else if ("2".equals(orderType)) {
                LogUtil.log(" ======储值结果");
                titleView.setText("储值结果");
                statusView.setText("储值失败");
                amountLabelView.setText("储值金额");
                secondaryLabelView.setText("会员卡号");
                amountView.setText(NumberFormatUtil.nullToEmpty(payRequest.getMemberMobile()));
                methodLabelView.setText("收款方式");
            } else if ("4".equals(orderType)) {
                LogUtil.log(" ======撤销结果");
                titleView.setText("收款结果");
                statusView.setText(NumberFormatUtil.defaultIfEmpty(payRequest.getCancelResultTitle(), ""));
                amountLabelView.setText("实收金额");
                secondaryLabelView.setText("应收金额");
                methodLabelView.setText("支付方式");
                amountView.setText("¥" + NumberFormatUtil.defaultIfEmpty(payRequest.getTotalAmount(), "0.00"));
            }
            // Codes "1" to "8" each map to a label. "6" and any unmapped code, null included since
            // equals is called on the literal, show the scan label and hide the pay-type icon row;
            // unmapped codes also leave payTypeName empty.
            payTypeCode = payRequest.getPayType();
            if ("1".equals(payTypeCode)) {
                payTypeView.setText(getString(R.string.pay_type_cash));
                payTypeName = "现金";
            } else if ("2".equals(payTypeCode)) {
                payTypeView.setText(getString(R.string.pay_type_ali));
                payTypeName = "支付宝";
            } else if ("3".equals(payTypeCode)) {
                payTypeView.setText(getString(R.string.pay_type_membercard));
                payTypeName = "会员卡";
            } else if ("5".equals(payTypeCode)) {
                payTypeView.setText("微信");
                payTypeName = "微信";
            } else if ("7".equals(payTypeCode)) {
                payTypeView.setText("云闪付");
                payTypeName = "云闪付";
            } else if ("4".equals(payTypeCode)) {
                payTypeView.setText("银联");
                payTypeName = "银联";
            } else if ("8".equals(payTypeCode)) {
                payTypeView.setText("余额支付");
                payTypeName = "余额支付";
            } else if ("6".equals(payTypeCode)) {
                payTypeView.setText("扫码");
                payTypeName = "扫码";
                payTypeLayout.setVisibility(View.GONE);
            } else {
                payTypeView.setText("扫码");
                payTypeLayout.setVisibility(View.GONE);
            }
            // Order types "4" and "3" and refunds are not announced here; refunds already spoke
            // their status above. The announcement also needs the permission and the
            // "boolean_local_receivables" preference, which counts as on when never set.
            // Exceptions from the speech engine are caught and printed, so the screen still shows.
            if (!"4".equals(orderType) && !"3".equals(orderType) && !"refund".equals(from)) {
                try {
                    if (PermissionHelper.isGranted(PayFailureActivity.this, Manifest.permission.READ_PHONE_STATE) && SpeechManager.getInstance(this.getApplicationContext()) != null) {
                        String text = "收款失败";
                        LogUtil.log("SpeechUtilOffline PayFailureActivity play: " + text);
                        OrderItem item = new OrderItem();
                        item.setContent(text);
                        if (PermissionHelper.isGranted(PayFailureActivity.this, Manifest.permission.READ_PHONE_STATE)) {
                            if (PrefUtil.getBoolean(this, "boolean_local_receivables", true)) {
                                SpeechManager.getInstance(this.getApplicationContext()).submit(item, SpeechManager.PlayMode.QUEUED);
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }


    /**
     * Confirm and cancel leave through finishWithRedirect and may open another cashier screen; the
     * finish link posts the close tag and finishes without opening anything.
     */
    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.confirm_pay_result_success) {
            finishWithRedirect();
        }
        if (view.getId() == R.id.cancel_pay_result_success) {
            finishWithRedirect();
        }
        if (view.getId() == R.id.tv_finish_statues) {
            Tracker.getInstance().post("pay_complete_to_close", "pay_complete_to_close");
            finish();
        }
    }

    //acitivty的生命周期开始
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before initViews, whose findViewById lookups need the inflated
        // views.
        setContentView(R.layout.pay_failture);
        initViews();
    }

    /**
     * The back key is consumed and takes the same exit as confirm, so default back handling never
     * runs; any other key reports not handled.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finishWithRedirect();
            return true;
        } else {
            return false;
        }

    }

    @Override
    protected void onStop() {
        // Removing the pending tick stops the countdown once the screen is hidden, so it cannot
        // redirect from the background; nothing here posts it again afterwards.
        handler.removeCallbacks(countdownRunnable);
        super.onStop();
    }
}
