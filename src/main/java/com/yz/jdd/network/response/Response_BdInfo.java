package com.yz.jdd.network.response;

/**
 * 销售经理信息: with bdFlag set the merchant has a sales manager at bdMobile, otherwise router is the page to open.
 */
public class Response_BdInfo {
    private boolean bdFlag;
    private String bdMobile;
    private String router;

    public boolean isBdFlag() {
        return bdFlag;
    }

    public String getBdMobile() {
        return bdMobile;
    }

    public String getRouter() {
        return router;
    }
}
