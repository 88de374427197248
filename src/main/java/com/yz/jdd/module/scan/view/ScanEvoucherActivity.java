/*
 * Camera scanner for electronic vouchers. The first decoded code is sent with the current shop id
 * and name to Router.startCancelVerifi, and a link opens InputCodeActivity to type the code
 * instead. As in ScanActivity, the layout, views and ScanManager exist only after camera
 * permission is granted. onResume re-reads the shop id, name and count from preferences each time,
 * so the values in force at the moment of a scan are the ones sent. Once shopNum is above zero,
 * the title also opens ChooseShopActivity with request code 2002. Scanning starts from the grant
 * callback and is stopped in onStop.
 */
package com.yz.jdd.module.scan.view;

import android.Manifest;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.SurfaceView;
import android.view.View;
import android.widget.TextView;

import com.google.zxing.Result;
import com.taldarel.permissions.PermissionHelper;
import com.taldarel.permissions.PermissionListener;
import com.yz.jdd.R;
import com.yz.jdd.base.activity.BaseActivity;
import com.yz.jdd.module.main.ChooseShopActivity;
import com.yz.jdd.scan.view.ViewfinderView;
import com.yz.jdd.webview.Router;

import java.util.List;

import dialog.CommonDialog;
import dialog.TopTipDialog;
import scanner.ScanCallback;
import scanner.ScanManager;
import util.LogUtil;
import util.PrefUtil;

public class ScanEvoucherActivity extends BaseActivity implements View.OnClickListener {
    TextView backView;
    TextView titleView;
    SurfaceView surfaceView;
    ViewfinderView viewfinderView;
    private ScanManager scanManager;
    /**
     * Set to false on the first accepted code so duplicate callbacks do not send the same voucher
     * twice; it is never reset.
     */
    private boolean canScan = true;
    TextView inputCodeView;
    /**
     * Refreshed from preferences on every onResume and sent along with each scanned code.
     */
    String shopId;
    String shopName;
    private TopTipDialog topDialog = null;

    private void dismissTopDialog() {
        if (topDialog != null) {
            topDialog.dismiss();
            topDialog = null;
        }
    }

    private void requestCameraPermission() {
        // Same order as in ScanActivity: the callbacks are registered first, and the banner
        // appears only when the camera permission is not already held.
        PermissionHelper.with(this).permission(Manifest.permission.CAMERA).request(new PermissionListener() {
            @Override
            public void hasPermission(List<String> granted, boolean isAll) {
                LogUtil.debug("=== noPermission: " + isAll);
                dismissTopDialog();
                if (granted.contains(Manifest.permission.CAMERA)) {
                    // The layout is set only on grant. Until then titleView is null, which the
                    // guard in onResume relies on.
                    setContentView(R.layout.activity_scan_evoucher);
                    initViews();
                    // init needs the views found by initViews, and startScanner begins decoding as
                    // soon as the scanner is ready.
                    scanManager = ScanManager.getInstance(ScanEvoucherActivity.this);
                    scanManager.init(surfaceView, viewfinderView);
                    startScanner(true);
                } else {
                    permissionDialog();
                }
            }

            @Override
            public void noPermission(List<String> deny, boolean never) {
                LogUtil.debug("=== noPermission: " + never);
                dismissTopDialog();
                if (never) {
                    showToast("被永久拒绝授权，请手动授予权限");
                    if (deny.contains(Manifest.permission.CAMERA)) {
                        permissionDialog();
                    }
                } else {
                    finish();
                }
            }
        });

        boolean checkCamera = PermissionHelper.isGranted(this, Manifest.permission.CAMERA);

        if (!checkCamera) {
            showTopDialog("为了您能正常使用【扫码支付】【设备绑定】功能，需向您申请相机权限。如果不允许，您将无法使用扫码功能。");
        }
    }

