/*
 * Shows and edits the voice announcement settings for one shop. On create it finds and wires every
 * widget, then asks the presenter to load the settings; the presenter calls back showView, which
 * fills in the shop name, each device switch and the cancel-order switch from the loaded response.
 * Device switches only change the screen, and a save button is what builds a
 * Request_userSwitchSetting and hands it to the presenter; the limit rows open a selection screen,
 * and all settings are reloaded when it returns with result code 2004. The local options (combined
 * orders, cancel amount, principal-only amount and voice speed) are written straight to PrefUtil
 * and never go through the presenter. The shop name text also acts as state: while it shows the
 * placeholder that showView sets, every save button refuses with a toast.
 */
package com.yz.jdd.module.settings;

import android.Manifest;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.kyleduo.switchbutton.SwitchButton;
import com.warkiz.widget.IndicatorSeekBar;
import com.warkiz.widget.OnSeekChangeListener;
import com.warkiz.widget.SeekParams;
import com.taldarel.permissions.PermissionHelper;
import com.yz.jdd.R;
import com.yz.jdd.base.MyApplication;
import com.yz.jdd.base.activity.BaseActivity;
import com.yz.jdd.module.help.HelpActivity;
import com.yz.jdd.module.main.ChooseShopActivity;
import com.yz.jdd.module.main.entity.ShopListItem;
import com.yz.jdd.module.settings.model.Shop;
import com.yz.jdd.network.request.Request_shopList;
import com.yz.jdd.network.request.Request_userSwitchSetting;
import com.yz.jdd.network.response.Response_AppVoiceSet;
import com.yz.jdd.network.response.Response_UserSwitchSetting;
import com.yz.jdd.webview.Router;

import app.voice.OrderItem;
import app.voice.SpeechManager;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import contract.SettingsView;

import util.LogUtil;
import util.PrefUtil;

/**
 * The activity is its own click, switch and seek bar listener, so each handler branches on the
 * view id; a new widget wired with `this` needs its own branch there, or its events fall through
 * and do nothing.
 */
public class SettingsActivity extends BaseActivity implements SettingsView, View.OnClickListener, CompoundButton.OnCheckedChangeListener, OnSeekChangeListener {

    ImageView backImage;
    TextView titleText;

    LinearLayout shopLayout;
    TextView shopLabel, shopNameText;

    SwitchButton qrcodeSwitch, smartBoxSwitch;
    View boxRow, posExtraRow, smartBoxRow, qrcodeExtraRow, mklRow;
    TextView testPayText;

    IndicatorSeekBar voiceSpeedSeekBar;


    TextView helpText;

    /**
     * Created in onCreate before anything can call it, and set to null in onDestroy; the click and
     * result handlers call it without a null check.
     */
    presenters.SettingsPresenter presenter;


    /**
     * Set from the first loaded shop in showView, or from the shop returned by ChooseShopActivity;
     * it stays null when no shop has been loaded.
     */
    String shopName;
    /**
     * Passed as "shopId" to every selection screen and used to build the shop-list update, so it
     * may be null there if no shop is known yet.
     */
    String shopId;
    /**
     * Holds the shop returned under result code 2002; its id and name are copied into shopId and
     * shopName.
     */
    ShopListItem.ResultObjectBean.PageDataBean.ShopsBean selectedShopBean;
    TextView qrcodeSelectText, smartBoxSelectText;
    TextView qrcodeSubText;
    TextView smartBoxLabel, posLabel, mklLabel, boxLabel;
    TextView posSelectText, mklSelectText, boxSelectText;
    SwitchButton posSwitch, localReceivablesSwitch, cancelOrderSwitch, combineOrderSwitch, boxSwitch, mklSwitch, orderCancelAmountSwitch, pcSwitch;
    LinearLayout cancelOrderLayout;
    Button smartBoxSaveButton, qrcodeSaveButton, cancelOrderConfirmButton, posSaveButton, mklSaveButton, boxSaveButton, pcSaveButton;
    TextView commonProblemText;

    /**
     * 整理数据存放
     */
    List<Response_UserSwitchSetting> userSwitchSettings;
    /**
     * Last non-null response given to showView; in this class it is only written.
     */
    Response_AppVoiceSet appVoiceSet;

