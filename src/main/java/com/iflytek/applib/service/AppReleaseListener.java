package com.iflytek.applib.service;

import com.okhttplib.HttpInfo;

/**
 * 检查更新的回调（主线程）
 */
public interface AppReleaseListener {

    /**
     * @param data 更新服务返回的json
     */
    void onSuccess(String data);

    /**
     * @param info 失败原因见 info.getRetDetail()
     */
    void onFail(HttpInfo info);
}
