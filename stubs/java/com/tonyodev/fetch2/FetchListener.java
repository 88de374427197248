/*
 * Fetch's real listener has more callbacks, such as onQueued and onPaused.
 */
package com.tonyodev.fetch2;

/**
 * 替身（stand-in）：下载库 Fetch 的下载监听，在主线程被调：进度变了、下载完成、下载失败（throwable 可为 null）。
 */
public interface FetchListener {

    void onProgress(Download download, long etaInMilliSeconds, long downloadedBytesPerSecond);

    void onCompleted(Download download);

    void onError(Download download, Error error, Throwable throwable);
}