    /**
     * Must run after setContentView, since every field comes from findViewById. Switches restored
     * from preferences use setCheckedImmediatelyNoEvent, so restoring them does not fire
     * onCheckedChanged and write the same value back to preferences.
     */
    private void initViews() {
        //返回
        backImage = findViewById(R.id.img_head_left);
        backImage.setVisibility(View.VISIBLE);
        backImage.setOnClickListener(this);
        //标题
        titleText = findViewById(R.id.text_head_title);
        titleText.setText("语音播报设置");
        titleText.setVisibility(View.VISIBLE);
        //门店名称
        shopLayout = findViewById(R.id.shop_layout);
        shopLabel = findViewById(R.id.shop_label);
        shopNameText = findViewById(R.id.shop_name);
        shopNameText.setOnClickListener(this);
        shopLabel.setOnClickListener(this);
        //收款码播报
        qrcodeSwitch = findViewById(R.id.qrcode_switch);
        qrcodeSaveButton = findViewById(R.id.qrcode_save);
        qrcodeSelectText = findViewById(R.id.qrcode_limit);
        qrcodeSubText = findViewById(R.id.qrcode_sub_text);
        qrcodeExtraRow = findViewById(R.id.qrcode_extra_row);
        qrcodeSwitch.setOnCheckedChangeListener(this);
        qrcodeSaveButton.setOnClickListener(this);
        qrcodeSelectText.setOnClickListener(this);
        //PC设备收款播报
        pcSwitch = findViewById(R.id.pc_switch);
        pcSaveButton = findViewById(R.id.pc_voice_save);
        pcSwitch.setOnCheckedChangeListener(this);
        pcSaveButton.setOnClickListener(this);
        //POS机播报
        posSwitch = findViewById(R.id.pos_switch);
        posSaveButton = findViewById(R.id.pos_save);
        posLabel = findViewById(R.id.pos_label);
        posSelectText = findViewById(R.id.pos_limit);
        posExtraRow = findViewById(R.id.pos_extra_row);
        posSwitch.setOnCheckedChangeListener(this);
        posSaveButton.setOnClickListener(this);
        posSelectText.setOnClickListener(this);
        //智能密码盒
        smartBoxSwitch = findViewById(R.id.smart_box_switch);
        smartBoxSaveButton = findViewById(R.id.smart_box_save);
        smartBoxLabel = findViewById(R.id.smart_box_label);
        smartBoxSelectText = findViewById(R.id.smart_box_limit);
        smartBoxRow = findViewById(R.id.smart_box_extra_row);
        smartBoxSwitch.setOnCheckedChangeListener(this);
        smartBoxSaveButton.setOnClickListener(this);
        smartBoxSelectText.setOnClickListener(this);
        //马卡龙播报
        mklSwitch = findViewById(R.id.mkl_switch);
        mklSaveButton = findViewById(R.id.mkl_save);
        mklLabel = findViewById(R.id.mkl_label);
        mklSelectText = findViewById(R.id.mkl_limit);
        mklRow = findViewById(R.id.mkl_extra_row);
        mklSwitch.setOnCheckedChangeListener(this);
        mklSaveButton.setOnClickListener(this);
        mklSelectText.setOnClickListener(this);
        //门店快捷支付动态码盒子播报
        boxSwitch = findViewById(R.id.box_switch);
        boxSaveButton = findViewById(R.id.box_save);
        boxLabel = findViewById(R.id.box_label);
        boxSelectText = findViewById(R.id.box_limit);
        boxRow = findViewById(R.id.box_extra_row);
        boxSwitch.setOnCheckedChangeListener(this);
        boxSaveButton.setOnClickListener(this);
        boxSelectText.setOnClickListener(this);
        //仅本金实收金额播报
        localReceivablesSwitch = findViewById(R.id.local_receivables_switch);
        localReceivablesSwitch.setOnCheckedChangeListener(this);
        // Defaults to true, so principal-only announcements stay on until the user turns them off.
        boolean isLocalReceivables = PrefUtil.getBoolean(this, "boolean_local_receivables", true);
        localReceivablesSwitch.setCheckedImmediatelyNoEvent(isLocalReceivables);
        //合单付款
        combineOrderSwitch = findViewById(R.id.join_order_pay_switch);
        combineOrderSwitch.setOnCheckedChangeListener(this);
        boolean isCombineOrder = PrefUtil.getBoolean(this, "boolean_combine_order");
        combineOrderSwitch.setCheckedImmediatelyNoEvent(isCombineOrder);
        //订单取消是否到账播报
        orderCancelAmountSwitch = findViewById(R.id.order_cancel_amount_switch);
        orderCancelAmountSwitch.setOnCheckedChangeListener(this);
        //订单取消播报
        cancelOrderSwitch = findViewById(R.id.order_cancel_switch);
        cancelOrderLayout = findViewById(R.id.order_cancel_layout);
        cancelOrderConfirmButton = findViewById(R.id.order_cancel_confirm);
        cancelOrderConfirmButton.setOnClickListener(this);
        boolean isOrderCancelAmount = PrefUtil.getBoolean(this, "boolean_order_cancel_amount");
        orderCancelAmountSwitch.setCheckedImmediatelyNoEvent(isOrderCancelAmount);
        //播报语速
        voiceSpeedSeekBar = findViewById(R.id.voice_speeds_bar);
        voiceSpeedSeekBar.setOnSeekChangeListener(this);
        // The stored value is a thumb position saved in onStopTrackingTouch, and it is multiplied
        // by 50 to get a progress value; for example, a stored 2 gives progress 100.
        int voiceSpeed = PrefUtil.getInt(MyApplication.application, "int_voice_speed", 0);
        voiceSpeedSeekBar.setProgress(voiceSpeed * 50);
        //播放测试收款音
        testPayText = findViewById(R.id.testpay);
        testPayText.setOnClickListener(this);
        helpText = findViewById(R.id.help);

        helpText.setOnClickListener(this);

        commonProblemText = findViewById(R.id.common_problem);
        commonProblemText.setOnClickListener(this);

    }

