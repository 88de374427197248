package com.yz.jdd.network.request;

import com.yz.jdd.module.settings.model.Shop;

import java.util.List;

/**
 * 设置播报门店: the first shop of the list becomes the account's broadcast shop.
 */
public class Request_shopList {
    private List<Shop> shopList;

    public void setShopList(List<Shop> shopList) {
        this.shopList = shopList;
    }
}
