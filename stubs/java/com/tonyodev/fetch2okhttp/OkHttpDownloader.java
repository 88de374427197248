package com.tonyodev.fetch2okhttp;

import java.io.IOException;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * 替身（stand-in）：下载库 Fetch 的 OkHttp 下载器（Fetch 用它发 HTTP 请求）。用应用给的 OkHttpClient 对一个地址发 GET，
 * 交回服务器的应答；读完应答后由调用者关掉它。
 */
public class OkHttpDownloader {

    private final OkHttpClient client;

    public OkHttpDownloader(OkHttpClient okHttpClient) {
        client = okHttpClient;
    }

    public Response execute(String url) throws IOException {
        return client.newCall(new Request.Builder().url(url).build()).execute();
    }
}