    /**
     * View callback from the presenter; it closes the dialog opened by showLoading.
     */
    @Override
    public void hidenLoading() {
        super.dismissLoading();
    }

    @Override
    public void showLoading() {
        super.showLoading("加载中...");
    }

    /**
     * A null response leaves the screen as it is. Otherwise it keeps the response, shows the first
     * shop (or the placeholder), dispatches each switch entry to showUserSwitchSetting, and then
     * sets the cancel-order view.
     */
    @Override
    public void showView(Response_AppVoiceSet appVoiceSet) {
        Log.e("cancelOrderStatus", "---" + appVoiceSet);
        if (appVoiceSet != null) {
            this.appVoiceSet = appVoiceSet;
            // Starts as CLOSED so the cancel view is closed when the response has no
            // personalization block; if the block exists but its value is null or empty, the check
            // below skips the update and the switch keeps its previous state.
            String cancelOrderStatus = "CLOSED";
            if (appVoiceSet.getPersonalizationSetting() != null) {
                cancelOrderStatus = appVoiceSet.getPersonalizationSetting().getEscapeWarnSwitch();
            }
            List<Shop> shopList = appVoiceSet.getShopList();
            userSwitchSettings = appVoiceSet.getUserSwitchSettings();
            //门店名称
            if (shopList != null && shopList.size() > 0) {
                // Only the first shop is used; any further entries in the list are ignored.
                shopNameText.setText(shopList.get(0).getShopName());
                shopName = shopList.get(0).getShopName();
                shopId = shopList.get(0).getShopId();
            } else {
                // Every save handler in onClick compares against this exact text, so changing the
                // placeholder here means changing it there as well.
                shopNameText.setText("设置门店");
            }
            //app语音播报设置
            if (userSwitchSettings != null && userSwitchSettings.size() > 0) {
                for (Response_UserSwitchSetting userSwitchSetting : userSwitchSettings) {
                    showUserSwitchSetting(userSwitchSetting.getSwitchType(), userSwitchSetting);
                }
            }
            Log.e("cancelOrderStatus", "" + cancelOrderStatus);

            //订单取消状态
            if (!TextUtils.isEmpty(cancelOrderStatus)) {
                // Maps "OPEN" to "1" and any other non-empty value, for example "CLOSED", to "0".
                showCancelOrderView("OPEN".equals(cancelOrderStatus) ? "1" : "0");
            }
        }
    }

