/*
 * Shown when a payment's outcome is unknown. onCreate first shows a timed-out state through
 * setData, then at once sends a close-order request for the order in the serialized "request_pay"
 * extra, and showResult rewrites the screen from the response code. A successful close goes
 * through code "1" and is shown as a failed payment. "2501" means the close failed; "2502" means
 * the customer already paid and the method and amount are announced; "2503" and every other code
 * mean unknown. The action button's label also acts as state: onClick reads it to choose between
 * retrying the close, collecting again with the same amount, and opening a fresh cashier. Every
 * voice prompt is queued only when READ_PHONE_STATE is granted and SpeechManager returns an
 * instance.
 */
package com.yz.jdd.module.cashier.result;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import app.voice.OrderItem;
import app.voice.SpeechManager;
import com.taldarel.permissions.PermissionHelper;
import com.yz.jdd.R;
import com.yz.jdd.base.activity.BaseActivity;
import com.yz.jdd.base.entity.Response_Base;
import com.yz.jdd.module.cashier.CashierActivity;
import com.yz.jdd.network.RequestSender;
import com.yz.jdd.network.ResponseCallback;
import com.yz.jdd.network.request.Request_CloseOrder;
import com.yz.jdd.network.request.Request_Pay;
import com.yz.jdd.network.response.Response_Pay;

import bus.Tracker;

import util.LogUtil;
import util.PrefUtil;
import util.NumberFormatUtil;

/**
 * 关闭订单
 */
