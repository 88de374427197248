/*
 * Wraps the Activity that permission requests and camera or gallery launches run against;
 * instances come only from of.
 */
package com.yz.jdd.photo.model;

import android.app.Activity;

/**
 * 申请权限、启动相机和相册所用的页面。
 */
public class TContextWrap {

    private final Activity activity;

    private TContextWrap(Activity activity) {
        this.activity = activity;
    }

    public static TContextWrap of(Activity activity) {
        return new TContextWrap(activity);
    }

    public Activity getActivity() {
        return activity;
    }
}
