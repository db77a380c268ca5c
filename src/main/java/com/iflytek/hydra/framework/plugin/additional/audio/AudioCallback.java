package com.iflytek.hydra.framework.plugin.additional.audio;

/**
 * 音频结果回调。group：0-2 播放的开始、监听、停止，3-5 录音的开始、监听、停止。
 */
public interface AudioCallback {

    /**
     * @param code   10000 成功，其余为错误码
     * @param msg    成功时为 JSON 串
     * @param status JsResult 的 status
     */
    void callback(int group, int code, String msg, int status);
}
