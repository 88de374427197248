/*
 * Only getters are declared, so the fields are filled from outside; forceUpdate stays text and
 * must be compared as a string.
 */
package com.yz.jdd.module.launch.model;

import java.io.Serializable;

/**
 * 新版本：版本号、安装包地址，以及是否强制升级（"true" 为强制）。随 Intent 交给升级界面。
 */
public class AppVersion implements Serializable {

    private String version;
    private String address;
    private String forceUpdate;

    public String getVersion() {
        return version;
    }

    public String getAddress() {
        return address;
    }

    public String getForceUpdate() {
        return forceUpdate;
    }
}
