/*
 * OkHttp interceptor that logs the method, URL and body of each request, proceeds with it
 * unchanged, then logs the status, URL and at most 64 KB of the response body.
 */
package com.com.yunzong.rainbowbridge.network;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;
import okio.Buffer;
import util.LogUtil;

/**
 * Logs each request and its reply; the reply goes on unchanged.
 */
public class LogInterceptor implements Interceptor {

    private static final long MAX_LOGGED_BYTES = 64 * 1024;

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request request = chain.request();
        String body = "";
        if (request.body() != null) {
            Buffer buffer = new Buffer();
            // The body is copied into a separate Buffer so it can still be written again when the
            // chain sends the request.
            request.body().writeTo(buffer);
            body = buffer.readUtf8();
        }
        LogUtil.d("request: " + request.method() + " " + request.url() + " " + body);
        Response response = chain.proceed(request);
        // peekBody copies at most MAX_LOGGED_BYTES and leaves the response body unread for the
        // caller.
        LogUtil.d("response: " + response.code() + " " + request.url() + " " + response.peekBody(MAX_LOGGED_BYTES).string());
        return response;
    }
}
