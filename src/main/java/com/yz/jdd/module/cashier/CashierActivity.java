/*
 * Collects an amount and an optional remark and hands them to the scan-pay screen. The remark
 * lives in a field that onActivityResult updates and the collect click reads. The amount is read
 * from the input only on click and checked by isAmount. The close subscription is bound to
 * DESTROY, so it ends with the screen.
 */
package com.yz.jdd.module.cashier;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.yz.jdd.R;
import com.yz.jdd.base.activity.BaseActivity;
import com.yz.jdd.module.cashier.scanpay.ScanpayActivity;
import com.yz.jdd.network.request.Request_Pay;

import java.math.BigDecimal;

import bus.BusEvent;
import bus.Tracker;
import callback.EventCallback;
import lifecycle.LifecycleEvent;

/**
 * 收款台：输入金额（"intent_order_repay" 带来的金额先填好），可经 CashierRemarkActivity 加备注，点收款后把金额和
 * 备注放在 Request_Pay 里（"intent_order_from"）打开扫码收款。收款流程结束（"pay_complete_to_close"）时关闭，
 * 结果页会再开一个新的收款台。
 */
public class CashierActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Request code matched in onActivityResult to recognise the remark screen's answer.
     */
    private static final int REQUEST_REMARK = 1;

    private EditText amountInput;
    private TextView remarkText;
    /**
     * Starts empty, so a payment without a remark sends an empty string rather than null.
     */
    private String remark = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cashier);
        amountInput = (EditText) findViewById(R.id.cashier_amount);
        remarkText = (TextView) findViewById(R.id.cashier_remark);
        remarkText.setOnClickListener(this);
        findViewById(R.id.cashier_collect).setOnClickListener(this);

        String repay = getIntent().getStringExtra("intent_order_repay");
        if (!TextUtils.isEmpty(repay)) {
            amountInput.setText(repay);
            // Puts the cursor after the prefilled amount so typing continues from its end.
            amountInput.setSelection(repay.length());
        }

        Tracker.with(this).tag("pay_complete_to_close")
                .bindUntil(LifecycleEvent.DESTROY)
                .onEvent(new EventCallback<BusEvent<?>>() {
                    @Override
                    public void call(BusEvent<?> event) {
                        // Any event on the tag closes the screen; the event's content is not read.
                        finish();
                    }
                }).subscribe();
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.cashier_remark) {
            Intent intent = new Intent(this, CashierRemarkActivity.class);
            intent.putExtra("remark", remark);
            startActivityForResult(intent, REQUEST_REMARK);
        } else if (v.getId() == R.id.cashier_collect) {
            // Spaces are trimmed before the check, so " 12.5 " counts as 12.5.
            String amount = amountInput.getText().toString().trim();
            if (!isAmount(amount)) {
                showToast("请输入正确的收款金额");
                return;
            }
            Request_Pay request = new Request_Pay();
            request.setTotalAmount(amount);
            request.setOrderType("1");
            request.setRemark(remark);
            Intent intent = new Intent(this, ScanpayActivity.class);
            // ScanpayActivity receives the whole request under this key; PaymentCodeActivity reads
            // the same key as a Serializable.
            intent.putExtra("intent_order_from", request);
            startActivity(intent);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // CashierRemarkActivity answers 30 with the remark; cancelling keeps the one there was
        if (requestCode == REQUEST_REMARK && resultCode == 30 && data != null) {
            remark = data.getStringExtra("remark");
            remarkText.setText(remark);
        }
    }

    /** 大于零的金额 */
    private static boolean isAmount(String amount) {
        // BigDecimal accepts plain and exponent forms: "12.5" and "1e2" pass, "0.00" has signum 0
        // and fails, and "" or "abc" throw NumberFormatException and fail.
        try {
            return new BigDecimal(amount).signum() > 0;
        } catch (NumberFormatException e) {
            return false;
        }
    }
}
