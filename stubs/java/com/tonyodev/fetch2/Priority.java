package com.tonyodev.fetch2;

/**
 * 替身（stand-in）：下载库 Fetch 的请求优先级。一次 enqueue 的请求里，优先级高的先下载。
 */
public enum Priority {
    LOW, NORMAL, HIGH
}
