/*
 * Runs one scan payment from request to result. startPay stores the request, clears orderId, sets
 * a new client id and calls the model. The answer callback, shared with every queryOrder poll,
 * either opens a result screen or calls waitForPayment, which shows the countdown once and
 * schedules the next poll. A single main-thread handler carries both poll and countDown.
 * finishWaiting, cancelPolling, stopCountDown and release work by removing callbacks from it and
 * unsubscribing the current request.
 */
package com.yz.jdd.module.cashier.scanpay;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.yz.jdd.base.entity.Response_Base;
import com.yz.jdd.module.cashier.result.PayFailureActivity;
import com.yz.jdd.module.cashier.result.PaySuccessActivity;
import com.yz.jdd.network.RequestSender;
import com.yz.jdd.network.ResponseCallback;
import com.yz.jdd.network.request.Request_Pay;
import com.yz.jdd.network.response.Response_Pay;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Random;

import rx.Subscription;
import scanner.ScanManager;

/**
 * 扫码收款的流程。startPay 发起收款：支付成功打开 PaySuccessActivity，失败打开 PayFailureActivity；订单还在
 * 等顾客确认（"paying"）时显示倒计时对话框，每 3 秒查询一次订单，直到成功、失败或倒计时结束，30 秒仍无结果时
 * 对话框给出“关闭订单”；花呗被拒（应答码 3001）时提示顾客换用支付宝。
 */
public class ScanpayPresenterImpl implements ScanpayPresenter {

    /**
     * Package-visible so PaymentCodeActivity treats the same code as a final failure.
     */
    static final String CODE_PAY_FAILED = "1";
    private static final String CODE_HUABEI_REFUSED = "3001";
    static final long POLL_INTERVAL = 3000L;
    private static final long FORCE_CANCEL_DELAY = 30000L;

    private final Activity activity;
    private final ScanpayView view;
    private final ScanManager scanner;
    private final ScanpayModel model;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private Request_Pay payRequest;
    private String orderId;
    private String clientOrderId;
    private Subscription request;
    /**
     * True while the countdown dialog is up; it decides whether a failure is retried or ends the
     * payment.
     */
    private boolean waiting;

    private final Runnable poll = new Runnable() {
        @Override
        public void run() {
            request = RequestSender.queryOrder(orderId, clientOrderId, answer);
        }
    };

    private final Runnable countDown = new Runnable() {
        @Override
        public void run() {
            view.showFroceCancelView("顾客仍未完成支付，可关闭订单后重新收款");
        }
    };

    private final ResponseCallback answer = new ResponseCallback() {
        @Override
        public void onSuccess(Response_Base response) {
            view.dismissPayLoading();
            Response_Pay order = (Response_Pay) response.getResultObject();
            // Kept from every success, so the next poll queries the order the server named.
            orderId = order.getOrderId();
            if ("paid".equals(order.getStatus())) {
                finishWaiting();
                openResult(activity, PaySuccessActivity.class, payRequest, order);
            } else {
                waitForPayment();
            }
        }

        @Override
        public void onFail(Response_Base response) {
            view.dismissPayLoading();
            // A 3001 answer only shows the dialog; it neither opens a result page nor schedules a
            // poll.
            if (CODE_HUABEI_REFUSED.equals(response.getCode())) {
                view.showHuaBeiDialog();
            } else if (waiting && !CODE_PAY_FAILED.equals(response.getCode())) {
                // 查询没有得到结果（如网络不通）时接着查
                handler.postDelayed(poll, POLL_INTERVAL);
            } else {
                // Reached for any failure of the first request, or for code "1" while waiting: a
                // first request failing with "2" opens the failure page, but a poll failing with
                // "2" is retried in 3 s.
                finishWaiting();
                payRequest.setResultCode(response.getCode());
                payRequest.setPayResultMessage(response.getMsg());
                openResult(activity, PayFailureActivity.class, payRequest, (Response_Pay) response.getResultObject());
            }
        }

        @Override
        public void onNeedLogin(String msg) {
            view.dismissPayLoading();
            // A login problem stops both the polling and the countdown.
            finishWaiting();
            Toast.makeText(activity, msg, Toast.LENGTH_SHORT).show();
        }
    };

    public ScanpayPresenterImpl(Activity activity, ScanpayView view, ScanManager scanner) {
        this.activity = activity;
        this.view = view;
        this.scanner = scanner;
        model = new ScanpayModelImpl(activity);
        // The presenter registers itself with the view, so constructing it is enough to wire the
        // two together.
        view.setPresenter(this);
    }

    @Override
    public void startPay(Request_Pay requestPay) {
        payRequest = requestPay;
        // Cleared so a new payment never polls the previous order.
        orderId = null;
        clientOrderId = newClientOrderId();
        requestPay.setClientOrderId(clientOrderId);
        view.showPayLoadingNoCancelable("收款中，请稍候...");
        request = model.requestPay(requestPay, answer);
    }

    /**
     * The first unsettled answer shows the dialog and arms the 30 s timer; later ones only
     * schedule the next poll. Replies at 3, 6 and 9 s keep polling, and at 30 s the force-cancel
     * view appears while polling goes on.
     */
    private void waitForPayment() {
        if (!waiting) {
            waiting = true;
            view.showCountDownLoading();
            view.chanageLoadingMsg("等待顾客确认付款...");
            handler.postDelayed(countDown, FORCE_CANCEL_DELAY);
        }
        handler.postDelayed(poll, POLL_INTERVAL);
    }

    /**
     * Can be called more than once; the dialog is only dismissed while waiting is set.
     */
    private void finishWaiting() {
        if (waiting) {
            waiting = false;
            view.dismissCountDownLoading();
        }
        cancelPolling();
        stopCountDown();
    }

    /** 停止解码，预览继续 */
    @Override
    public void pause() {
        scanner.pause();
    }

    /** 放弃进行中的请求，不再查询、不再倒计时 */
    @Override
    public void release() {
        if (request != null) {
            request.unsubscribe();
        }
        // Passing null clears every pending poll and countdown on this handler.
        handler.removeCallbacksAndMessages(null);
    }

    @Override
    public void stopCountDown() {
        handler.removeCallbacks(countDown);
    }

    @Override
    public void cancelPolling() {
        handler.removeCallbacks(poll);
        if (request != null) {
            request.unsubscribe();
        }
    }

    @Override
    public String getOrderId() {
        return orderId;
    }

    @Override
    public String getClientOrderId() {
        return clientOrderId;
    }

    /** App 端的订单号：下单时刻（到毫秒）加 4 位随机数 */
    static String newClientOrderId() {
        // 17 time digits plus 1000 + nextInt(9000), which is always 1000 to 9999, so the id is
        // always 21 characters.
        return new SimpleDateFormat("yyyyMMddHHmmssSSS", Locale.CHINA).format(new Date()) + (1000 + new Random().nextInt(9000));
    }

    /** 打开收款结果页：订单号、支付方式和金额随 Request_Pay 放在 "intent_order_from" 下 */
    static void openResult(Activity activity, Class<?> screen, Request_Pay payRequest, Response_Pay order) {
        // A failure without a result object leaves the request's order fields as they were.
        if (order != null) {
            payRequest.setOrderId(order.getOrderId());
            payRequest.setPayType(order.getPayType());
            payRequest.setReceiptAmount(order.getReceiptAmount());
            payRequest.setDiscountAmount(order.getDiscountAmount());
        }
        Intent intent = new Intent(activity, screen);
        intent.putExtra("intent_order_from", payRequest);
        activity.startActivity(intent);
    }
}
