package com.iflytek.plugin.download.listener;

import com.iflytek.plugin.download.entity.DownloadResponse;

/**
 * 下载任务回调，在主线程收到任务的最新状态
 */
public interface DownloadTaskCallback {

    /**
     * @param entity 任务详情：状态、进度、速度、大小
     */
    void callback(DownloadResponse entity);
}
