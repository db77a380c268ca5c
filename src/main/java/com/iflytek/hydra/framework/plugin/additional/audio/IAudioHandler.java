/*
 * Exposes the current state and receives the outcome of each state transition.
 */
package com.iflytek.hydra.framework.plugin.additional.audio;

/**
 * 播放/录音管理器
 */
public interface IAudioHandler {

    int getState();

    void handleSuccess(int fromState, int toState);

    void handleFailed(int fromState, int error);
}
