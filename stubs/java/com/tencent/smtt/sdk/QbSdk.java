package com.tencent.smtt.sdk;

import android.content.Context;

/**
 * 替身（stand-in）：X5 内核的初始化入口。这里没有 X5 内核，页面由系统 WebView 显示，
 * 所以初始化立刻结束，并告诉回调：没有加载 X5 内核（用系统内核）。
 */
public class QbSdk {

    public interface PreInitCallback {

        void onCoreInitFinished();

        void onViewInitFinished(boolean isX5Core);
    }

    public static void initX5Environment(Context context, PreInitCallback callback) {
        callback.onCoreInitFinished();
        callback.onViewInitFinished(false);
    }
}
