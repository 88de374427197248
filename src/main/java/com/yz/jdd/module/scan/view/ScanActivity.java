/*
 * Camera scanner that returns the decoded text to whichever screen opened it, selected by the
 * "from" extra. onCreate only requests camera permission. The layout, the intent extras, the views
 * and ScanManager are set up inside the grant callback, so until then scanManager is null and
 * startScanner does nothing. For the two H5 bridge callers, results go back as result code 5 with
 * "code" and "sessionId" extras; for "homeFragment" they go to Router.startScanning, and every
 * accepted result closes the screen. onStop stops scanning, onResume starts it again, and
 * onDestroy releases the scanner obtained through ScanManager.getInstance.
 */
package com.yz.jdd.module.scan.view;

import android.Manifest;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.SurfaceView;
import android.view.View;
import android.widget.TextView;

import com.google.zxing.Result;
import com.taldarel.permissions.PermissionHelper;
import com.taldarel.permissions.PermissionListener;
import com.yz.jdd.R;
import com.yz.jdd.base.activity.BaseActivity;
import com.yz.jdd.scan.view.ViewfinderView;
import com.yz.jdd.webview.H5BridgeActivity;
import com.yz.jdd.webview.H5BridgeOtherActivity;
import com.yz.jdd.webview.Router;

import java.util.List;

import dialog.CommonDialog;
import dialog.TopTipDialog;
import scanner.ScanCallback;
import scanner.ScanManager;
import util.LogUtil;
import util.PrefUtil;

public class ScanActivity extends BaseActivity implements View.OnClickListener {
    TextView backView;
    TextView titleView;
    SurfaceView surfaceView;
    ViewfinderView viewfinderView;
    private ScanManager scanManager;
    /**
     * Set to false on the first accepted result, so further callbacks that arrive before finish
     * takes effect are ignored. It is never reset.
     */
    private boolean canScan = true;

    /**
     * Holds the "from" extra, which is read only after permission is granted. A value other than
     * the three checked names makes a scan result, a failure or back simply close the screen.
     */
    String fromPage;

    /**
     * Holds the explanatory banner shown while the permission request is pending; it is null
     * whenever no banner is tracked.
     */
    private TopTipDialog topDialog = null;

    private void dismissTopDialog() {
        // The field is nulled after dismissal, so a later call from the other permission callback
        // does nothing.
        if (topDialog != null) {
            topDialog.dismiss();
            topDialog = null;
        }
    }

