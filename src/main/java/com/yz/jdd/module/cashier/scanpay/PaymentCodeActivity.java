/*
 * Shows a QR code for one payment and watches it until it settles. onCreate gives the order a new
 * client id and calls precreate. The same answer callback then handles both that reply and every
 * queryOrder poll, telling them apart by whether orderId is still null. Each unsettled reply
 * schedules poll on the main-thread handler. onDestroy removes the pending poll and unsubscribes
 * the current request.
 */
package com.yz.jdd.module.cashier.scanpay;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.yz.jdd.R;
import com.yz.jdd.base.activity.BaseActivity;
import com.yz.jdd.base.entity.Response_Base;
import com.yz.jdd.module.cashier.result.PayFailureActivity;
import com.yz.jdd.module.cashier.result.PaySuccessActivity;
import com.yz.jdd.network.RequestSender;
import com.yz.jdd.network.ResponseCallback;
import com.yz.jdd.network.request.Request_Pay;
import com.yz.jdd.network.response.Response_Pay;

import rx.Subscription;

/**
 * 二维码收款：为收到的订单（"intent_order_from" 下的 Request_Pay）的金额向服务端要一个收款码，用 ZXing 画成二维码
 * 给顾客扫；之后像扫码收款一样每 3 秒查询订单，支付成功或失败时打开结果页并关闭本页。
 */
public class PaymentCodeActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Side length in pixels asked of the QR writer, for both width and height.
     */
    private static final int CODE_SIZE = 480;

    private Request_Pay payRequest;
    private ImageView codeImage;
    private TextView hintText;
    private String orderId;
    /**
     * Always holds the latest request, so onDestroy cancels the one in flight.
     */
    private Subscription request;
    private final Handler handler = new Handler(Looper.getMainLooper());

    private final Runnable poll = new Runnable() {
        @Override
        public void run() {
            request = RequestSender.queryOrder(orderId, payRequest.getClientOrderId(), answer);
        }
    };

    private final ResponseCallback answer = new ResponseCallback() {
        @Override
        public void onSuccess(Response_Base response) {
            dismissLoading();
            Response_Pay order = (Response_Pay) response.getResultObject();
            // orderId is null only for the precreate reply, so the code is drawn once and later
            // polls only check the status.
            if (orderId == null) {
                orderId = order.getOrderId();
                // If encoding fails, encode returns null and the image stays empty.
                codeImage.setImageBitmap(encode(order.getQrCode()));
                hintText.setText("请顾客使用微信或支付宝扫码付款");
            }
            if ("paid".equals(order.getStatus())) {
                ScanpayPresenterImpl.openResult(PaymentCodeActivity.this, PaySuccessActivity.class, payRequest, order);
                finish();
            } else {
                // Any status other than "paid" asks again after POLL_INTERVAL, 3000 ms.
                handler.postDelayed(poll, ScanpayPresenterImpl.POLL_INTERVAL);
            }
        }

        @Override
        public void onFail(Response_Base response) {
            dismissLoading();
            // A failed precreate only shows the server message; nothing is scheduled, so no
            // polling starts.
            if (orderId == null) {
                hintText.setText(response.getMsg());
            } else if (ScanpayPresenterImpl.CODE_PAY_FAILED.equals(response.getCode())) {
                payRequest.setResultCode(response.getCode());
                payRequest.setPayResultMessage(response.getMsg());
                ScanpayPresenterImpl.openResult(PaymentCodeActivity.this, PayFailureActivity.class, payRequest,
                        (Response_Pay) response.getResultObject());
                finish();
            } else {
                handler.postDelayed(poll, ScanpayPresenterImpl.POLL_INTERVAL);
            }
        }

        @Override
        public void onNeedLogin(String msg) {
            dismissLoading();
            showToast(msg);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_payment_code);
        // The extra must be present, because the amount line reads it right away.
        payRequest = (Request_Pay) getIntent().getSerializableExtra("intent_order_from");
        findViewById(R.id.txt_back).setOnClickListener(this);
        ((TextView) findViewById(R.id.txt_amount)).setText("¥" + payRequest.getTotalAmount());
        codeImage = (ImageView) findViewById(R.id.payment_code_image);
        hintText = (TextView) findViewById(R.id.payment_code_hint);

        // A fresh client id is set each time the screen opens, so each visit precreates under its
        // own id.
        payRequest.setClientOrderId(ScanpayPresenterImpl.newClientOrderId());
        showLoadingNoCancelable("正在生成收款码...");
        request = RequestSender.precreate(payRequest, answer);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.txt_back) {
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        // The pending poll is removed before unsubscribing, so it cannot start a new request once
        // the screen is going.
        handler.removeCallbacks(poll);
        if (request != null) {
            request.unsubscribe();
        }
        dismissLoading();
        super.onDestroy();
    }

    /** 内容的二维码，黑码白底 */
    private static Bitmap encode(String content) {
        try {
            BitMatrix matrix = new QRCodeWriter().encode(content, BarcodeFormat.QR_CODE, CODE_SIZE, CODE_SIZE);
            int width = matrix.getWidth();
            int height = matrix.getHeight();
            int[] pixels = new int[width * height];
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    // Row-major fill: with width 480, module (3, 2) goes to index 2 * 480 + 3 =
                    // 963; set modules are black and the rest white.
                    pixels[y * width + x] = matrix.get(x, y) ? Color.BLACK : Color.WHITE;
                }
            }
            Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
            return bitmap;
        } catch (WriterException e) {
            return null;
        }
    }
}
