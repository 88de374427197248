package com.github.lzyzsd.jsbridge;

/**
 * 替身（stand-in）：JsBridge 的接口处理者。页面调用一个接口时，收到页面的数据，应答经 function 交回页面。
 */
public interface BridgeHandler {

    void handler(String data, CallBackFunction function);
}