    private void requestCameraPermission() {
        // The callbacks are registered before the current grant is checked. Both callbacks dismiss
        // the banner, which is shown only when the permission is not yet held.
        PermissionHelper.with(this).permission(Manifest.permission.CAMERA).request(new PermissionListener() {
            @Override
            public void hasPermission(List<String> granted, boolean isAll) {
                LogUtil.debug("=== noPermission: " + isAll);
                dismissTopDialog();
                if (granted.contains(Manifest.permission.CAMERA)) {
                    // The content view is set only here, so without camera permission the activity
                    // has no layout and all view fields stay null.
                    setContentView(R.layout.activity_scan);
                    // The extras must be read before initViews, because initViews uses title and
                    // hintText to fill the header and the viewfinder.
                    fromPage = getIntent().getStringExtra("from");
                    title=getIntent().getStringExtra("title");
                    Log.e("lkf",String.valueOf(title));
                    hintText=getIntent().getStringExtra("text");
                    initViews();
                    // init needs the surface and viewfinder found by initViews, so this order
                    // matters. startScanner is called here because any earlier call from onResume
                    // found scanManager still null.
                    scanManager = ScanManager.getInstance(ScanActivity.this);
                    scanManager.init(surfaceView, viewfinderView);
                    startScanner(true);
                } else {
                    //请求失败
                    permissionDialog();
                }
            }

            @Override
            public void noPermission(List<String> deny, boolean never) {
                LogUtil.debug("=== noPermission: " + never);
                dismissTopDialog();
                // When never is true the user refused permanently, so only then is the settings
                // dialog offered for the camera. In every other denial the screen just closes.
                if (never) {
                    showToast("被永久拒绝授权，请手动授予权限");
                    if (deny.contains(Manifest.permission.CAMERA)) {
                        //请求失败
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
        // Posting through runOnUiThread lets startScanner be called from callbacks on any thread.
        // On the UI thread the runnable runs at once.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (scanManager != null) {
                    scanManager.startScan(
                            new ScanCallback() {
                                @Override
                                public void onFailed() {
                                    // On a failure the H5 callers still get result code 5, with an
                                    // empty "code" and without the "cancel" extra that the back
                                    // button adds.
                                    if ("H5BridgeActivity".equals(fromPage)) {
                                        Intent intent = new Intent(ScanActivity.this, H5BridgeActivity.class);
                                        intent.putExtra("code", "");
                                        intent.putExtra("sessionId", PrefUtil.getString(ScanActivity.this, "sessionId"));
                                        setResult(5, intent);
                                    } else if ("H5BridgeOtherActivity".equals(fromPage)) {
                                        Intent intent = new Intent(ScanActivity.this, H5BridgeOtherActivity.class);
                                        intent.putExtra("code", "");
                                        intent.putExtra("sessionId", PrefUtil.getString(ScanActivity.this, "sessionId"));
                                        setResult(5, intent);
                                    }

                                    finish();
                                }

                                @Override
                                public void onResult(Result result) {
                                    // A null result is ignored without closing the screen, and
                                    // canScan blocks a second delivery of the same or a later
                                    // code.
                                    if (result != null && canScan) {
                                        canScan = false;
                                        if ("H5BridgeActivity".equals(fromPage)) {
                                            Intent intent = new Intent(ScanActivity.this, H5BridgeActivity.class);
                                            intent.putExtra("code", result.getText());
                                            intent.putExtra("sessionId", PrefUtil.getString(ScanActivity.this, "sessionId"));
                                            setResult(5, intent);
                                        } else if ("H5BridgeOtherActivity".equals(fromPage)) {
                                            Intent intent = new Intent(ScanActivity.this, H5BridgeOtherActivity.class);
                                            intent.putExtra("code", result.getText());
                                            intent.putExtra("sessionId", PrefUtil.getString(ScanActivity.this, "sessionId"));
                                            setResult(5, intent);
                                        } else if ("homeFragment".equals(fromPage)) {
                                            Router.startScanning(ScanActivity.this, result.getText());
                                        }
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

    String hintText;
    String title;

    void initViews() {

        backView = findViewById(R.id.activity_title_back);
        backView.setVisibility(View.VISIBLE);
        backView.setOnClickListener(this);
        titleView = findViewById(R.id.activity_title_back_text);
        // A missing or empty "title" extra falls back to the default header text.
        if(!TextUtils.isEmpty(title)){
            titleView.setText(title);
        }else{
            titleView.setText("扫一扫");
        }

        surfaceView = findViewById(R.id.surfaceView);
        viewfinderView = findViewById(R.id.vfv);
        // The hint is replaced only when the "text" extra is given; otherwise the viewfinder keeps
        // its own text.
        if(!TextUtils.isEmpty(hintText)) {
            viewfinderView.setText(hintText);
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.activity_title_back) {
            // Back reports result code 5 with "cancel" only to H5 bridge callers. Other callers just close.
            if ("H5BridgeActivity".equals(fromPage)) {
                Intent intent = new Intent(ScanActivity.this, H5BridgeActivity.class);
                intent.putExtra("code", "");
                intent.putExtra("cancel", "cancel");
                intent.putExtra("sessionId", PrefUtil.getString(ScanActivity.this, "sessionId"));
                setResult(5, intent);
            } else if ("H5BridgeOtherActivity".equals(fromPage)) {
                Intent intent = new Intent(ScanActivity.this, H5BridgeOtherActivity.class);
                intent.putExtra("cancel", "cancel");
                intent.putExtra("code", "");
                intent.putExtra("sessionId", PrefUtil.getString(ScanActivity.this, "sessionId"));
                setResult(5, intent);
            }
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // isScan is set before super.onCreate, so it is already true while the base class's
        // onCreate runs.
        isScan = true;
        super.onCreate(savedInstanceState);
        requestCameraPermission();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // This uses getInstance rather than the field, so it runs even when permission was never
        // granted and scanManager was never assigned.
        ScanManager.getInstance(this).release();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // This restarts scanning after onStop stopped it. Before permission is granted scanManager
        // is null and the call does nothing.
        startScanner(true);
    }

    @Override
    protected void onStop() {
        super.onStop();
        stopScanner();
    }

    public void permissionDialog() {
        // The dialog cannot be cancelled, so the user must pick a button. "Settings" opens the app
        // settings and leaves this screen open, while "Cancel" closes it.
        final CommonDialog dialog = new CommonDialog(this);
        dialog.setDialogTitle("请开启相关权限");
        dialog.setMessage("为保证扫码功能正常使用，请务必开启相机权限!");
        dialog.setPositiveButton("去设置", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PermissionHelper.openSettings(ScanActivity.this);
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
        // Each call replaces topDialog, so only the most recent banner is tracked for dismissal.
        topDialog = new TopTipDialog(this);
        topDialog.setTipText(message);
        topDialog.show();
    }

}
