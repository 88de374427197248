/*
 * Turns a scanned customer payment code into a pay request for the presenter. onCreate asks for
 * camera permission; only on grant does the activity set its layout, subscribe to bus events, read
 * the order from the intent and create the scanner and presenter, in that order. onResume then
 * starts scanning. A valid scan plays a beep, disables further scanning, fills the shared
 * payRequest and calls startPay. The presenter reports progress back through the ScanpayView
 * methods, which drive the loading, countdown and huaBei dialogs, while bus events can cancel,
 * close or announce an unknown result.
 */
package com.yz.jdd.module.cashier.scanpay;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.SurfaceView;
import android.view.View;
import android.widget.TextView;

import com.google.zxing.Result;
import com.taldarel.permissions.PermissionHelper;
import com.taldarel.permissions.PermissionListener;
import com.yz.jdd.R;
import com.yz.jdd.base.MyApplication;
import com.yz.jdd.base.activity.BaseActivity;
import com.yz.jdd.module.cashier.result.CloseOrderActivity;
import com.yz.jdd.network.request.Request_Pay;
import com.yz.jdd.scan.view.ViewfinderView;

import java.util.List;

import callback.EventCallback;
import bus.BusEvent;
import bus.Tracker;
import lifecycle.LifecycleEvent;
import mvp.BasePresenter;
import scanner.ScanCallback;
import scanner.ScanManager;
import util.LogUtil;
import util.NumberFormatUtil;
import util.PayCodeUtil;
import util.PrefUtil;
import app.voice.OrderItem;
import app.voice.SpeechManager;
import voice.SpeechSettings;
import dialog.CommonDialog;
import widget.CountDownDialog;
import dialog.TopTipDialog;

public class ScanpayActivity extends BaseActivity implements View.OnClickListener, ScanpayView{

    /**
     * Kept as a field so the anonymous listeners and runnables below can use the activity as a
     * Context.
     */
    private Activity activity = this;
    private ScanManager scanner;
    private SurfaceView surfaceView;
    private ViewfinderView viewfinderView;
    private TextView shopNameText;
    private TextView amountText;
    private TextView backButton;
    private TextView qrPayButton;
    private ScanpayPresenter presenter;
    private Request_Pay payRequest;

    private String [] payTypes;
    private String payType = "";
    private CountDownDialog countDownDialog;

    /**
     * Gate for scan results: a valid code sets it false so later decodes are dropped, and in the
     * code here only the huaBei dialog's button sets it true again.
     */
    private boolean scanEnabled = true;

    private CommonDialog huaBeiDialog;

    private MediaPlayer mediaPlayer;

