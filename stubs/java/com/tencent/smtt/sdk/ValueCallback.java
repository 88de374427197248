package com.tencent.smtt.sdk;

/**
 * 替身（stand-in）：X5 内核的 ValueCallback，选文件时把结果交回页面。
 */
public interface ValueCallback<T> {

    void onReceiveValue(T value);
}
