package com.tonyodev.fetch2;

import android.content.Context;

import com.tonyodev.fetch2okhttp.OkHttpDownloader;
import okhttp3.OkHttpClient;

/**
 * 替身（stand-in）：下载库 Fetch 的设置：同时下载几个、用哪个 HTTP 下载器、失败后自动重试几次。
 */
public class FetchConfiguration {

    final int concurrentLimit;
    final OkHttpDownloader httpDownloader;
    final int maxAutoRetryAttempts;

    private FetchConfiguration(Builder builder) {
        concurrentLimit = builder.concurrentLimit;
        httpDownloader = builder.httpDownloader;
        maxAutoRetryAttempts = builder.maxAutoRetryAttempts;
    }

    public static class Builder {

        private int concurrentLimit = 1;
        /**
         * Defaults to OkHttp; the library's default downloader uses HttpURLConnection.
         */
        private OkHttpDownloader httpDownloader = new OkHttpDownloader(new OkHttpClient());
        private int maxAutoRetryAttempts;

        /**
         * The context is ignored; the library uses it for its download database.
         */
        public Builder(Context context) {
        }

        public Builder setDownloadConcurrentLimit(int downloadConcurrentLimit) {
            concurrentLimit = downloadConcurrentLimit;
            return this;
        }

        public Builder setHttpDownloader(OkHttpDownloader downloader) {
            httpDownloader = downloader;
            return this;
        }

        public Builder setAutoRetryMaxAttempts(int autoRetryMaxAttempts) {
            maxAutoRetryAttempts = autoRetryMaxAttempts;
            return this;
        }

        public FetchConfiguration build() {
            return new FetchConfiguration(this);
        }
    }
}
