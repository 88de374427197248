/*
 * Builds Retrofit instances for the HTTP API over one lazily created, shared OkHttpClient. Callers
 * must call buildRetrofit first, because create reads the static retrofit field that buildRetrofit
 * sets. If create runs before that, it throws a NullPointerException. Each buildRetrofit call
 * replaces that field, so later create calls use the most recent base URL.
 */
package com.taldarel.iot.http;

import android.text.TextUtils;
import android.util.Log;

import com.com.yunzong.rainbowbridge.network.LogInterceptor;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava.RxJavaCallAdapterFactory;

import retrofit2.converter.gson.GsonConverterFactory;

public class RequestClient {

    private static final int DEFAULT_TIMEOUT = 15;

    private static RequestClient retrofitClient;

    private static Retrofit retrofit;

    private static OkHttpClient okHttpClient;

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

    /**
     * The client is built once and reused by every Retrofit instance. It carries the
     * LogInterceptor and 15-second connect and read timeouts from DEFAULT_TIMEOUT.
     */
    private OkHttpClient getOkHttpClient() {
        if (okHttpClient == null) {
            synchronized (RequestClient.class) {
                if (okHttpClient == null) {
                    okHttpClient = new OkHttpClient.Builder()
                            .addInterceptor(new LogInterceptor())
                            .connectTimeout(DEFAULT_TIMEOUT, TimeUnit.SECONDS)
                            .readTimeout(DEFAULT_TIMEOUT, TimeUnit.SECONDS)
                            .build();
                }
            }
        }

        return okHttpClient;
    }

    public Retrofit buildRetrofit(String domain) {
        // Fall back to the default server when no domain is given
        String baseUrl = TextUtils.isEmpty(domain) ? "http://api.device-cloud.example:8080/" : domain;
        Log.e("url", "url=" + baseUrl);
        // Retrofit rejects a base URL whose path doesn't end in '/', so a supplied domain needs
        // the trailing slash or build throws.
        retrofit = new Retrofit.Builder()
                .client(getOkHttpClient())
                .baseUrl(baseUrl)
                .addCallAdapterFactory(RxJavaCallAdapterFactory.create())
                .addConverterFactory(GsonConverterFactory.create())
                .build();
        return retrofit;
    }

    /**
     * A null service class fails fast here instead of inside Retrofit.
     */
    public <T> T create(Class<T> retrofitService) {
        if (retrofitService == null) {
            throw new RuntimeException("Api service is null!");
        }

        return retrofit.create(retrofitService);
    }
}