    /**
     * 开启扫描器并回调扫描结果
     */
    private void startScanner(final boolean decode) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (scanManager != null) {
                    scanManager.startScan(
                            new ScanCallback() {
                                @Override
                                public void onFailed() {
                                    // A scanner failure closes the screen without sending
                                    // anything.
                                    finish();

                                }

                                @Override
                                public void onResult(Result result) {
                                    if (result != null && canScan) {
                                        canScan = false;
                                        // The literal "1" is passed where InputCodeActivity passes
                                        // "0" for typed codes.
                                        Router.startCancelVerifi(ScanEvoucherActivity.this, shopId, shopName, "1", result.getText());
                                        finish();
                                    }
                                }
                            },
                            decode);
                }
            }
        });
    }

    /**
     * 停止扫描
     */
    public void stopScanner() {
        if (scanManager != null) {
            scanManager.stopScan();
        }
    }

    void initViews() {
        backView = findViewById(R.id.activity_title_back);
        backView.setVisibility(View.VISIBLE);
        backView.setOnClickListener(this);
        // The title text is not set here; onResume fills it from the stored shop name.
        titleView = findViewById(R.id.activity_title_back_text);
        surfaceView = findViewById(R.id.surfaceView);
        viewfinderView = findViewById(R.id.vfv);
        viewfinderView.setText("请将取景器对准条形码/二维码");
        // The same view id is used for the manual entry field in InputCodeActivity's layout, but
        // here it is a clickable link.
        inputCodeView = findViewById(R.id.input_code);
        inputCodeView.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.activity_title_back) {
            finish();
        } else if (v.getId() == R.id.input_code) {
            // InputCodeActivity reads the shop id and name from the same preference keys, so it
            // does not need them as extras.
            startActivity(new Intent(ScanEvoucherActivity.this, InputCodeActivity.class));
        } else if (v.getId() == R.id.activity_title_back_text) {
            Intent intent = new Intent(ScanEvoucherActivity.this, ChooseShopActivity.class);
            intent.putExtra("from", "ScanEvoucherActivity");
            // The current shop id is passed to the chooser; the request code 2002 identifies this
            // request.
            intent.putExtra("shopId", shopId);
            startActivityForResult(intent, 2002);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // isScan is set before super.onCreate, so the base class already sees it during its own
        // creation.
        isScan = true;
        super.onCreate(savedInstanceState);
        requestCameraPermission();
    }

    @Override
    protected void onDestroy() {
        // Here the scanner is released before super.onDestroy, and getInstance is used so this
        // works even if permission was never granted.
        ScanManager.getInstance(this).release();
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        shopId = PrefUtil.getString(ScanEvoucherActivity.this, "pref_evoucher_shopid");
        shopName = PrefUtil.getString(ScanEvoucherActivity.this, "pref_evoucher_shopname");
        // A missing shop count reads as 0, which leaves the title without the arrow or the click
        // listener.
        int shopNum = PrefUtil.getInt(ScanEvoucherActivity.this, "pref_evoucher_shopnum", 0);
        // Each resume re-reads the preferences, but the header is only updated once initViews has
        // run after the permission grant.
        if (titleView == null) {
            // 相机权限允许前还没有界面
            return;
        }
        // An empty shop name keeps whatever title text the layout defines.
        if (!TextUtils.isEmpty(shopName)) {
            titleView.setText(shopName);
        }

        // 多个门店时可点击标题切换门店
        if (shopNum > 0) {
            // The arrow and listener are added but never removed, so once shown they stay for this
            // activity's lifetime even if the count later reads 0.
            titleView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.icon_arrow_white, 0);
            titleView.setOnClickListener(this);
        }
    }



    @Override
    protected void onStop() {
        super.onStop();
        stopScanner();
    }

    /**
     * 获取摄像机权限
     */
    public void permissionDialog() {
        // The dialog cannot be cancelled. "Settings" opens the app settings and leaves this screen
        // open, while "Cancel" closes it.
        final CommonDialog dialog = new CommonDialog(this);
        dialog.setDialogTitle("请开启相关权限");
        dialog.setMessage("为保证扫码功能正常使用，请务必开启相机权限!");
        dialog.setPositiveButton("去设置", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PermissionHelper.openSettings(ScanEvoucherActivity.this);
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

    public void showTopDialog(String message) {
        // Each call replaces topDialog, so dismissTopDialog only reaches the most recent banner.
        topDialog = new TopTipDialog(this);
        topDialog.setTipText(message);
        topDialog.show();
    }

    /**
     * scanManager is used directly here, so this must only be called after the permission grant
     * has created it.
     */
    public void restartScanner() {
        // R.id.decode_succeeded is sent to the scanner's handler only when that handler exists.
        if (scanManager.getHandler() != null) {
            scanManager.getHandler().sendEmptyMessage(R.id.decode_succeeded);
        }
    }
}
