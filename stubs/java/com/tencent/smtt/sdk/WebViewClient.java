package com.tencent.smtt.sdk;

import android.graphics.Bitmap;

/**
 * 替身（stand-in）：X5 内核的 WebViewClient。X5 WebView 把系统 WebView 的这几个回调转到这里；
 * 默认什么也不做，地址交给 WebView 自己加载。只有各界面覆写的成员。
 */
public class WebViewClient {

    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        return false;
    }

    public void onPageStarted(WebView view, String url, Bitmap favicon) {
    }

    public void onPageFinished(WebView view, String url) {
    }

    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
    }
}