    /**
     * True only while a scan has raised a muted music stream for the beep, so the completion
     * listener knows it should mute again.
     */
    private boolean volumeAdjusted = false ;
    MediaPlayer.OnCompletionListener completionListener = new MediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(MediaPlayer mp) {
            // Volume is reset to 0 only when the scan raised it, so a volume the user set is left
            // alone; clearing the flag makes the reset happen once per beep.
            if (volumeAdjusted) {
                AudioManager am = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
                LogUtil.e(am.getStreamVolume(AudioManager.STREAM_MUSIC) + "-------------");
                //静音
                am.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0);
                LogUtil.e(am.getStreamVolume(AudioManager.STREAM_MUSIC) + "+++++++++++");
                volumeAdjusted = false;
            }
        }
    };

    /**
     * Nulls the field after dismissing, so a second call from the other permission callback does
     * nothing.
     */
    private void dismissTopDialog() {
        if (topDialog != null) {
            topDialog.dismiss();
            topDialog = null;
        }
    }

    /**
     * Registers the permission callbacks first and then shows the explanatory top dialog if the
     * camera is not yet granted; each callback dismisses that dialog.
     */
    private void requestCameraPermission() {


        PermissionHelper.with(this).permission(Manifest.permission.CAMERA)
                .request(new PermissionListener() {
                    @Override
                    public void hasPermission(List<String> permissions, boolean isAllGranted) {
                        LogUtil.info("=== noPermission: " + isAllGranted);
                        dismissTopDialog();
                        // The layout, views, scanner and presenter are built only here, so until
                        // the camera is granted they stay null; onPause, onResume and onDestroy
                        // check for null for this reason.
                        if (permissions.contains(Manifest.permission.CAMERA)) {
                            setContentView(R.layout.activity_scanpay);
                            bindEvents();
                            initViews();
                            initScan();
                        } else {
                            permissionDialog();
                        }

                    }

                    @Override
                    public void noPermission(List<String> permissions, boolean alwaysDenied) {
                        LogUtil.info("=== noPermission: " + alwaysDenied);
                        dismissTopDialog();
                        // A permanent denial shows a toast and, if the camera was among the denied
                        // permissions, the settings dialog; a plain denial just closes the screen.
                        if (alwaysDenied) {
                            showToast("被永久拒绝授权，请手动授予权限");
                            if (permissions.contains(Manifest.permission.CAMERA)) {
                                permissionDialog();
                            }
                        } else {
                            finish();
                        }

                    }
                });

        if (!PermissionHelper.isGranted(this, Manifest.permission.CAMERA)) {
            showTopDialog("为了您能正常使用【扫码支付】【设备绑定】功能，" +
                    "需向您申请相机权限。如果不允许，您将无法使用扫码功能。");
        }
    }

    private TopTipDialog topDialog = null;

    public void showTopDialog(String message) {
        topDialog = new TopTipDialog(this);
        topDialog.setTipText(message);
        topDialog.show();
    }

    /**
     * Must run after setContentView, because every findViewById here depends on the layout. A
     * missing intent extra falls back to an empty Request_Pay, so later setters and getters have
     * an object to work on.
     */
    void initViews() {
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setOnCompletionListener(completionListener);

        payRequest = (Request_Pay) getIntent().getSerializableExtra("intent_order_from");
        if (payRequest == null) {
            payRequest = new Request_Pay();
        }

        TextView topTitle = (TextView) findViewById(R.id.txt_title);
        topTitle.setText("扫码收款");

        shopNameText = (TextView) findViewById(R.id.txt_shopname);
        String shopname = PrefUtil.getString(this, "pref_cash_shopname", "");
        // Names longer than 16 characters are cut, e.g. a 20-character name shows its first 16
        // characters followed by "...".
        if (shopname.length() > 16) {
            shopname = shopname.substring(0, 16) + "...";
        }

        shopNameText.setText(shopname);

        amountText = (TextView) findViewById(R.id.txt_amount);
        amountText.setText(payRequest.getTotalAmount());

        backButton = (TextView) findViewById(R.id.txt_back);
        backButton.setOnClickListener(this);

        qrPayButton = (TextView) findViewById(R.id.txt_qr_pay);
        qrPayButton.setVisibility(View.VISIBLE);
        Drawable drawable= getResources().getDrawable(R.mipmap.icon_edit_qrmark);
        qrPayButton.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null);
        qrPayButton.setCompoundDrawablePadding(NumberFormatUtil.dip2px(activity, 3.0F));
        qrPayButton.setText("二维码收款");
        qrPayButton.setOnClickListener(this);

        // Pay types are stored as one "#"-separated string, e.g. "2#7" makes the pay_wechat and
        // pay_qq views visible; an empty preference shows none.
        String paytype = PrefUtil.getString(MyApplication.application, "pref_cash_paytypes", "");
        if (!TextUtils.isEmpty(paytype)) {
            payTypes = paytype.split("#");
            if (payTypes != null && payTypes.length > 0) {
                for (String type : payTypes) {
                    showPayTypeViews(type);
                }
            }
        }
    }

    /**
     * Only the codes 2, 5 and 7 map to views; any other code is ignored.
     */
    private void showPayTypeViews(String type) {
        if ("2".equals(type))
            findViewById(R.id.pay_wechat).setVisibility(View.VISIBLE);
        if ("5".equals(type))
            findViewById(R.id.pay_jd).setVisibility(View.VISIBLE);
        if ("7".equals(type))
            findViewById(R.id.pay_qq).setVisibility(View.VISIBLE);
    }

    /**
     * The scanner is initialised with its surface and viewfinder before the presenter is built,
     * because the presenter is given that scanner.
     */
    public void initScan() {
        scanner = ScanManager.getInstance(this);
        viewfinderView = (ViewfinderView) findViewById(R.id.viewfinder_view);
        surfaceView = (SurfaceView) findViewById(R.id.scan_surface_view);
        scanner.init(surfaceView, viewfinderView);
        presenter = new ScanpayPresenterImpl(activity, this, scanner);
    }


    /**
     * All three subscriptions last until DESTROY. They run before initScan, so presenter is still
     * null here, but it is read only when an event arrives.
     */
    void bindEvents() {
        Tracker.with(this).tag("event_cancel_pay")
                .bindUntil(LifecycleEvent.DESTROY)
                .onEvent(new EventCallback<BusEvent<?>>() {
                    @Override
                    public void call(BusEvent<?> event) {
                        // The close screen gets a new request with the presenter's order ids and
                        // the current pay type and amount. Polling and the countdown stop before
                        // it opens.
                        Request_Pay requestPay = new Request_Pay();
                        requestPay.setClientOrderId(presenter.getClientOrderId());
                        requestPay.setOrderId(presenter.getOrderId());
                        requestPay.setPayType(payRequest.getPayType());
                        requestPay.setTotalAmount(payRequest.getTotalAmount());
                        presenter.cancelPolling();
                        presenter.stopCountDown();
                        Intent intent = new Intent(ScanpayActivity.this, CloseOrderActivity.class);
                        intent.putExtra("request_pay", requestPay);
                        startActivity(intent);

                    }
                }).subscribe();

        Tracker.with(this).tag("pay_complete_to_close")
                .bindUntil(LifecycleEvent.DESTROY)
                .onEvent(new EventCallback<BusEvent<?>>() {
                    @Override
                    public void call(BusEvent<?> event) {
                        if ("pay_complete_to_close".equals(event.getTag())) {
                            finish();
                        }
                    }
                }).subscribe();

        Tracker.with(this).tag("pay_waiting_countdown_finish")
                .bindUntil(LifecycleEvent.DESTROY)
                .onEvent(new EventCallback<BusEvent<?>>() {
                    @Override
                    public void call(BusEvent<?> event) {
                        if ("pay_waiting_countdown_finish".equals(event.getTag())) {
                            presenter.cancelPolling();
                            presenter.stopCountDown();
                            // The "result unknown" announcement is queued only when the
                            // local-receivables preference (default true) is on and
                            // READ_PHONE_STATE is granted.
                            if (PrefUtil.getBoolean(activity, "boolean_local_receivables", true)
                                    && PermissionHelper.isGranted(activity, Manifest.permission.READ_PHONE_STATE)) {
                                if (SpeechManager.getInstance(activity) != null) {
                                    OrderItem item = new OrderItem();
                                    item.setContent("收款结果未知");
                                    SpeechManager.getInstance(activity).submit(item, SpeechManager.PlayMode.QUEUED);
                                }
                            }
                        }
                    }
                }).subscribe();
    }

    /**
     * A null presenter is ignored, so the one built in initScan stays in place.
     */
    @Override
    public void setPresenter(BasePresenter p) {
        if (p != null) {
            presenter = (ScanpayPresenter) p;
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.txt_back){
            finish();
        }
        // The presenter is paused before the QR-code screen opens, and that screen receives the
        // same payRequest object.
        if (v.getId() == R.id.txt_qr_pay){
            presenter.pause();
            Intent intent = new Intent(this, PaymentCodeActivity.class);
            Bundle bundle = new Bundle();
            bundle.putSerializable("intent_order_from", payRequest);
            intent.putExtras(bundle);
            startActivity(intent);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        isScan = true;
        super.onCreate(savedInstanceState);

        requestCameraPermission();

        // When local receivables is on (default true), speech setting 17 is set to "1"; any
        // exception is printed, so startup goes on.
        try {
            if (PrefUtil.getBoolean(this, "boolean_local_receivables", true))
                SpeechSettings.getInstance(this).setValue(17, "1");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Stops polling and the countdown before pausing and releasing the presenter. The ScanManager
     * instance is taken from getInstance rather than the scanner field, which is still null if
     * permission was never granted.
     */
    @Override
    protected void onDestroy() {
        if (presenter != null) {
            presenter.cancelPolling();
            presenter.stopCountDown();
            presenter.pause();
            presenter.release();
        }

        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }

        ScanManager.getInstance(this).release();
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (scanner != null) {
            scanner.pause();
        }
    }

    /**
     * Scanning starts only once presenter exists, that is, after initScan has run.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (presenter != null) {

            startScanning(true);

        }
    }

    @Override
    protected void onStop() {
        if (presenter != null) {
            presenter.pause();
        }
        super.onStop();
    }

    /**
     * Posts to the UI thread, and the decode flag is handed to startScan unchanged.
     */
    private void startScanning(boolean decode) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                scanner.startScan(new ScanCallback() {
                    @Override
                    public void onResult(Result rawResult) {
                        // Null results and results that arrive while scanning is disabled return
                        // before any beep or volume change.
                        if (rawResult == null)
                            return;
                        if (!scanEnabled) {
                            return;
                        }

                        AudioManager am = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);


                        int currentVolume = am.getStreamVolume(AudioManager.STREAM_MUSIC);
                        LogUtil.e(currentVolume + "currentVolume");
                        //如果当前静音
                        if (currentVolume == 0) {
                            volumeAdjusted = true;
                            int maxVolume = am.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
                            //恢复取中
                            am.setStreamVolume(AudioManager.STREAM_MUSIC, maxVolume / 2, 0);
                            LogUtil.e(maxVolume + "maxVolume//  am.getStreamVolume(AudioManager.STREAM_MUSIC) " + am.getStreamVolume(AudioManager.STREAM_MUSIC));
                        }


                        // reset comes before setDataSource on every scan so the one player can be
                        // reused. A playback error is only logged and does not stop the payment.
                        try {
                            mediaPlayer.reset();
                            mediaPlayer.setDataSource(activity, Uri.parse("android.resource://"+activity.getPackageName()+"/"+R.raw.beep));
                            mediaPlayer.prepare();
                            mediaPlayer.start();
                        } catch (Exception e) {
                            LogUtil.e(e.toString());
                        }


                        // The text must match one of the three PayCodeUtil formats; otherwise the
                        // scanner restarts and scanEnabled stays true, so the next scan is still
                        // accepted.
                        if (!PayCodeUtil.matchesFirstFormat(rawResult.getText())
                                && !PayCodeUtil.matchesSecondFormat(rawResult.getText())
                                && !PayCodeUtil.matchesThirdFormat(rawResult.getText())) {
                            LogUtil.info("scanpayCode:" + rawResult.getText());
                            showToast("请出示正确的二维码");
                            restartScanner();
                            return;
                        }

                        // Scanning is disabled before startPay, so repeated decodes of the same
                        // code cannot submit a second payment.
                        scanEnabled = false;
                        payRequest.setAuthCode(rawResult.getText());
                        // These values overwrite fields on the shared payRequest, which the cancel
                        // event later reads its pay type from.
                        payRequest.setSubPayType("1");
                        payRequest.setPayType("6");
                        payRequest.setShopId(PrefUtil.getString(MyApplication.application, "pref_cash_shopid",""));
                        presenter.startPay(payRequest);
                    }

                    @Override
                    public void onFailed() {
                    }
                }, decode);
            }
        });

    }

    public void restartScanner() {
        if (scanner != null)
            scanner.restart(true);
    }

    public void setWxQrcode(String code) {

    }

    public void setAliQrcode(Bitmap code) {

    }


    public void qrLoadingFialed(String msg) {
        dismissLoading();
    }

    @Override
    public void dismissPayLoading() {
        dismissLoading();
    }

    @Override
    public void showPayLoadingNoCancelable(String msg) {
        showLoadingNoCancelable(msg);
    }

    /**
     * A new dialog is built on each call. It can't be cancelled, and any exception is printed
     * rather than thrown.
     */
    @Override
    public void showCountDownLoading() {
        try {
            countDownDialog = new CountDownDialog(this, payRequest.getOrderType());
            countDownDialog.show();
            countDownDialog.setCancelable(false);
            countDownDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                @Override
                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                    // Only the first back-key event (repeat count 0) is consumed; repeated events
                    // return false.
                    if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
                        return true;
                    }

                    return false;
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Works only after showCountDownLoading has created the dialog; any exception is printed.
     */
    @Override
    public void chanageLoadingMsg(String msg) {
        try {
            countDownDialog.setMessage(msg);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void failureTime(int time) {

    }

    @Override
    public void dismissCountDownLoading() {
        try {
            if (countDownDialog != null) {
                countDownDialog.dismiss();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Expects the dialog made by showCountDownLoading; it sets the message and cancel text and
     * then shows the cancel button, and any exception is printed rather than thrown.
     */
    public void showFroceCancelView(String msg) {
        try {
            countDownDialog.setMessage(msg);
            countDownDialog.setCancelText("关闭订单");
            if (countDownDialog != null) {
                countDownDialog.showCancelButton();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The only button restarts the scanner and turns scanning back on, so another code can be
     * shown after this dialog.
     */
    @Override
    public void showHuaBeiDialog() {
        huaBeiDialog = new CommonDialog(this);
        huaBeiDialog.setDialogTitle("");
        huaBeiDialog.setMessage("请提醒顾客使用支付宝支付");
        huaBeiDialog.setNegativeButton("确定", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                restartScanner();
                scanEnabled = true;
                huaBeiDialog.dismiss();
            }
        });
        huaBeiDialog.show();
    }

    /**
     * The dialog can't be cancelled. "去设置" opens the app settings and leaves the activity open,
     * while "取消" finishes it.
     */
    public void permissionDialog() {
        final CommonDialog dialog = new CommonDialog(this);
        dialog.setDialogTitle("请开启相关权限");
        dialog.setMessage("为保证扫码收款功能正常使用，" +
                "请务必开启相机权限!");
        dialog.setPositiveButton("去设置", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PermissionHelper.openSettings(ScanpayActivity.this);
                dialog.dismiss();

            }
        });
        dialog.setNegativeButton("取消", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                finish();

            }
        });
        dialog.setCancelable(false);
        dialog.show();
    }
}
