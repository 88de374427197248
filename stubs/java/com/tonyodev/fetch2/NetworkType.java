package com.tonyodev.fetch2;

/**
 * 替身（stand-in）：下载库 Fetch 的请求网络类型。替身不查当前网络，任何网络都照样下载。
 */
public enum NetworkType {
    GLOBAL_OFF, ALL, WIFI_ONLY
}
