/*
 * Runs the scan-to-pay screen through its real camera preview path. scan() draws a QR code into a
 * blank preview frame and feeds it to the shadow camera, so the screen's own decoder and its pay
 * request to the local PayServer both run. Setup opens the screen on a 12.50 payment order, fires
 * the surface callbacks by hand and pulls the camera out of ScanManager, which scan() needs.
 * result() and pending() wait either for the screen the payment led to or for the countdown dialog
 * of a payment still awaiting the customer. The last test follows the payment-code screen from its
 * generated QR code to a success.
 */
package com.yz.jdd.module.cashier.scanpay;

import static testsupport.Looping.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.google.zxing.qrcode.QRCodeWriter;
import com.yz.jdd.R;
import com.yz.jdd.module.cashier.PayServer;
import com.yz.jdd.module.cashier.result.CloseOrderActivity;
import com.yz.jdd.module.cashier.result.PayFailureActivity;
import com.yz.jdd.module.cashier.result.PaySuccessActivity;
import com.yz.jdd.network.request.Request_Pay;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import dialog.CommonDialog;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import scanner.ScanManager;
import widget.CountDownDialog;

@RunWith(RobolectricTestRunner.class)
public class ScanpayActivityTest {

    private PayServer server;
    private ActivityController<ScanpayActivity> controller;
    private ScanpayActivity activity;
    private Camera camera;

    @Before
    public void openScanpay() throws Exception {
        server = new PayServer();
        // Both the camera and phone-state permissions are granted before the screen is built.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.READ_PHONE_STATE);
        Request_Pay order = new Request_Pay();
        order.setTotalAmount("12.50");
        order.setOrderType("1");
        controller = Robolectric.buildActivity(ScanpayActivity.class, new Intent().putExtra("intent_order_from", order)).setup();
        activity = controller.get();
        // The fake surface holder does not report a surface by itself, so surfaceCreated is called
        // on each registered callback to let the scanner open the camera. The callbacks are copied
        // first in case one changes the holder's list during the loop.
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf((SurfaceView) activity.findViewById(R.id.scan_surface_view)).getFakeSurfaceHolder();
        for (SurfaceHolder.Callback callback : new ArrayList<>(holder.getCallbacks())) {
            callback.surfaceCreated(holder);
        }
        // Read by reflection from the ScanManager singleton once the surface exists; scan()
        // delivers its frames to this camera.
        camera = ReflectionHelpers.getField(ScanManager.getInstance(activity), "camera");
    }

    @After
    public void close() {
        controller.pause().stop().destroy();
        server.stop();
    }

    @Test
    public void aCodeInNoFormatIsRefusedAndScanningGoesOnUntilAPaidCode() throws Exception {
        assertEquals("12.50", ((TextView) activity.findViewById(R.id.txt_amount)).getText().toString());
        // The screen refuses this code with a toast. No screen starts, and scanning goes on, as
        // the next scan shows.
        scan("6225880137001234");
        assertEquals("请出示正确的二维码", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).peekNextStartedActivity());

