/*
 * Lazily created process-wide holder of one OkHttpClient with 15-second connect and read timeouts,
 * used to run blocking GET requests that carry query parameters.
 */
package com.iflytek.hydra.framework.http;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class RequestManager {

    /**
     * volatile makes the double-checked lazy initialisation in getInstance publish a fully
     * constructed instance to other threads.
     */
    private static volatile RequestManager sInstance;

    private final OkHttpClient mClient = new OkHttpClient.Builder()
            .connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(15, TimeUnit.SECONDS)
            .build();

    public static RequestManager getInstance() {
        if (sInstance == null) {
            synchronized (RequestManager.class) {
                if (sInstance == null) {
                    sInstance = new RequestManager();
                }
            }
        }
        return sInstance;
    }

    /**
     * 同步GET，params作为查询参数
     */
    public Response syncHttpGet(String url, Map<String, Object> params) throws IOException {
        // HttpUrl.get throws IllegalArgumentException for a URL it cannot parse, before any
        // request is made.
        HttpUrl.Builder builder = HttpUrl.get(url).newBuilder();
        if (params != null) {
            for (Map.Entry<String, Object> entry : params.entrySet()) {
                // Each value is turned into text with String.valueOf, so a null value becomes the
                // text null; for example {page: 2} appends page=2.
                builder.addQueryParameter(entry.getKey(), String.valueOf(entry.getValue()));
            }
        }
        // Blocks the calling thread until the response arrives; the caller owns the returned
        // Response and must close it.
        return mClient.newCall(new Request.Builder().url(builder.build()).get().build()).execute();
    }
}
