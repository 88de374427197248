/*
 * Works as a two-level choice between the "no limit" box and the list's ticks. Loading ticks the
 * devices named in limitationList; ticking any row clears the box, and ticking the box clears all
 * rows. Save reads the ticks by index against the devices field, which matches the adapter's
 * order. It sends them with limitation 0 when the box is ticked and 1 otherwise, for the switch
 * type mapped from the device type. Subclasses change what is listed only by overriding
 * deviceType.
 */
package com.yz.jdd.module.settings;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.yz.jdd.R;
import com.yz.jdd.base.activity.BaseActivity;
import com.yz.jdd.base.entity.Response_Base;
import com.yz.jdd.module.settings.model.Device;
import com.yz.jdd.network.RequestSender;
import com.yz.jdd.network.ResponseCallback;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 播报设备选择: lists the shop ("shopId") devices of the "deviceType" (SMART_BOX, POS, MKL, FAST_BOX) from the
 * server, those in "limitationList" ticked; "不限制" is limitation 0, every device of the type announced. Saving
 * sends the choice for the type's switch and returns result 2004.
 */
public class SelectDeviceActivity extends BaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener {

    /** The switch type that each device type limits. */
    private static final Map<String, String> SWITCH_TYPES = new HashMap<>();

    static {
        // QRCODE maps to QRCODE_VOICE for SelectCodeActivity; a device type absent from this map
        // gives null at save.
        SWITCH_TYPES.put("QRCODE", "QRCODE_VOICE");
        SWITCH_TYPES.put("SMART_BOX", "SMART_BOX_COLLECTION_VOICE");
        SWITCH_TYPES.put("POS", "POS_COLLECTION_VOICE");
        SWITCH_TYPES.put("MKL", "MKL_COLLECTION_VOICE");
        SWITCH_TYPES.put("FAST_BOX", "BOX_COLLECTION_VOICE");
    }

    CheckBox noLimitCheck;
    ListView deviceList;
    /**
     * Starts empty, so a save made before the list arrives finds no ticked devices.
     */
    List<Device> devices = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_device);
        ((TextView) findViewById(R.id.select_title)).setText("QRCODE".equals(deviceType()) ? "选择收款码" : "选择设备");
        ((TextView) findViewById(R.id.select_shop_name)).setText(getIntent().getStringExtra("shopNameStr"));
        findViewById(R.id.select_back).setOnClickListener(this);
        findViewById(R.id.select_save).setOnClickListener(this);
        noLimitCheck = findViewById(R.id.no_limit);
        // A missing limitation extra counts as 0, so the box starts ticked.
        noLimitCheck.setChecked(getIntent().getIntExtra("limitation", 0) == 0);
        noLimitCheck.setOnClickListener(this);
        deviceList = findViewById(R.id.device_list);
        deviceList.setOnItemClickListener(this);
        loadDevices();
    }

    /** The type listed; SelectCodeActivity lists the payment codes. */
    protected String deviceType() {
        return getIntent().getStringExtra("deviceType");
    }

    private void loadDevices() {
        showLoading("加载中...");
        RequestSender.getDeviceList(getIntent().getStringExtra("shopId"), deviceType(), new Answer() {
            @Override
            public void onSuccess(Response_Base response) {
                dismissLoading();
                // The rows show Device.toString, which is the device name, in the answer's order.
                devices = Arrays.asList((Device[]) response.getResultObject());
                deviceList.setAdapter(new ArrayAdapter<>(SelectDeviceActivity.this, android.R.layout.simple_list_item_multiple_choice, devices));
                List<?> limitationList = (List<?>) getIntent().getSerializableExtra("limitationList");
                for (int i = 0; i < devices.size(); i++) {
                    // A row is ticked when limitationList holds an equal id; e.g. ids "a1" and
                    // "b2" with limitationList ["b2"] tick only the second row. The ticks are set
                    // from the list even when the box is ticked.
                    deviceList.setItemChecked(i, limitationList != null && limitationList.contains(devices.get(i).getId()));
                }
            }
        });
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // the ticked devices are the choice now
        noLimitCheck.setChecked(false);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.select_back) {
            finish();
        } else if (v.getId() == R.id.no_limit) {
            if (noLimitCheck.isChecked()) {
                // Unticking the box leaves the ticks alone; ticking it clears every row, and
                // invalidateViews redraws the rows so the check marks disappear.
                deviceList.clearChoices();
                deviceList.invalidateViews();
            }
        } else if (v.getId() == R.id.select_save) {
            List<String> ids = new ArrayList<>();
            // Collects the ids in list order, e.g. rows 0 and 2 ticked give [id0, id2].
            for (int i = 0; i < devices.size(); i++) {
                if (deviceList.isItemChecked(i)) {
                    ids.add(devices.get(i).getId());
                }
            }
            showLoading("加载中...");
            // The ids go out whether or not the box is ticked; the box only decides between 0 and
            // 1.
            RequestSender.updateLimitation(SWITCH_TYPES.get(deviceType()), noLimitCheck.isChecked() ? 0 : 1, ids, new Answer() {
                @Override
                public void onSuccess(Response_Base response) {
                    dismissLoading();
                    // 2004 tells the caller the limitation was saved; on failure this screen stays
                    // open and Answer shows the message.
                    setResult(2004);
                    finish();
                }
            });
        }
    }

    /** A refused call, or a session the server doesn't know: the loading ends with the message. */
    private abstract class Answer implements ResponseCallback {
        @Override
        public void onFail(Response_Base response) {
            dismissLoading();
            showToast(response.getMsg());
        }

        @Override
        public void onNeedLogin(String msg) {
            dismissLoading();
            showToast(msg);
        }
    }
}
