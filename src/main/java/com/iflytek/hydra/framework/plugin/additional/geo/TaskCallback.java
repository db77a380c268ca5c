package com.iflytek.hydra.framework.plugin.additional.geo;

/**
 * 定位任务的结果回调。resultCode 10000 为成功，其余为错误码；status 为 JsResult 的 status：STATUS_RUNNING 时页面的回调保留，STATUS_FINISH 时结束。
 */
public interface TaskCallback {

    /**
     * 持续定位（open）的结果
     */
    void openCallback(int resultCode, String data, int status);

    /**
     * 逆地理编码（getLocation）的结果
     */
    void getLocCallback(int resultCode, String data, int status);
}
