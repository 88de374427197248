/*
 * Holds one entry of the order-type popup; the name and type code are fixed when it is built, and
 * only the selected flag can change afterwards.
 */
package com.yz.jdd.module.main.entity;

/**
 * 订单页标题弹窗里的一种订单：名称、类型码和是否选中。
 */
public class OrderTypeBean {
    private String typeName;
    private String type;
    private boolean select;

    public OrderTypeBean(String typeName, String type, boolean select) {
        this.typeName = typeName;
        this.type = type;
        this.select = select;
    }

    public String getTypeName() {
        return typeName;
    }

    public boolean isSelect() {
        return select;
    }

    public void setSelect(boolean select) {
        this.select = select;
    }
}
