/*
 * Only unzipPath has a setter; the other fields are filled from outside and read through getters.
 */
package com.yz.jdd.module.launch.model;

/**
 * H5 模块：名称、版本、下载地址和安装包的 MD5（hashcode）；unzipPath 是下载到本地的安装包路径。
 */
public class H5Module {

    private String name;
    private String version;
    private String address;
    private String hashcode;
    /**
     * Transient, so serializers that honour the modifier leave the local path out.
     */
    private transient String unzipPath;

    public String getName() {
        return name;
    }

    public String getVersion() {
        return version;
    }

    public String getAddress() {
        return address;
    }

    public String getHashcode() {
        return hashcode;
    }

    public String getUnzipPath() {
        return unzipPath;
    }

    public void setUnzipPath(String unzipPath) {
        this.unzipPath = unzipPath;
    }
}