        // The order id and pay type were not on the opening order, so they come from the payment
        // flow; the amounts are the opening order's.
        Request_Pay paid = result(PaySuccessActivity.class, "280000000000000000");
        assertEquals("12.50", paid.getTotalAmount());
        assertEquals("12.50", paid.getReceiptAmount());
        assertEquals("2", paid.getPayType());
        assertEquals("1", paid.getOrderId());
    }

    @Test
    public void aFailedPaymentOpensTheFailureWithTheServersMessage() throws Exception {
        // The failure screen gets the server's result code and message copied onto the order.
        Request_Pay failed = result(PayFailureActivity.class, "130000000000000001");
        assertEquals("1", failed.getResultCode());
        assertEquals("支付失败，请重新收款", failed.getPayResultMessage());
        // This code pays with type "5", while the paid code above paid with "2".
        assertEquals("5", failed.getPayType());
    }

    @Test
    public void aHuabeiRefusalAsksForAlipayAndItsConfirmScansAgain() throws Exception {
        // The server refuses this code with a prompt to use Alipay. The screen shows the prompt in
        // a CommonDialog instead of starting a result screen.
        scan("280000000000000005");
        await(() -> ShadowDialog.getLatestDialog() instanceof CommonDialog);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("请提醒顾客使用支付宝支付", ((TextView) dialog.findViewById(R.id.dialog_message)).getText().toString());
        assertNull(shadowOf(activity).peekNextStartedActivity());
        // After the dialog's negative button, scanning resumes, as the following paid code still
        // reaching success shows.
        dialog.findViewById(R.id.dialog_negative).performClick();
        result(PaySuccessActivity.class, "280000000000000000");
    }

    @Test
    public void aPendingPaymentCountsDownAndPollsTheOrderUntilPaid() throws Exception {
        CountDownDialog dialog = pending("280000000000000003");
        assertEquals("等待顾客确认付款...", ((TextView) dialog.findViewById(R.id.count_down_message)).getText().toString());
        // Three seconds of looper time let the screen's order polling run. The await then gives
        // the background reply time to arrive.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        await(() -> shadowOf(activity).peekNextStartedActivity() != null);
        assertEquals(PaySuccessActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // Reaching success also dismisses the countdown dialog.
        assertFalse(dialog.isShowing());
    }

    @Test
    public void aPaymentStillPendingWhenTheCountdownEndsCanBeClosed() throws Exception {
        CountDownDialog dialog = pending("280000000000000002");
        TextView cancel = dialog.findViewById(R.id.count_down_cancel);
        // The close-order button is hidden at first and appears only after 30 seconds.
        assertFalse(cancel.isShown());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        assertTrue(cancel.isShown());
        assertEquals("关闭订单", cancel.getText().toString());

        // A further 30 seconds ends the countdown at "0s". The only announcement is the unknown
        // result, and no screen is started on its own.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        assertEquals("0s", ((TextView) dialog.findViewById(R.id.count_down_seconds)).getText().toString());
        assertEquals(Arrays.asList("收款结果未知"), PayServer.spoken());
        assertNull(shadowOf(activity).peekNextStartedActivity());

        // Closing passes the order, with the server's order id and the original amount, to the
        // close-order screen under "request_pay".
        cancel.performClick();
        Intent close = shadowOf(activity).getNextStartedActivity();
        assertEquals(CloseOrderActivity.class.getName(), close.getComponent().getClassName());
        Request_Pay order = (Request_Pay) close.getSerializableExtra("request_pay");
        assertEquals("1", order.getOrderId());
        assertEquals("12.50", order.getTotalAmount());
        assertFalse(dialog.isShowing());
    }

    @Test
    public void theQrButtonOpensThePaymentCodeWithTheSameOrderWhichIsPaidByScanningIt() throws Exception {
        // The QR pay button hands the same order on to the payment-code screen.
        activity.findViewById(R.id.txt_qr_pay).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(PaymentCodeActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("12.50", ((Request_Pay) intent.getSerializableExtra("intent_order_from")).getTotalAmount());

        PaymentCodeActivity codeScreen = Robolectric.buildActivity(PaymentCodeActivity.class, intent).setup().get();
        ImageView image = codeScreen.findViewById(R.id.payment_code_image);
        // The code image is set asynchronously, so the test waits for the drawable.
        await(() -> image.getDrawable() != null);
        Bitmap bitmap = ((BitmapDrawable) image.getDrawable()).getBitmap();
        // Copies the bitmap's ARGB pixels row by row so zxing can decode the drawn code back into
        // the URL it holds.
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        String url = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(bitmap.getWidth(), bitmap.getHeight(), pixels)))).getText();
        // the customer's WeChat opens the code
        new OkHttpClient().newCall(new Request.Builder().url(url).header("User-Agent", "MicroMessenger").build()).execute().close();

        // After the WeChat visit, advancing the looper lets the code screen's polling pick up the
        // payment. It then opens success with pay type "5" and finishes itself.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        await(() -> shadowOf(codeScreen).peekNextStartedActivity() != null);
        Intent success = shadowOf(codeScreen).getNextStartedActivity();
        assertEquals(PaySuccessActivity.class.getName(), success.getComponent().getClassName());
        assertEquals("5", ((Request_Pay) success.getSerializableExtra("intent_order_from")).getPayType());
        assertTrue(codeScreen.isFinishing());
    }

    /** Scans the code and answers the order that the result screen was opened with. */
    private Request_Pay result(Class<?> screen, String code) throws Exception {
        scan(code);
        // Decoding and the pay call finish off the main thread, so the result screen only appears
        // after polling.
        await(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        // Returns the order the result screen was started with, so callers can check its fields.
        return (Request_Pay) intent.getSerializableExtra("intent_order_from");
    }

    /**
     * Scans a code that stays pending and returns the countdown dialog shown for it, after
     * checking that the dialog is up and titled for waiting on the customer.
     */
    private CountDownDialog pending(String code) throws Exception {
        scan(code);
        await(() -> ShadowDialog.getLatestDialog() instanceof CountDownDialog);
        CountDownDialog dialog = (CountDownDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("等待顾客付款", ((TextView) dialog.findViewById(R.id.count_down_title)).getText().toString());
        return dialog;
    }

    /** Shows the camera a frame holding the code's QR code and waits for its decoding. */
    private void scan(String code) throws Exception {
        // A 240 by 240 code in a 640 by 480 frame at x 200, y 120 sits in the centre, since (640 -
        // 240) / 2 = 200 and (480 - 240) / 2 = 120.
        BitMatrix matrix = new QRCodeWriter().encode(code, BarcodeFormat.QR_CODE, 240, 240);
        // 640 * 480 * 3 / 2 = 460800 bytes is the size of an NV21 preview frame: one luminance
        // byte per pixel, then half as much colour data. Only the first 640 * 480 luminance bytes
        // are drawn on.
        byte[] frame = new byte[640 * 480 * 3 / 2];
        // Every byte at 0xFF gives a white background; dark modules are set to 0 in the luminance
        // plane.
        Arrays.fill(frame, (byte) 0xFF);
        for (int y = 0; y < matrix.getHeight(); y++) {
            for (int x = 0; x < matrix.getWidth(); x++) {
                if (matrix.get(x, y)) {
                    // The index is the row (120 + y) times the 640-byte row width plus the column
                    // 200 + x; for example, module (0, 0) lands at 120 * 640 + 200 = 77000.
                    frame[(120 + y) * 640 + 200 + x] = 0;
                }
            }
        }
        shadowOf(camera).invokePreviewCallback(frame);
        // Clears the callback after one frame, as a one-shot callback would be. A later scan()
        // then reaches the decoder only if the screen has asked for another frame.
        camera.setOneShotPreviewCallback(null);
        // Waits up to 500 × 10 ms = 5 s of real time for the decoder to post work to the main
        // looper, then runs that work.
        for (int i = 0; i < 500 && shadowOf(Looper.getMainLooper()).isIdle(); i++) {
            Thread.sleep(10);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}
