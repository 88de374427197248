package com.github.lzyzsd.jsbridge;

/**
 * 替身（stand-in）：JsBridge 的默认处理者。页面调用没有注册的接口时由它接手：不作应答。
 * 各界面也以它为基类写接口（覆写 handler）。
 */
public class DefaultHandler implements BridgeHandler {

    /**
     * The library's version answers with fixed text; this one never replies.
     */
    @Override
    public void handler(String data, CallBackFunction function) {
    }
}
