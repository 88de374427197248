/*
 * A mutable pair of shop id and name with plain getters and setters; nothing is checked, so either
 * value may be null.
 */
package com.yz.jdd.module.settings.model;

/**
 * 播报门店: the shop whose payments are announced.
 */
public class Shop {
    private String shopId;
    private String shopName;

    public String getShopId() {
        return shopId;
    }

    public void setShopId(String shopId) {
        this.shopId = shopId;
    }

    public String getShopName() {
        return shopName;
    }

    public void setShopName(String shopName) {
        this.shopName = shopName;
    }
}
