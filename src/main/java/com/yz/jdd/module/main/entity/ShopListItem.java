package com.yz.jdd.module.main.entity;

import java.io.Serializable;
import java.util.List;

/**
 * 门店列表: the merchant's shops, as the server's resultObject {pageData: {shops: [{shopId, shopName}]}}.
 */
public class ShopListItem {

    public static class ResultObjectBean {
        private PageDataBean pageData;

        public PageDataBean getPageData() {
            return pageData;
        }

        public static class PageDataBean {
            private List<ShopsBean> shops;

            public List<ShopsBean> getShops() {
                return shops;
            }

            /** One shop; ChooseShopActivity returns the chosen one as the "shopsBean" extra. */
            public static class ShopsBean implements Serializable {
                private String shopId;
                private String shopName;

                public String getShopId() {
                    return shopId;
                }

                public String getShopName() {
                    return shopName;
                }
            }
        }
    }
}
