/*
 * Shows the success screen after a payment, member top-up, reversal or accepted refund, built from
 * a Request_Pay passed as the "intent_order_from" extra. onCreate calls loadOrderData, which
 * copies the request into string fields with empty amounts turned into "0.00" and subscribes to
 * the "pay_complete_to_close" bus tag, and then initViews, which reads those fields to fill
 * labels, show optional amount rows, pick the pay-type label and icon and queue a spoken
 * confirmation. For order types "1" and "5" outside refunds a countdown on the done button may
 * close the page by itself. Every exit except the order-detail button goes through
 * finishWithRedirect, which picks the next screen from the from value, order type and fixed-amount
 * preference.
 */
package com.yz.jdd.module.cashier.result;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.taldarel.permissions.PermissionHelper;
import com.yz.jdd.R;
import com.yz.jdd.base.activity.BaseActivity;
import com.yz.jdd.module.cashier.CashierActivity;
import com.yz.jdd.module.cashier.scanpay.ScanpayActivity;
import com.yz.jdd.network.request.Request_Pay;
import com.yz.jdd.webview.Router;

import app.voice.OrderItem;
import app.voice.SpeechManager;

import bus.Tracker;
import bus.BusEvent;

import lifecycle.LifecycleEvent;
import callback.EventCallback;
import strings.StringUtil;

import util.LogUtil;
import util.PrefUtil;
import util.NumberFormatUtil;

