/*
 * Lazily creates one OkHttpClient with 10-second connect, read and write timeouts and returns it
 * on every call. The method is synchronized, so concurrent first calls still build a single
 * instance.
 */
package com.iflytek.fsp.shield.android.sdk.base;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

/**
 * 网关SDK共用的 OkHttpClient
 */
public class ApiClientCreator {

    private static OkHttpClient sClient;

    public static synchronized OkHttpClient getOKHttpClient() {
        if (sClient == null) {
            sClient = new OkHttpClient.Builder()
                    .connectTimeout(10, TimeUnit.SECONDS)
                    .readTimeout(10, TimeUnit.SECONDS)
                    .writeTimeout(10, TimeUnit.SECONDS)
                    .build();
        }
        return sClient;
    }
}