public class CloseOrderActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Status texts shown by showResult; they are static but not final.
     */
    private static String closeFailMsg = "关闭订单失败，请重试";
    private static String payResultUnknownMsg = "收款结果未知";
    private static String checkPaymentMsg = "请确认手机端支付结果，系统将在1天后自动更新订单状态";
    private static String payFailMsg = "收款失败";
    private static String customerPaidMsg = "顾客已付款，无法关闭";
    private static String viewOrderDetailMsg = "如需查看请至订单详情";

    /**
     * Deserialized in readIntent and dereferenced there at once, so the screen needs the
     * "request_pay" extra. It supplies the ids for closing and the amount for collecting again.
     */
    private Request_Pay payRequest;
    private TextView cancelView;
    private TextView titleView;
    private TextView doneView;
    private ImageView statusIcon;
    private TextView statusText;
    private TextView detailText;
    private Button actionButton;
    /**
     * Set to true only by a click on the "关单重试" label, just before closeOrder. It decides how a
     * "2501" answer is shown: the first one offers a retry, and one after a retry reports an
     * unknown result.
     */
    private boolean retryClose = false;
    private String payTypeName;
    /**
     * When it equals "商品核销", the "2502" announcement is a fixed coupon message and not the spoken
     * amount.
     */
    String verifyCode;
    private void closeOrder() {
        Request_CloseOrder request = new Request_CloseOrder();
        request.clientOrderId = payRequest.getClientOrderId();
        request.orderId = payRequest.getOrderId();

        // Not cancelable, so the user cannot act while the close is pending. Each of the three
        // callbacks dismisses it.
        showLoadingNoCancelable("关单中，请稍后......");
        RequestSender.send(request, new ResponseCallback() {
            @Override
            public void onSuccess(Response_Base result) {
                CloseOrderActivity.this.dismissLoading();
                // A successful close is routed through the "1" branch, which shows the
                // payment-failed text and offers "重新收款".
                CloseOrderActivity.this.showResult("1", result);
            }

            @Override
            public void onFail(Response_Base result) {
                CloseOrderActivity.this.dismissLoading();

                // The server's code picks the branch. A null or empty code becomes "" in
                // showResult and lands in the final else.
                CloseOrderActivity.this.showResult(result.getCode(), result);
            }

            @Override
            public void onNeedLogin(String result) {
                // Only the loading is dismissed, so the timed-out state from setData stays on
                // screen.
                CloseOrderActivity.this.dismissLoading();
            }
        });
    }

    private void initViews() {
        cancelView = findViewById(R.id.cancel);
        cancelView.setVisibility(View.GONE);
        titleView = findViewById(R.id.barTitle);
        titleView.setText("支付结果");
        doneView = findViewById(R.id.doneBtn);
        doneView.setText("完成");
        doneView.setVisibility(View.VISIBLE);
        doneView.setOnClickListener(this);

        statusIcon = findViewById(R.id.statusIcon);
        statusText = findViewById(R.id.statusText);
        detailText = findViewById(R.id.orderDetailTip);

        // Its text is set by setData and showResult and later read by onClick to pick the action.
        actionButton = findViewById(R.id.action);

        actionButton.setOnClickListener(this);
        cancelView.setOnClickListener(this);
    }

    private void readIntent() {
        Intent intent = getIntent();

        payRequest = (Request_Pay) intent.getSerializableExtra("request_pay");
        verifyCode = intent.getStringExtra("verifyCode");
        String orderId = payRequest.getOrderId();
        String clientOrderId = payRequest.getClientOrderId();
        // Runs before closeOrder in onCreate, so the timed-out state and its prompt come first.
        setData();
    }

    /**
     * Each call resets the icon and the button visibility, then sets the texts, the button label
     * and an optional voice prompt for the code. Only "2502" replaces the default icon.
     */
    private void showResult(String code, Response_Base result) {
        if (TextUtils.isEmpty(code)) {
            // Normalized so that none of the equals checks below can match a missing code.
            code = "";
        }
        actionButton.setVisibility(View.VISIBLE);
        statusIcon.setImageResource(R.mipmap.hstyf);
        statusIcon.setVisibility(View.VISIBLE);
        if ("1".equals(code)) {
            //收款失败
            statusText.setText(payFailMsg);
            detailText.setVisibility(View.GONE);
            actionButton.setText("重新收款");
            if(PermissionHelper.isGranted(this, android.Manifest.permission.READ_PHONE_STATE)){
                if(SpeechManager.getInstance(this.getApplicationContext()) != null)
                {
                    LogUtil.d("SpeechUtilOffline CloseOrderActivity play: 收款失败");
                    OrderItem orderItem = new OrderItem();
                    orderItem.setContent("收款失败");
                    SpeechManager.getInstance(this.getApplicationContext()).submit(orderItem, SpeechManager.PlayMode.QUEUED);
                }
            }
        } else if ("2501".equals(code)) {
            if (retryClose) {
                statusText.setText(payResultUnknownMsg);
                detailText.setVisibility(View.VISIBLE);
                detailText.setText(checkPaymentMsg);
                actionButton.setText("重新收款");
                if(PermissionHelper.isGranted(this, android.Manifest.permission.READ_PHONE_STATE)){
                    if(SpeechManager.getInstance(this) != null) {
                        OrderItem orderItem = new OrderItem();
                        orderItem.setContent("收款结果未知");
                        SpeechManager.getInstance(this).submit(orderItem, SpeechManager.PlayMode.QUEUED);
                    }
                }
            } else {
                statusText.setText(closeFailMsg);
                detailText.setVisibility(View.GONE);
                // In the close-failed case the done control is hidden, which leaves the "关单重试"
                // button and the back key as the ways out.
                doneView.setVisibility(View.GONE);
                actionButton.setText("关单重试");

                if(PermissionHelper.isGranted(this, android.Manifest.permission.READ_PHONE_STATE)){
                    if(SpeechManager.getInstance(this) != null)
                    {
                        OrderItem orderItem = new OrderItem();
                        orderItem.setContent("关单失败 请重试");
                        SpeechManager.getInstance(this).submit(orderItem, SpeechManager.PlayMode.QUEUED);
                    }
                }
            }

        } else if ("2502".equals(code)) {// 顾客已付款，继续收款
            statusIcon.setImageResource(R.mipmap.pt_alert);
            statusText.setText(customerPaidMsg);
            detailText.setVisibility(View.VISIBLE);
            detailText.setText(viewOrderDetailMsg);
            actionButton.setText("继续收款");
            // The labels above are set even when there is no result object; only the announcement
            // needs the Response_Pay.
            if(null != result.getResultObject())
            {
                Response_Pay res = (Response_Pay)result.getResultObject();
                // Maps the pay type code to a spoken name. An unmatched code such as "6" leaves
                // payTypeName at its earlier value, which is null at first.
                if("1".equals(res.getPayType()))
                {
                    payTypeName="现金";
                }
                else if("2".equals(res.getPayType()))
                {
                    payTypeName="支付宝";
                }
                else if("3".equals(res.getPayType()))
                {
                    payTypeName="会员卡";
                }
                else if("4".equals(res.getPayType()))
                {
                    payTypeName="银联";
                }
                else if("5".equals(res.getPayType()))
                {
                    payTypeName="微信支付";
                }
                else if("7".equals(res.getPayType()))
                {
                    payTypeName="云闪付";
                }

                // The total is formatted with the pattern "0.00" before being spoken.
                String payAmont = NumberFormatUtil.format(res.getTotalAmount(), "0.00");
                if("商品核销".equals(verifyCode))
                {
                    if(PermissionHelper.isGranted(this, android.Manifest.permission.READ_PHONE_STATE)){
                        if(SpeechManager.getInstance(this) != null)
                        {
                            OrderItem orderItem = new OrderItem();
                            orderItem.setContent("口碑商品券核销成功");
                            SpeechManager.getInstance(this).submit(orderItem, SpeechManager.PlayMode.QUEUED);
                        }
                    }
                }
                else {
                    // Any exception while building or queuing the prompt is printed and ignored;
                    // the screen texts are already set.
                    try {
                        if (PermissionHelper.isGranted(this, android.Manifest.permission.READ_PHONE_STATE)) {
                            // Orders whose type is "4" get no amount announcement.
                            if (SpeechManager.getInstance(this.getApplicationContext()) != null&& !"4".equals(res.getOrderType())) {
                                // For example, pay type "2" with a formatted amount of "12.50"
                                // gives "支付宝收款成功12.50元".
                                String speech = payTypeName + "收款成功" + payAmont + "元";

                                LogUtil.d("SpeechUtilOffline CloseOrderActivity play: " + speech);
                                OrderItem orderItem = new OrderItem();
                                orderItem.setContent(speech);
                                SpeechManager.getInstance(this.getApplicationContext()).submit(orderItem, SpeechManager.PlayMode.QUEUED);
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

            }

        }
        else if("2503".equals(code)){
            statusText.setText(payResultUnknownMsg);
            detailText.setVisibility(View.VISIBLE);
            detailText.setText(checkPaymentMsg);
            actionButton.setText("重新收款");

            if(PermissionHelper.isGranted(this, android.Manifest.permission.READ_PHONE_STATE)){
                if(SpeechManager.getInstance(this) != null)
                {
                    OrderItem orderItem = new OrderItem();
                    orderItem.setContent("收款结果未知");
                    SpeechManager.getInstance(this).submit(orderItem, SpeechManager.PlayMode.QUEUED);
                }
            }
        }
        else//出错
        {
            statusText.setText(payResultUnknownMsg);
            detailText.setVisibility(View.VISIBLE);
            detailText.setText(checkPaymentMsg);
            actionButton.setText("重新收款");
            if(PermissionHelper.isGranted(this, android.Manifest.permission.READ_PHONE_STATE))
            {
                if(SpeechManager.getInstance(this) != null)
                {
                    OrderItem orderItem = new OrderItem();
                    orderItem.setContent("收款结果未知");
                    SpeechManager.getInstance(this).submit(orderItem, SpeechManager.PlayMode.QUEUED);
                }
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.doneBtn:
                // Every exit from this screen posts the same "pay_complete_to_close" event.
                Tracker.getInstance().post("pay_complete_to_close", "pay_complete_to_close");
                finish();
                break;
            case R.id.action:
                // The label decides the branch: "关单重试" sends the close again, "重新收款" reopens the
                // cashier with the original amount, and any other label, such as "继续收款", opens an
                // empty cashier.
                if ("关单重试".equals(actionButton.getText())) {
                    //主动关闭订单
                    retryClose = true;
                    closeOrder();
                } else if ("重新收款".equals(actionButton.getText())) {
                    Tracker.getInstance().post("pay_complete_to_close", "pay_complete_to_close");
                    Intent intent = new Intent(CloseOrderActivity.this, CashierActivity.class);
                    // The original total is passed under "intent_order_repay" so the cashier can
                    // collect the same amount again.
                    intent.putExtra("intent_order_repay", payRequest.getTotalAmount());
                    startActivity(intent);
                    finish();
                }
                else {
                    Tracker.getInstance().post("pay_complete_to_close", "pay_complete_to_close");
                    Intent intent = new Intent(CloseOrderActivity.this, CashierActivity.class);
                    startActivity(intent);
                    finish();
                }
                break;
            case R.id.cancel:
                Tracker.getInstance().post("pay_complete_to_close", "pay_complete_to_close");
                Intent intentCancel = new Intent(CloseOrderActivity.this, CashierActivity.class);
                startActivity(intentCancel);
                finish();
                break;

            default:
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_close_order);

        initViews();
        readIntent();
        // The screen is opened to close the order: the timed-out state shows until the close answer replaces it.
        closeOrder();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) { //捕捉导航栏返回键
        // The back key returns to a fresh cashier screen and not to the previous
        // one, and the event is consumed.
        if(keyCode == KeyEvent.KEYCODE_BACK)
        {
            Tracker.getInstance().post("pay_complete_to_close", "pay_complete_to_close");
            Intent intent = new Intent(CloseOrderActivity.this, CashierActivity.class);
            startActivity(intent);
            finish();
            return true;
        }else
        {
            return false;
        }

    }


    /**
     * Sets the initial timed-out state with the "继续收款" label, so a click before the close answer
     * arrives opens an empty cashier. The voice prompt plays only when the
     * "boolean_local_receivables" preference is true.
     */
    public  void setData(){
        actionButton.setVisibility(View.VISIBLE);
        statusIcon.setImageResource(R.mipmap.hstyf);
        statusIcon.setVisibility(View.VISIBLE);
        statusText.setText("等待交易结果超时");
        detailText.setVisibility(View.VISIBLE);
        detailText.setText("请稍后至订单详情页查看或重新收款");
        actionButton.setText("继续收款");


        // Defaults to true, so a preference that was never stored still lets the prompt play.
        boolean isLocalReceivables = PrefUtil.getBoolean(this,  "boolean_local_receivables", true);
        if(isLocalReceivables) {
            if (PermissionHelper.isGranted(this, android.Manifest.permission.READ_PHONE_STATE)) {
                if (SpeechManager.getInstance(this) != null)
                {
                    OrderItem orderItem = new OrderItem();
                    orderItem.setContent("收款结果未知");
                    SpeechManager.getInstance(this).submit(orderItem, SpeechManager.PlayMode.QUEUED);
                }
            }
        }
    }

}
