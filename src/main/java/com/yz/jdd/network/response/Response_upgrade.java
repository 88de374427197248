/*
 * The field keeps the payload's key name, appVersion, the one value it carries.
 */
package com.yz.jdd.network.response;

import com.yz.jdd.module.launch.model.AppVersion;

/**
 * 升级信息：页面 upgradeApp 交来的 {appVersion: {...}}。
 */
public class Response_upgrade {

    private AppVersion appVersion;

    public AppVersion getAppVersion() {
        return appVersion;
    }
}
