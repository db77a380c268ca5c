package com.iflytek.fsp.shield.android.sdk.http;

/**
 * 网关请求的回调，均在主线程调用。onHttpDone 在结果回调之前调用一次。
 */
public interface ApiCallback<T> {

    /**
     * 2xx 响应；SDK 不转换响应体，t 为 null，响应体在 apiResponse 中
     */
    void onSuccess(ApiResponse apiResponse, T t);

    /**
     * 非 2xx 响应（如网关拒绝签名）
     */
    void onFailed(ApiResponse apiResponse);

    void onDownloadProgress(ApiProgress apiProgress);

    void onHttpDone();

    /**
     * 请求未得到响应（连接、读写失败）
     */
    void onException(Exception e);
}