    /**
     * Each known type sets its switch without firing the listener and shows or hides that device's
     * rows. Any switchSet other than "CLOSED", null included, counts as on. An unknown type
     * matches no case and changes nothing, and a null type throws NullPointerException from the
     * String switch.
     */
    @Override
    public void showUserSwitchSetting(String userSwitchSettingType, Response_UserSwitchSetting userSwitchSetting) {
        String switchSet = userSwitchSetting.getSwitchSet();//   OPEN 播报, CLOSED 关闭
        switch (userSwitchSettingType) {//QRCODE_VOICE 收款码播报,SMART_BOX_COLLECTION_VOICE 密码盒播报, BOX_COLLECTION_VOICE 简版动态码盒子播报, MKL_COLLECTION_VOICE 马卡龙播报
            case "QRCODE_VOICE":
                if ("CLOSED".equals(switchSet)) {
                    qrcodeSwitch.setCheckedImmediatelyNoEvent(false);
                    qrcodeSelectText.setVisibility(View.GONE);
                    qrcodeSubText.setVisibility(View.GONE);
                    qrcodeExtraRow.setVisibility(View.GONE);
                } else {
                    qrcodeSwitch.setCheckedImmediatelyNoEvent(true);
                    qrcodeSelectText.setVisibility(View.VISIBLE);
                    qrcodeSubText.setVisibility(View.VISIBLE);
                    qrcodeExtraRow.setVisibility(View.VISIBLE);

                    // Limit text rule: limitation 1 with a non-empty list shows the count, for
                    // example three entries give "已选择3个"; limitation 0, or a null or empty list,
                    // shows "不限制"; any other non-zero limitation with a non-empty list leaves the
                    // old text in place.
                    if (userSwitchSetting.getLimitation() != 0 && userSwitchSetting.getLimitationList() != null && userSwitchSetting.getLimitationList().size() != 0) {
                        if (userSwitchSetting.getLimitation() == 1 && userSwitchSetting.getLimitationList() != null && userSwitchSetting.getLimitationList().size() > 0) {
                            qrcodeSelectText.setText("已选择" + userSwitchSetting.getLimitationList().size() + "个");
                        }
                    } else {
                        qrcodeSelectText.setText("不限制");
                    }
                }
                break;
            // Unlike the QR code row, this case hides its label instead of a sub text; the limit
            // text follows the same rule as above.
            case "SMART_BOX_COLLECTION_VOICE":
                if ("CLOSED".equals(switchSet)) {
                    smartBoxSwitch.setCheckedImmediatelyNoEvent(false);
                    smartBoxLabel.setVisibility(View.GONE);
                    smartBoxSelectText.setVisibility(View.GONE);
                    smartBoxRow.setVisibility(View.GONE);
                } else {
                    smartBoxSwitch.setCheckedImmediatelyNoEvent(true);
                    smartBoxLabel.setVisibility(View.VISIBLE);
                    smartBoxSelectText.setVisibility(View.VISIBLE);
                    smartBoxRow.setVisibility(View.VISIBLE);

                    if (userSwitchSetting.getLimitation() != 0 && userSwitchSetting.getLimitationList() != null && userSwitchSetting.getLimitationList().size() != 0) {
                        if (userSwitchSetting.getLimitation() == 1 && userSwitchSetting.getLimitationList() != null && userSwitchSetting.getLimitationList().size() > 0) {
                            smartBoxSelectText.setText("已选择" + userSwitchSetting.getLimitationList().size() + "个");
                        }
                    } else {
                        smartBoxSelectText.setText("不限制");
                    }
                }
                break;
            // Same visibility and limit-text rule as the smart box case, applied to the box rows.
            case "BOX_COLLECTION_VOICE":
                if ("CLOSED".equals(switchSet)) {
                    boxSwitch.setCheckedImmediatelyNoEvent(false);
                    boxLabel.setVisibility(View.GONE);
                    boxSelectText.setVisibility(View.GONE);
                    boxRow.setVisibility(View.GONE);
                } else {
                    boxSwitch.setCheckedImmediatelyNoEvent(true);
                    boxLabel.setVisibility(View.VISIBLE);
                    boxSelectText.setVisibility(View.VISIBLE);
                    boxRow.setVisibility(View.VISIBLE);

                    if (userSwitchSetting.getLimitation() != 0 && userSwitchSetting.getLimitationList() != null && userSwitchSetting.getLimitationList().size() != 0) {
                        if (userSwitchSetting.getLimitation() == 1 && userSwitchSetting.getLimitationList() != null && userSwitchSetting.getLimitationList().size() > 0) {
                            boxSelectText.setText("已选择" + userSwitchSetting.getLimitationList().size() + "个");
                        }
                    } else {
                        boxSelectText.setText("不限制");
                    }
                }
                break;
            // Same visibility and limit-text rule, applied to the POS rows.
            case "POS_COLLECTION_VOICE":
                if ("CLOSED".equals(switchSet)) {
                    posSwitch.setCheckedImmediatelyNoEvent(false);
                    posLabel.setVisibility(View.GONE);
                    posSelectText.setVisibility(View.GONE);
                    posExtraRow.setVisibility(View.GONE);

                } else {
                    posSwitch.setCheckedImmediatelyNoEvent(true);
                    posLabel.setVisibility(View.VISIBLE);
                    posSelectText.setVisibility(View.VISIBLE);
                    posExtraRow.setVisibility(View.VISIBLE);

                    if (userSwitchSetting.getLimitation() != 0 && userSwitchSetting.getLimitationList() != null && userSwitchSetting.getLimitationList().size() != 0) {
                        if (userSwitchSetting.getLimitation() == 1 && userSwitchSetting.getLimitationList() != null && userSwitchSetting.getLimitationList().size() > 0) {
                            posSelectText.setText("已选择" + userSwitchSetting.getLimitationList().size() + "个");
                        }
                    } else {
                        posSelectText.setText("不限制");
                    }

                }
                break;
            // Same visibility and limit-text rule, applied to the mkl rows.
            case "MKL_COLLECTION_VOICE":
                if ("CLOSED".equals(switchSet)) {
                    mklSwitch.setCheckedImmediatelyNoEvent(false);
                    mklLabel.setVisibility(View.GONE);
                    mklSelectText.setVisibility(View.GONE);
                    mklRow.setVisibility(View.GONE);
                } else {
                    mklSwitch.setCheckedImmediatelyNoEvent(true);
                    mklLabel.setVisibility(View.VISIBLE);
                    mklSelectText.setVisibility(View.VISIBLE);
                    mklRow.setVisibility(View.VISIBLE);

                    if (userSwitchSetting.getLimitation() != 0 && userSwitchSetting.getLimitationList() != null && userSwitchSetting.getLimitationList().size() != 0) {
                        if (userSwitchSetting.getLimitation() == 1 && userSwitchSetting.getLimitationList() != null && userSwitchSetting.getLimitationList().size() > 0) {
                            mklSelectText.setText("已选择" + userSwitchSetting.getLimitationList().size() + "个");
                        }
                    } else {
                        mklSelectText.setText("不限制");
                    }
                }
                break;
            // PC has no label or limit rows, so only the switch is updated.
            case "PC_COLLECTION_VOICE":
                if ("CLOSED".equals(switchSet)) {
                    pcSwitch.setCheckedImmediatelyNoEvent(false);
                } else {
                    pcSwitch.setCheckedImmediatelyNoEvent(true);
                }
                break;
        }
    }

