/*
 * Only injects the script; the library also sends messages queued before loading finished.
 */
package com.github.lzyzsd.jsbridge;

import com.tencent.smtt.sdk.WebView;
import com.tencent.smtt.sdk.WebViewClient;

/**
 * 替身（stand-in）：JsBridge 的 WebViewClient。截下页面发来的消息地址交给 BridgeWebView 处理；
 * 页面加载完后注入定义 window.WebViewJavascriptBridge 的脚本。
 */
public class BridgeWebViewClient extends WebViewClient {

    private final BridgeWebView webView;

    public BridgeWebViewClient(BridgeWebView webView) {
        this.webView = webView;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        if (url.startsWith(BridgeWebView.MESSAGE_URL)) {
            webView.handleMessage(url);
            return true;
        }
        return super.shouldOverrideUrlLoading(view, url);
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        view.loadUrl("javascript:" + BridgeWebView.BRIDGE_SCRIPT);
    }
}
