package com.yz.jdd.base;

import android.app.Application;

/**
 * The app's Application; code without a Context of its own reaches it through {@link #application}.
 */
public class MyApplication extends Application {

    public static MyApplication application;

    @Override
    public void onCreate() {
        super.onCreate();
        application = this;
    }
}
