/*
 * Fetch's own class also empties onQueued, onPaused, onCancelled.
 */
package com.tonyodev.fetch2;

/**
 * 替身（stand-in）：下载库 Fetch 的空监听，应用只覆盖它要的回调。
 */
public abstract class AbstractFetchListener implements FetchListener {

    @Override
    public void onProgress(Download download, long etaInMilliSeconds, long downloadedBytesPerSecond) {
    }

    @Override
    public void onCompleted(Download download) {
    }

    @Override
    public void onError(Download download, Error error, Throwable throwable) {
    }
}
