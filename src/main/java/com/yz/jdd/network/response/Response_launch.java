/*
 * RequestSender.launch parses the reply's resultObject into this type with Gson, so field names
 * must match the server's keys. appVersion stays null when there is no newer version.
 */
package com.yz.jdd.network.response;

import com.yz.jdd.module.launch.model.AppVersion;
import com.yz.jdd.module.launch.model.H5Module;

import java.util.List;

/**
 * 启动信息：比当前更新的版本（没有则为 null）、各 H5 模块的最新版本、会话是否仍有效（autoLogin "true"）和设备的 guid。
 */
public class Response_launch {

    private AppVersion appVersion;
    private List<H5Module> h5Modules;
    private String autoLogin;
    private String guid;

    public AppVersion getAppVersion() {
        return appVersion;
    }

    public List<H5Module> getH5Modules() {
        return h5Modules;
    }

    public String getAutoLogin() {
        return autoLogin;
    }

    public String getGuid() {
        return guid;
    }
}
