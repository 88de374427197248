package com.github.lzyzsd.jsbridge;

/**
 * 替身（stand-in）：JsBridge 的应答。onCallBack 把应答交回发起调用的页面回调。
 */
public interface CallBackFunction {

    void onCallBack(String data);
}
