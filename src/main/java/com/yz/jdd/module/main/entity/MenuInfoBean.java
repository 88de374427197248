/*
 * Mirrors the menu configuration with public fields and no logic: tab0 holds single ConfigBean
 * entries and ConfigBean lists, tab3 a list of groups.
 */
package com.yz.jdd.module.main.entity;

import java.util.List;

/**
 * 菜单配置（服务端 menuInfo 的答复，缓存在 pref "pref_menuinfo"）：首页 tab0 的门店简介、动态菜单、新闻和轮播广告，
 * "我的" tab3 分组的菜单行。
 */
public class MenuInfoBean {
    public Tab0Bean tab0;
    public Tab3Bean tab3;

    public static class Tab0Bean {
        public ConfigBean store;
        public List<ConfigBean> menuList;
        public ConfigBean news;
        public List<ConfigBean> adList;
    }

    public static class Tab3Bean {
        /**
         * The outer list holds the groups; each inner list holds one group's rows in order.
         */
        public List<List<ConfigBean>> menuList;
    }

    /** 一项：标题、图片地址、页面地址（router）、打开方式（target：server 服务端页面，local 本地模块）和返回地址。 */
    public static class ConfigBean {
        public String title;
        public String imgUrl;
        public String router;
        public String target;
        public String backUrl;
    }
}
