package com.taldarel.iot.http;

import android.text.TextUtils;
import android.util.Log;

import com.com.yunzong.rainbowbridge.network.LogInterceptor;

import java.util.concurrent.TimeUnit;

import okhttp3.y_2;

import retrofit2.adapter.rxjava.i_2;
import retrofit2.s_2;

import w6.a_2;

public class RequestClient {

    private static final int DEFAULT_TIMEOUT = 15;

    private static RequestClient retrofitClient;

    private static s_2 retrofit;

    private static y_2 okHttpClient;

    public static RequestClient getInstance() {
        if (retrofitClient == null) {
            synchronized (RequestClient.class) {
                if (retrofitClient == null) {
                    retrofitClient = new RequestClient();
                }
            }
        }

        return retrofitClient;
    }

    private y_2 getOkHttpClient() {
        if (okHttpClient == null) {
            synchronized (RequestClient.class) {
                if (okHttpClient == null) {
                    okHttpClient = new y_2.b_2()
                            .a(new LogInterceptor())
                            .d(DEFAULT_TIMEOUT, TimeUnit.SECONDS)
                            .l(DEFAULT_TIMEOUT, TimeUnit.SECONDS)
                            .b();
                }
            }
        }

        return okHttpClient;
    }

    public s_2 buildRetrofit(String domain) {
        // Fall back to the default server when no domain is given
        String baseUrl = TextUtils.isEmpty(domain) ? "http://api.device-cloud.example:8080/" : domain;
        Log.e("url", "url=" + baseUrl);
        retrofit = new s_2.b_2()
                .g(getOkHttpClient())
                .c(baseUrl)
                .a(i_2.d())
                .b(a_2.a())
                .e();
        return retrofit;
    }

    public <T> T create(Class<T> retrofitService) {
        if (retrofitService == null) {
            throw new RuntimeException("Api service is null!");
        }

        return retrofit.b(retrofitService);
    }
}
