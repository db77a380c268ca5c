package com.iflytek.mobilex;

/**
 * 音频播放/录制状态监听。状态：0 空闲，1 录音中，2 播放中。
 */
public interface OnStateChangedListener {

    /**
     * 状态变化
     */
    void onStateChanged(int fromState, int toState);

    /**
     * 出错，error 为各管理器定义的错误号；之后状态回到 0
     */
    void onError(int fromState, int error);
}
