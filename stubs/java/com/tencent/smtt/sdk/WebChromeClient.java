package com.tencent.smtt.sdk;

import android.net.Uri;

/**
 * 替身（stand-in）：X5 内核的 WebChromeClient。X5 WebView 把系统 WebView 的进度、标题和选文件回调转到这里；
 * 默认什么也不做（选文件时答 false：不接手）。只有各界面覆写的成员。
 */
public class WebChromeClient {

    /** 选文件的参数；各界面不读其中的内容。 */
    public static class FileChooserParams {
    }

    public void onProgressChanged(WebView view, int newProgress) {
    }

    public void onReceivedTitle(WebView view, String title) {
    }

    /**
     * The params passed here are always empty; the library's expose the accept types and capture
     * mode.
     */
    public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
        return false;
    }

    /** 旧版系统的选文件入口；系统 WebView 不再调用它。 */
    public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String capture) {
    }
}