    /**
     * Only "1" opens the view; any other value, null included, unchecks the switch and hides the
     * cancel layout.
     */
    @Override
    public void showCancelOrderView(String cancelOrderStatus) {
        if ("1".equals(cancelOrderStatus)) {
            cancelOrderSwitch.setCheckedImmediatelyNoEvent(true);
            cancelOrderLayout.setVisibility(View.VISIBLE);
        } else {
            cancelOrderSwitch.setCheckedImmediatelyNoEvent(false);
            cancelOrderLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Save handlers build a request from the current switch state, limit handlers open a selection
     * screen with the stored limitation data, and the other branches navigate or play a sound.
     */
    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.img_head_left) {
            this.finish();
        } else if (v.getId() == R.id.testpay) {
            try {
                OrderItem item = new OrderItem();
                item.setContent("金多多收款100元");
                // Without READ_PHONE_STATE nothing is played and the user gets no message; any
                // exception from building or submitting the item is printed and swallowed.
                if (PermissionHelper.isGranted(this, Manifest.permission.READ_PHONE_STATE)) {
                    // Queued mode adds the test phrase behind anything the speech manager is
                    // already playing.
                    SpeechManager.getInstance(getApplicationContext()).submit(item, SpeechManager.PlayMode.QUEUED);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        } else if (v.getId() == R.id.shop_name || v.getId() == R.id.shop_label) {
            Intent intent = new Intent(this, ChooseShopActivity.class);
            // The extra tells ChooseShopActivity it was opened from here; its answer is handled in
            // onActivityResult under result code 2002.
            intent.putExtra("isSettingsActivity", true);
            startActivityForResult(intent, 2002);
        } else if (v.getId() == R.id.common_problem) {
            //常见问题
            Router.startNewWebView(this, "http://docs.example/h5/index.html#/commonProblemJD", "", "", true);
        } else if (v.getId() == R.id.help) {
            /**
             * 帮助文档
             */
            Intent intent = new Intent(this, HelpActivity.class);
            // Started without a result, so returning from help does not reload anything.
            startActivity(intent);
        } else if (v.getId() == R.id.order_cancel_confirm) {
            //订单取消播报确定
            if (qrcodeSwitch.isChecked()) {
                // When the cancel switch is checked the presenter gets "0", whatever the QR code
                // switch shows. "1" is sent only while the QR code switch is checked; otherwise
                // the toast below is shown and nothing is sent.
                if (cancelOrderSwitch.isChecked()) {
                    presenter.updateCancelOrderSwitch("0");
                } else {
                    presenter.updateCancelOrderSwitch("1");
                }
            } else {
                if (cancelOrderSwitch.isChecked()) {
                    presenter.updateCancelOrderSwitch("0");
                } else {
                    showToast("请先开启收款码播报收款开关");
                }
            }

        } else if (v.getId() == R.id.qrcode_save) {
            //收款码播报保存
            if (!"设置门店".equals(shopNameText.getText().toString())) {
                // The request sends "CLOSED" when the switch is checked and "OPEN" when it is not.
                // The switch's own listener saves nothing, so this button is the only path from
                // this switch to the presenter.
                Request_userSwitchSetting userSwitchSetting = new Request_userSwitchSetting();
                userSwitchSetting.setSwitchType("QRCODE_VOICE");
                if (qrcodeSwitch.isChecked()) {
                    userSwitchSetting.setSwitchSet("CLOSED");
                } else {
                    userSwitchSetting.setSwitchSet("OPEN");
                }
                presenter.updateUserSwitchSetting(userSwitchSetting);
            } else {
                showToast("请先设置播报门店");
            }
        } else if (v.getId() == R.id.pc_voice_save) {
            // Same placeholder guard and checked-to-CLOSED mapping as the QR code save, for type
            // PC_COLLECTION_VOICE.
            if (!"设置门店".equals(shopNameText.getText().toString())) {
                Request_userSwitchSetting userSwitchSetting = new Request_userSwitchSetting();
                userSwitchSetting.setSwitchType("PC_COLLECTION_VOICE");
                if (pcSwitch.isChecked()) {
                    userSwitchSetting.setSwitchSet("CLOSED");
                } else {
                    userSwitchSetting.setSwitchSet("OPEN");
                }
                presenter.updateUserSwitchSetting(userSwitchSetting);
            } else {
                showToast("请先设置播报门店");
            }
        } else if (v.getId() == R.id.pos_save) {
            // Same guard and mapping, for type POS_COLLECTION_VOICE.
            if (!"设置门店".equals(shopNameText.getText().toString())) {
                Request_userSwitchSetting userSwitchSetting = new Request_userSwitchSetting();
                userSwitchSetting.setSwitchType("POS_COLLECTION_VOICE");
                if (posSwitch.isChecked()) {
                    userSwitchSetting.setSwitchSet("CLOSED");
                } else {
                    userSwitchSetting.setSwitchSet("OPEN");
                }
                presenter.updateUserSwitchSetting(userSwitchSetting);
            } else {
                showToast("请先设置播报门店");
            }
        } else if (v.getId() == R.id.smart_box_save) {
            // Same guard and mapping, for type SMART_BOX_COLLECTION_VOICE.
            if (!"设置门店".equals(shopNameText.getText().toString())) {
                Request_userSwitchSetting userSwitchSetting = new Request_userSwitchSetting();
                userSwitchSetting.setSwitchType("SMART_BOX_COLLECTION_VOICE");
                if (smartBoxSwitch.isChecked()) {
                    userSwitchSetting.setSwitchSet("CLOSED");
                } else {
                    userSwitchSetting.setSwitchSet("OPEN");
                }
                presenter.updateUserSwitchSetting(userSwitchSetting);
            } else {
                showToast("请先设置播报门店");
            }
        } else if (v.getId() == R.id.mkl_save) {
            // Same guard and mapping, for type MKL_COLLECTION_VOICE.
            if (!"设置门店".equals(shopNameText.getText().toString())) {
                Request_userSwitchSetting userSwitchSetting = new Request_userSwitchSetting();
                userSwitchSetting.setSwitchType("MKL_COLLECTION_VOICE");
                if (mklSwitch.isChecked()) {
                    userSwitchSetting.setSwitchSet("CLOSED");
                } else {
                    userSwitchSetting.setSwitchSet("OPEN");
                }
                presenter.updateUserSwitchSetting(userSwitchSetting);
            } else {
                showToast("请先设置播报门店");
            }
        } else if (v.getId() == R.id.box_save) {
            // Same guard and mapping, for type BOX_COLLECTION_VOICE.
            if (!"设置门店".equals(shopNameText.getText().toString())) {
                Request_userSwitchSetting userSwitchSetting = new Request_userSwitchSetting();
                userSwitchSetting.setSwitchType("BOX_COLLECTION_VOICE");
                if (boxSwitch.isChecked()) {
                    userSwitchSetting.setSwitchSet("CLOSED");
                } else {
                    userSwitchSetting.setSwitchSet("OPEN");
                }
                presenter.updateUserSwitchSetting(userSwitchSetting);
            } else {
                showToast("请先设置播报门店");
            }
        } else if (v.getId() == R.id.qrcode_limit) {
            //播报收款码选择
            Intent intent = new Intent(this, SelectCodeActivity.class);
            // Passes the shop name exactly as shown, so it can be the placeholder text when no
            // shop is set.
            String shopNameStr = shopNameText.getText().toString();
            Bundle bundle = new Bundle();
            bundle.putString("shopNameStr", shopNameStr);
            bundle.putString("shopId", shopId);
            // The loop has no break, so if several entries share the type, the last one's list and
            // limitation win; with no match, or no settings loaded, the two limitation extras are
            // left out.
            if (userSwitchSettings != null) {
                for (Response_UserSwitchSetting userSwitchSetting : userSwitchSettings) {
                    if ("QRCODE_VOICE".equals(userSwitchSetting.getSwitchType())) {
                        bundle.putSerializable("limitationList", (Serializable) userSwitchSetting.getLimitationList());
                        bundle.putInt("limitation", userSwitchSetting.getLimitation());
                    }
                }
            }

            intent.putExtras(bundle);
            // Every selection screen uses the same request code; onActivityResult reloads all
            // settings when one returns result code 2004, whichever row started it.
            startActivityForResult(intent, 2004);
        } else if (v.getId() == R.id.smart_box_limit) {
            //密码盒选择
            Intent intent = new Intent(this, SelectDeviceActivity.class);
            Bundle bundle = new Bundle();
            // The deviceType extra tells SelectDeviceActivity which kind of device to list; the
            // stored limitation data is picked by the matching switch type.
            bundle.putString("deviceType", "SMART_BOX");
            bundle.putString("shopId", shopId);
            if (userSwitchSettings != null) {
                for (Response_UserSwitchSetting userSwitchSetting : userSwitchSettings) {
                    if ("SMART_BOX_COLLECTION_VOICE".equals(userSwitchSetting.getSwitchType())) {
                        bundle.putSerializable("limitationList", (Serializable) userSwitchSetting.getLimitationList());
                        bundle.putInt("limitation", userSwitchSetting.getLimitation());
                    }
                }
            }

            intent.putExtras(bundle);
            startActivityForResult(intent, 2004);
        } else if (v.getId() == R.id.pos_limit) {
            //pos限制选择
            Intent intent = new Intent(this, SelectDeviceActivity.class);
            Bundle bundle = new Bundle();
            // Same extras as the smart box branch, with device type POS and the
            // POS_COLLECTION_VOICE entry.
            bundle.putString("deviceType", "POS");
            bundle.putString("shopId", shopId);
            if (userSwitchSettings != null) {
                for (Response_UserSwitchSetting userSwitchSetting : userSwitchSettings) {
                    if ("POS_COLLECTION_VOICE".equals(userSwitchSetting.getSwitchType())) {
                        bundle.putSerializable("limitationList", (Serializable) userSwitchSetting.getLimitationList());
                        bundle.putInt("limitation", userSwitchSetting.getLimitation());
                    }
                }
            }

            intent.putExtras(bundle);
            startActivityForResult(intent, 2004);
        } else if (v.getId() == R.id.mkl_limit) {
            //马卡龙选择
            Intent intent = new Intent(this, SelectDeviceActivity.class);
            Bundle bundle = new Bundle();
            // Same extras, with device type MKL and the MKL_COLLECTION_VOICE entry.
            bundle.putString("deviceType", "MKL");
            bundle.putString("shopId", shopId);
            if (userSwitchSettings != null) {
                for (Response_UserSwitchSetting userSwitchSetting : userSwitchSettings) {
                    if ("MKL_COLLECTION_VOICE".equals(userSwitchSetting.getSwitchType())) {
                        bundle.putSerializable("limitationList", (Serializable) userSwitchSetting.getLimitationList());
                        bundle.putInt("limitation", userSwitchSetting.getLimitation());
                    }
                }
            }

            intent.putExtras(bundle);
            startActivityForResult(intent, 2004);
        } else if (v.getId() == R.id.box_limit) {
            //简版码盒子下拉选择
            Intent intent = new Intent(this, SelectDeviceActivity.class);
            Bundle bundle = new Bundle();
            // The device type here is FAST_BOX, while the matching setting entry is
            // BOX_COLLECTION_VOICE.
            bundle.putString("deviceType", "FAST_BOX");
            bundle.putString("shopId", shopId);
            if (userSwitchSettings != null) {
                for (Response_UserSwitchSetting userSwitchSetting : userSwitchSettings) {
                    if ("BOX_COLLECTION_VOICE".equals(userSwitchSetting.getSwitchType())) {
                        bundle.putSerializable("limitationList", (Serializable) userSwitchSetting.getLimitationList());
                        bundle.putInt("limitation", userSwitchSetting.getLimitation());
                    }
                }
            }

            intent.putExtras(bundle);
            startActivityForResult(intent, 2004);

        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The presenter is created before initViews and loadSettings is called after it, because
        // the showView callback writes into the view fields.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        presenter = new presenters.SettingsPresenter(this);
        initViews();
        presenter.loadSettings();
    }

    /**
     * Drops the presenter reference; anything that reaches the handlers after this point would
     * find it null.
     */
    @Override
    protected void onDestroy() {
        if (presenter != null)
            presenter = null;
        super.onDestroy();
    }

    /**
     * Nothing is reloaded here; settings are loaded only in onCreate and again after result code
     * 2004.
     */
    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Branches on the result code the child returns, not on the request code. For 2002, data and
     * its extras are read without checks, so both must be present and must carry "shopsBean".
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (resultCode == 2002) {
            Bundle b = data.getExtras();
            selectedShopBean = (ShopListItem.ResultObjectBean.PageDataBean.ShopsBean) b.getSerializable("shopsBean");

            // Both fields are overwritten before the empty check, so a shop with an empty id still
            // replaces them even though no request is sent.
            shopId = selectedShopBean.getShopId();
            shopName = selectedShopBean.getShopName();
            if (!TextUtils.isEmpty(shopId)) {
                //提交所选门店
                List<Shop> shopList = new ArrayList<>();
                Request_shopList settingRequest = new Request_shopList();
                Shop shop = new Shop();
                shop.setShopId(shopId);
                shop.setShopName(shopName);
                shopList.add(shop);
                settingRequest.setShopList(shopList);
                presenter.updateShopList(settingRequest);
            }
            // Logs the chosen shop after the update request has been handed to the presenter.
            LogUtil.e(selectedShopBean.toString());
        } else if (resultCode == 2004) {
            // Reloading rebuilds userSwitchSettings and the limit texts, so the next limit screen
            // gets the list just saved.
            presenter.loadSettings();
        }

    }


    /**
     * Only the three local toggles write to preferences, under the same keys initViews reads. The
     * device switch branches are empty, so a user toggle there only changes the screen until a
     * save button is pressed; updates made with setCheckedImmediatelyNoEvent never reach this
     * method.
     */
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        if (buttonView.getId() == R.id.join_order_pay_switch) {
            //合单付款
            PrefUtil.putBoolean(this, "boolean_combine_order", isChecked);
        } else if (buttonView.getId() == R.id.order_cancel_amount_switch) {
            //订单取消是否到账播报
            PrefUtil.putBoolean(this, "boolean_order_cancel_amount", isChecked);
        } else if (buttonView.getId() == R.id.local_receivables_switch) {
            //仅本金实收金额播报
            PrefUtil.putBoolean(this, "boolean_local_receivables", isChecked);
        } else if (buttonView.getId() == R.id.qrcode_switch) {
            //收款码播报

        } else if (buttonView.getId() == R.id.pc_switch) {
            //pc收款播报

        } else if (buttonView.getId() == R.id.pos_switch) {
            //pos收款播报

        } else if (buttonView.getId() == R.id.smart_box_switch) {
            //智能密码盒

        } else if (buttonView.getId() == R.id.mkl_switch) {
            //马卡龙播报

        } else if (buttonView.getId() == R.id.box_switch) {
            //简版动态码盒子


        }
    }

    /**
     * Latest thumb position reported while dragging; it is written to preferences only when the
     * drag ends.
     */
    int voiceSpeed = 0;

    /**
     * Called repeatedly during a drag; it only records the position, so nothing is persisted per
     * step.
     */
    @Override
    public void onSeeking(SeekParams seekParams) {
        voiceSpeed = seekParams.thumbPosition;
    }


    /**
     * Nothing is needed when a drag starts; the value is captured in onSeeking and saved on
     * release.
     */
    @Override
    public void onStartTrackingTouch(IndicatorSeekBar seekBar) {

    }

    /**
     * Stores the raw thumb position under the key initViews reads and multiplies by 50, so the
     * stored and shown scales must stay in step; for example, releasing at position 1 stores 1,
     * which reopens as progress 50.
     */
    @Override
    public void onStopTrackingTouch(IndicatorSeekBar seekBar) {
        PrefUtil.putInt(this, "int_voice_speed", voiceSpeed);
    }

}
