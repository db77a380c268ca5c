/*
 * Sends a signed ApiRequest through OkHttp asynchronously and reads the whole response body on
 * OkHttp's thread, posting cumulative download progress. It then builds an ApiResponse. Every
 * callback is posted to one main-looper Handler: onHttpDone first, then exactly one of onSuccess,
 * onFailed or onException. Because all runnables share that Handler, progress notices always
 * arrive before onHttpDone. The OkHttpClient is the shared one from ApiClientCreator unless
 * replaced.
 */
package com.iflytek.fsp.shield.android.sdk.http;

import android.os.Handler;
import android.os.Looper;

import com.iflytek.fsp.shield.android.sdk.base.ApiClientCreator;
import com.iflytek.fsp.shield.android.sdk.util.RequestUtil;

import java.io.IOException;
import java.nio.charset.Charset;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Response;
import okhttp3.ResponseBody;

import okio.Buffer;
import okio.BufferedSource;

/**
 * 发送已签名的网关请求，回调都转到主线程
 */
public class ApiClient {

    /**
     * Shared with every ApiClient that has not called setOkHttpClient.
     */
    private OkHttpClient okHttpClient = ApiClientCreator.getOKHttpClient();
    private final Handler mUiHandler = new Handler(Looper.getMainLooper());

    /**
     * 替换发送请求用的客户端（如信任网关证书的 HTTPS 客户端）
     */
    public void setOkHttpClient(OkHttpClient okHttpClient) {
        // Applies to calls made afterwards; requests already enqueued keep the old client.
        this.okHttpClient = okHttpClient;
    }

    /**
     * 异步发送 request（须已经 RequestUtil.buildSdkRequest 签名）
     */
    public <T> void asyncInvoke(ApiRequest request, final ApiCallback<T> callback, Object tag) {
        // The tag is passed to RequestUtil.parseToOkRequest along with the request.
        okHttpClient.newCall(RequestUtil.parseToOkRequest(request, tag)).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, final IOException e) {
                // OkHttp calls this on its own thread, so the callbacks are moved to the main
                // thread.
                post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onHttpDone();
                        callback.onException(e);
                    }
                });
            }

            @Override
            public void onResponse(Call call, Response response) {
                final ApiResponse apiResponse;
                try {
                    apiResponse = toApiResponse(response, callback);
                } catch (IOException e) {
                    // A body read failure is routed down the same path as a network failure, so
                    // the caller gets onException rather than a partial response.
                    onFailure(call, e);
                    return;
                } finally {
                    // Runs on both paths, releasing the connection whether or not the body was
                    // fully read.
                    response.close();
                }
                // isSuccessful means status 200 to 299 and only reads the status code, so it still
                // works after close.
                final boolean success = response.isSuccessful();
                post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onHttpDone();
                        if (success) {
                            // T is never produced here; t is always null.
                            callback.onSuccess(apiResponse, null);
                        } else {
                            callback.onFailed(apiResponse);
                        }
                    }
                });
            }
        });
    }

    /**
     * 读出响应体，每读一段报告一次下载进度
     */
    private ApiResponse toApiResponse(Response response, final ApiCallback<?> callback) throws IOException {
        ResponseBody body = response.body();
        // -1 when the server sends no length, and that is passed through as totalBytes.
        final long total = body.contentLength();
        BufferedSource source = body.source();
        Buffer buffer = new Buffer();
        // Reads at most 8192 bytes per pass until end of stream; a 20000-byte body read in full
        // chunks reports 8192, 16384 and 20000.
        while (source.read(buffer, 8192) != -1) {
            // Captured per pass, so each posted notice keeps its own cumulative count.
            final long current = buffer.size();
            post(new Runnable() {
                @Override
                public void run() {
                    callback.onDownloadProgress(new ApiProgress(current, total));
                }
            });
        }
        MediaType type = body.contentType();
        // Null when there is no Content-Type or it carries no charset parameter.
        Charset charset = type == null ? null : type.charset();
        // The whole body is held in memory; readByteArray drains the buffer into the response.
        return new ApiResponse(response.code(), response.message(), response.header("Content-Type"),
                response.headers().toMultimap(), charset, buffer.readByteArray());
    }

    private void post(Runnable runnable) {
        mUiHandler.post(runnable);
    }
}
