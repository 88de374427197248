package com.yz.jdd.module.settings.model;

/**
 * 门店的一个收款码或设备, as the selectors list it.
 */
public class Device {
    private String id;
    private String name;

    public String getId() {
        return id;
    }

    @Override
    public String toString() {
        return name;
    }
}
