package com.tonyodev.fetch2;

/**
 * 替身（stand-in）：下载库 Fetch 的下载错误：服务器没有答 2xx 是 REQUEST_NOT_SUCCESSFUL，读写或连接出错是 UNKNOWN。
 */
public enum Error {
    UNKNOWN, REQUEST_NOT_SUCCESSFUL
}
