package com.yz.jdd.module.settings;

/**
 * 播报收款码选择: SelectDeviceActivity over the shop's payment codes, under the shop name ("shopNameStr");
 * the choice limits QRCODE_VOICE.
 */
public class SelectCodeActivity extends SelectDeviceActivity {

    @Override
    protected String deviceType() {
        return "QRCODE";
    }
}
