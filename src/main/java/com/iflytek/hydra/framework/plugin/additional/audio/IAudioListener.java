/*
 * Start and stop hooks for ongoing monitoring, plus a setter for the latest error number.
 */
package com.iflytek.hydra.framework.plugin.additional.audio;

/**
 * 播放/录音过程的持续监听
 */
public interface IAudioListener {

    void startListenering();

    void stopListenering();

    /**
     * 记录底层上报的错误号
     */
    void setErrorCode(int error);
}