public class PaySuccessActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Order fields copied by loadOrderData; all but orderId stay null when no request arrives.
     * Amount fields hold "0.00" rather than an empty value, which the Double.parseDouble and
     * stripZeros checks in initViews depend on.
     */
    private String orderId = "", orderType, totalAmount, receiptAmount, payType,
            discountAmount, from, refundMessage, payTypeName;
    /**
     * Extra "verifyCode"; when it equals the goods-verification text, initViews speaks a fixed
     * verification message instead of announcing the amount.
     */
    String verifyCode;
    private TextView titleView;
    private Request_Pay orderRequest;
    private TextView statusView;
    private Button doneButton, detailButton;
    private ImageView payTypeIcon;
    private TextView receiptAmountView, amountLabelView, totalAmountView;
    private TextView finishLinkView;
    private TextView offsetValueView, spareValueView;
    private TextView offsetLabelView;
    private TextView cancelHintView;
    private TextView secondaryAmountView, giftView, couponView, amountView, spareLabelView, methodLabelView, payTypeView;
    private TextView giftAmountView, couponAmountView;
    private TextView payGateAmountView, deductionView, shortAmountView, shortLabelView;
    private LinearLayout offsetRow, detailRow, discountRow;
    private boolean invoiceStatus;
    /**
     * The activity itself, used for the permission checks and speech in the refund and
     * verification branches.
     */
    private Context context = PaySuccessActivity.this;
    private String receiveAmountFromPayGate, deductionAmount;
    /**
     * Seconds left on the done button, from the "pref_success_hint_time" preference; 0 means no
     * countdown is running.
     */
    private int countdownSeconds = 0;
    private Handler handler = new Handler();
    /**
     * Ticks once a second and reposts itself while the count is non-zero. With a stored value of 2
     * the button shows 1S after one second, then 0S after two, when finishWithRedirect("") closes
     * the page exactly as a tap on done would.
     */
    private Runnable countdownRunnable = new Runnable() {
        @Override
        public void run() {
            countdownSeconds--;
            doneButton.setText("完成（" + countdownSeconds + "S）");
            if (countdownSeconds == 0) {
                finishWithRedirect("");
            } else {
                handler.postDelayed(this, 1000L);
            }
        }
    };
    private String goodsAmount;
    private String offsetAmount;

    /**
     * Opens scan-to-pay for fixed-amount mode with a new type "1" order for the stored fixed
     * amount, tagged with the from value "inient_fixed_scan" and passed under "intent_order_from".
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
     * intentKey is empty for done, cancel, back and the countdown, and "main" for the finish link.
     * Outside refunds, order type "5" opens nothing; otherwise fixed-amount mode opens the scan
     * flow even for "main", and CashierActivity opens only when the key is empty. Refunds open a
     * screen only for order types "1" or "2" with the "cashier_refund" preference on. The close
     * tag is posted and the page finishes in every case.
     */
    private void finishWithRedirect(String intentKey) {
        boolean isFixedAmount = PrefUtil.getBoolean(this, "boolean_pos_fixed_amount", false);
        if (!"refund".equals(from)) {
            // Screens listening for this tag close; this screen's own subscription from
            // loadOrderData listens for the same tag.
            Tracker.getInstance().post("pay_complete_to_close", "pay_complete_to_close");
            // The order type is read from the request itself here rather than the normalised
            // orderType field, so this path needs orderRequest to be non-null.
            if (!"5".equals(orderRequest.getOrderType())) {
                if (isFixedAmount) {
                    openScanpay();
                } else if (TextUtils.isEmpty(intentKey)) {
                    Intent intent = new Intent(this, CashierActivity.class);
                    startActivity(intent);
                }
            }
            finish();
        } else {
            Tracker.getInstance().post("pay_complete_to_close", "pay_complete_to_close");
            if (("1".equals(orderType) || "2".equals(orderType)) && PrefUtil.getBoolean(this, "cashier_refund", false)) {
                if (isFixedAmount) {
                    openScanpay();
                } else {
                    startActivity(new Intent(this, CashierActivity.class));
                }
            }
            finish();
        }
    }

    /**
     * Must run before initViews, which reads every field set here.
     */
    void loadOrderData() {
        orderRequest = (Request_Pay) getIntent().getSerializableExtra("intent_order_from");
        verifyCode = getIntent().getStringExtra("verifyCode");
        if (orderRequest != null) {
            orderId = NumberFormatUtil.nullToEmpty(orderRequest.getOrderId());
            orderType = NumberFormatUtil.nullToEmpty(orderRequest.getOrderType());
            payType = NumberFormatUtil.nullToEmpty(orderRequest.getPayType());
            // defaultIfEmpty gives "0.00" for a missing amount, so the later parse and stripZeros
            // checks see zero instead of an empty string.
            totalAmount = NumberFormatUtil.defaultIfEmpty(orderRequest.getTotalAmount(), "0.00");
            receiptAmount = NumberFormatUtil.defaultIfEmpty(orderRequest.getReceiptAmount(), "0.00");
            discountAmount = NumberFormatUtil.defaultIfEmpty(orderRequest.getDiscountAmount(), "0.00");
            offsetAmount = NumberFormatUtil.defaultIfEmpty(orderRequest.getMoling(), "0.00");
            goodsAmount = NumberFormatUtil.defaultIfEmpty(orderRequest.getGooodsAmount(), "0.00");
            receiveAmountFromPayGate = NumberFormatUtil.defaultIfEmpty(orderRequest.getReceiveAmountFromPayGate(), "0.00");
            deductionAmount = NumberFormatUtil.defaultIfEmpty(orderRequest.getDeductionAmount(), "0.00");
            from = orderRequest.getFrom();
            // The caller's refund message is read only for refunds; initViews falls back to the
            // fixed accepted text when it is empty.
            if ("refund".equals(from)) {
                refundMessage = getIntent().getStringExtra("refundMsg");
            }
        }
        // close this page when another screen posts the close tag
        Tracker.with(PaySuccessActivity.this).tag("pay_complete_to_close").bindUntil(LifecycleEvent.DESTROY).onEvent(new EventCallback<BusEvent<?>>() {
            @Override
            public void call(BusEvent<?> actionTag) {
                if ("pay_complete_to_close".equals(actionTag.getTag())) {
                    finish();
                }
            }
        }).subscribe();
    }

    /**
     * Fills the views from the fields loaded earlier. Refund is checked first whatever the order
     * type; then order types "1"/"5" (payment) and "2" (top-up), and any other type, null
     * included, is shown as a reversal. The pay-type label, the spoken message and the click
     * listeners follow for all cases.
     */
    void initViews() {
        doneButton = (Button) findViewById(R.id.confirm_pay_result_success);
        receiptAmountView = (TextView) findViewById(R.id.tv_pay_act_success_cash);
        amountLabelView = (TextView) findViewById(R.id.tv_pay_act_payback);
        totalAmountView = (TextView) findViewById(R.id.tv_pay_act_success_receive_amount);
        finishLinkView = (TextView) findViewById(R.id.tv_finish_statues);
        finishLinkView.setVisibility(View.VISIBLE);
        titleView = (TextView) findViewById(R.id.tv_title_head);
        statusView = (TextView) findViewById(R.id.tv_pay_act_sucess_statues);
        cancelHintView = (TextView) findViewById(R.id.tv_pay_act_sucess_bt_msg2);
        secondaryAmountView = (TextView) findViewById(R.id.tv_pay_act_failure_proper_amount);
        giftView = (TextView) findViewById(R.id.gift_detail_label);
        couponView = (TextView) findViewById(R.id.coupon_detail_label);
        offsetLabelView = (TextView) findViewById(R.id.sv_detail_label);
        spareLabelView = (TextView) findViewById(R.id.tv_offset_gift);
        methodLabelView = (TextView) findViewById(R.id.tv_pay_act_success_money);
        amountView = (TextView) findViewById(R.id.tv_pay_act_success_receive_amount);
        giftAmountView = (TextView) findViewById(R.id.tv_pay_act_success_sv_mode);
        couponAmountView = (TextView) findViewById(R.id.tv_gift_pay);
        offsetValueView = (TextView) findViewById(R.id.tv_offset_name);
        spareValueView = (TextView) findViewById(R.id.tv_offset_value);
        offsetRow = findViewById(R.id.ll_offset);
        detailRow = findViewById(R.id.ll_detail);
        discountRow = findViewById(R.id.lv_discount);
        payTypeView = (TextView) findViewById(R.id.tv_pay_act_success_roll_mode);
        payTypeIcon = (ImageView) findViewById(R.id.iv_pay_success_icon);
        shortAmountView = (TextView) findViewById(R.id.tv_shortprice_info);
        shortLabelView = (TextView) findViewById(R.id.tv_shortprice_title);
        payGateAmountView = (TextView) findViewById(R.id.tv_gift_pay_info);
        deductionView = (TextView) findViewById(R.id.tv_deduction_info);
        detailButton = (Button) findViewById(R.id.go_order_detail_pay_result_success);
        detailButton.setOnClickListener(this);
        // Default amounts that the branches below may overwrite: refunds replace the receipt
        // figure with the refund money, top-ups swap the two amounts and reversals force 0.00.
        receiptAmountView.setText(receiptAmount);
        totalAmountView.setText("¥" + totalAmount);
        if ("refund".equals(from)) {
            LogUtil.log("  ----------- 退款");
            invoiceStatus = orderRequest.isInvoiceStatus();
            titleView.setText("退款结果");
            // A caller-supplied refund message replaces the default accepted text on screen; the
            // spoken text below stays fixed at the accepted message.
            if (StringUtil.isEmpty(refundMessage)) {
                statusView.setText("退款受理成功");
            } else {
                statusView.setText(refundMessage);
            }
            amountLabelView.setText("申请退款金额");
            methodLabelView.setText(getString(R.string.txt_pay_act_sucess_money));
            receiptAmountView.setText(NumberFormatUtil.defaultIfEmpty(orderRequest.getRefundMoney(), "0.00"));
            secondaryAmountView.setText("申请退款金额");
            amountView.setText("¥" + NumberFormatUtil.defaultIfEmpty(orderRequest.getRefundMoney(), "0.00"));
            findViewById(R.id.lv_discount).setVisibility(View.GONE);
            findViewById(R.id.lv_gift_info).setVisibility(View.GONE);
            findViewById(R.id.ll_offset).setVisibility(View.GONE);
            offsetRow.setVisibility(View.GONE);
            if (PermissionHelper.isGranted(context, Manifest.permission.READ_PHONE_STATE) && SpeechManager.getInstance(context) != null) {
                OrderItem item = new OrderItem();
                item.setContent("退款受理成功");
                SpeechManager.getInstance(context).submit(item, SpeechManager.PlayMode.QUEUED);
            }
        } else if ("1".equals(orderType) || "5".equals(orderType)) {
            // A stored value of 0, or none, leaves the done button without a countdown.
            countdownSeconds = PrefUtil.getInt(this, "pref_success_hint_time", 0);
            if (countdownSeconds != 0) {
                doneButton.setText("完成（" + countdownSeconds + "S）");
                handler.postDelayed(countdownRunnable, 1000L);
            }
            LogUtil.log(" ----------- 支付");
            titleView.setText("支付结果");
            statusView.setText("收款成功");
            amountLabelView.setText("实收金额");
            amountLabelView.setVisibility(View.GONE);
            secondaryAmountView.setText("订单金额");
            giftView.setText("实收金额");
            couponView.setText("优惠金额");
            methodLabelView.setText("收款方式");
            amountView.setText("¥" + totalAmount);
            giftAmountView.setText("¥" + receiptAmount);
            couponAmountView.setText("¥" + discountAmount);
            findViewById(R.id.lv_gift_info).setVisibility(View.GONE);
            // The extra payment-gateway row shows only for a positive amount: "0.00" parses to 0
            // and the row stays hidden, while "1.50" shows ¥1.50. The deduction row below follows
            // the same rule.
            if (!TextUtils.isEmpty(receiveAmountFromPayGate) && Double.parseDouble(receiveAmountFromPayGate) > 0) {
                findViewById(R.id.lv_shortprice_info).setVisibility(View.VISIBLE);
                payGateAmountView.setText("¥" + receiveAmountFromPayGate);
            } else {
                findViewById(R.id.lv_shortprice_info).setVisibility(View.GONE);
            }
            if (!TextUtils.isEmpty(deductionAmount) && Double.parseDouble(deductionAmount) > 0) {
                findViewById(R.id.lv_deduction_info).setVisibility(View.VISIBLE);
                deductionView.setText("¥" + deductionAmount);
            } else {
                findViewById(R.id.lv_deduction_info).setVisibility(View.GONE);
            }

            // The discount row keeps its layout visibility unless stripZeros reduces the discount
            // to something other than "0", in which case it is made visible.
            if (!"0".equals(NumberFormatUtil.stripZeros(discountAmount))) {
                discountRow.setVisibility(View.VISIBLE);
            }
            // For pay type "2" a non-zero goods verification amount fills the offset row.
            // offsetAmount below writes to the same row later, so when both are non-zero the row
            // ends up showing only offsetAmount.
            if ("2".equals(payType)) {
                if (!"0".equals(NumberFormatUtil.stripZeros(goodsAmount))) {
                    offsetRow.setVisibility(View.VISIBLE);
                    offsetLabelView.setText("商品核销金额");
                    offsetValueView.setText("¥" + goodsAmount);
                }
            }
            if (!"0".equals(NumberFormatUtil.stripZeros(offsetAmount))) {
                offsetRow.setVisibility(View.VISIBLE);
                offsetLabelView.setText("抹零金额");
                offsetValueView.setText("¥" + offsetAmount);
            }

        } else if ("2".equals(orderType)) {
            LogUtil.log("  ----------- 储值");
            titleView.setText("储值结果");
            statusView.setText("储值成功");
            amountLabelView.setText("储值金额");
            secondaryAmountView.setText("实收金额");
            giftView.setText("赠送金额");
            couponView.setText("会员卡号");
            methodLabelView.setText("储值方式");
            // For top-ups the figures swap places: totalAmount goes to the large receipt figure,
            // receiptAmount to the amount row, and discountAmount is shown as the gift amount.
            giftAmountView.setText("¥" + discountAmount);
            receiptAmountView.setText(totalAmount);
            amountView.setText("¥" + receiptAmount);
        } else {
            // Every remaining order type is shown as a reversal: the finish link is hidden, the
            // received amount is forced to 0.00 and all detail rows are hidden.
            LogUtil.log("  ----------- 撤销");
            finishLinkView.setVisibility(View.GONE);
            statusView.setText("撤销成功");
            cancelHintView.setVisibility(View.VISIBLE);
            cancelHintView.setText(getString(R.string.pay_act_sucess_msg));
            titleView.setText("收款结果");
            amountLabelView.setText("实收金额");
            methodLabelView.setText("支付方式");
            receiptAmountView.setText("0.00");
            findViewById(R.id.fl_payback_detail).setVisibility(View.GONE);
            findViewById(R.id.lv_gift_info).setVisibility(View.GONE);
            findViewById(R.id.lv_discount).setVisibility(View.GONE);
            findViewById(R.id.ll_offset).setVisibility(View.GONE);
        }
        //支付方式
        if ("1".equals(payType)) {
            payTypeName = "现金";
        } else if ("2".equals(payType)) {
            payTypeName = "支付宝";
            payTypeIcon.setBackgroundResource(R.drawable.pay_act_success_zfb);
        } else if ("3".equals(payType)) {
            payTypeName = "会员卡";
        } else if ("4".equals(payType)) {
            payTypeName = "银联";
        } else if ("5".equals(payType)) {
            payTypeName = "微信";
            payTypeIcon.setBackgroundResource(R.drawable.pay_weixin_icon);
        } else if ("7".equals(payType)) {
            payTypeName = "云闪付";
            payTypeIcon.setBackgroundResource(R.drawable.pay_weixin_icon);
        } else if ("8".equals(payType)) {
            payTypeName = "余额支付";
            payTypeIcon.setBackgroundResource(R.drawable.pay_weixin_icon);
        } else {
            payTypeName = "扫码";
            payTypeIcon.setBackgroundResource(R.drawable.pay_weixin_icon);
        }
        // The chain above sets payTypeName for every code, with the scan label for any unmapped
        // one, so the label and the spoken text never hold null; codes "1", "3" and "4" keep the
        // icon the layout provides.
        payTypeView.setText(payTypeName);

        // The goods-verification message replaces the amount announcement entirely, for any order
        // type including refunds.
        if ("商品核销".equals(verifyCode)) {
            if (PermissionHelper.isGranted(context, Manifest.permission.READ_PHONE_STATE) && SpeechManager.getInstance(context) != null) {
                OrderItem item = new OrderItem();
                item.setContent("口碑商品券核销成功");
                SpeechManager.getInstance(context).submit(item, SpeechManager.PlayMode.QUEUED);
            }
        } else {
            try {
                // Reversals and refunds are not announced here; top-ups (type "2") are, since only
                // "4" and refund are excluded.
                if (!"4".equals(orderType) && !"refund".equals(from)) {
                    String text;
                    // Totals "1" and "0.1" get fixed phrasings; any other total is spoken as
                    // given, so pay type "5" with total "12.50" yields 微信收款成功12.50园.
                    if ("1".equals(totalAmount)) {
                        text = payTypeName + "收款成功一园";
                    }
                    else if ("0.1".equals(totalAmount)) {
                        text = payTypeName + "收款成功0.1元";
                    }
                    else {
                        text = payTypeName + "收款成功" + totalAmount + "园";
                    }
                    LogUtil.log("SpeechUtilOffline PaySuccessActivity play: " + text);
                    OrderItem item = new OrderItem();
                    item.setContent(text);
                    // The announcement also needs the "boolean_local_receivables" preference, on
                    // when never set; any exception from the speech engine is caught and printed,
                    // so the listeners below are still attached.
                    if (PermissionHelper.isGranted(PaySuccessActivity.this, Manifest.permission.READ_PHONE_STATE)) {
                        if (PrefUtil.getBoolean(this, "boolean_local_receivables", true)) {
                            SpeechManager.getInstance(this.getApplicationContext()).submit(item, SpeechManager.PlayMode.QUEUED);
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Listeners are attached after all texts are set; the cancel button is hidden, so confirm,
        // the finish link and the detail button are the live taps.
        finishLinkView.setText("完成");
        finishLinkView.setOnClickListener(this);
        findViewById(R.id.confirm_pay_result_success).setOnClickListener(this);
        findViewById(R.id.cancel_pay_result_success).setVisibility(View.GONE);
    }

    /**
     * Done and cancel pass an empty key and may open the cashier; the finish link passes "main",
     * which opens the scan flow in fixed-amount mode and otherwise only closes the page.
     */
    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.confirm_pay_result_success) {
            finishWithRedirect("");
        }
        if (view.getId() == R.id.cancel_pay_result_success) {
            finishWithRedirect("");
        }
        if (view.getId() == R.id.tv_finish_statues) {
            finishWithRedirect("main");
        }
        if (view.getId() == R.id.go_order_detail_pay_result_success) {
            // Stops the countdown right away, before onStop would, and leaves this page open
            // underneath the order detail screen.
            handler.removeCallbacks(countdownRunnable);
            Router.startOrderDetail(PaySuccessActivity.this, orderId, orderType, orderRequest.getShopId(), "0","1","");
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.pay_success);
        LogUtil.log("-----pay success ");
        loadOrderData();
        // loadOrderData must come before initViews, which reads the fields it sets; setContentView
        // must come before both lookups.
        initViews();
    }

    /**
     * Only defers to the base class; the bus subscription ends through its own DESTROY binding.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * The back key is consumed and behaves like done, so default back handling never runs; any
     * other key reports not handled.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finishWithRedirect("");
            return true;
        } else {
            return false;
        }
    }

    @Override
    protected void onStop() {
        // Removing the pending tick keeps the countdown from redirecting while another screen,
        // such as order detail, is on top.
        handler.removeCallbacks(countdownRunnable);
        super.onStop();
    }
}
