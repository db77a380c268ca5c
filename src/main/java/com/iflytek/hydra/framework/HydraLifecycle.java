/*
 * Callback contract that mirrors the host container's lifecycle stages, plus configuration changes
 * and page navigation, so implementers can react to each stage.
 */
package com.iflytek.hydra.framework;

import android.content.res.Configuration;

/**
 * 容器生命周期，分发给正在运行的插件
 */
public interface HydraLifecycle {

    void onContainerCreated();

    void onContainerStarted();

    void onContainerResumed();

    void onContainerPaused();

    void onContainerStopped();

    void onContainerDestroyed();

    void onContainerConfigurationChanged(Configuration configuration);

    /**
     * 页面开始加载新的url
     */
    void onPageChanged(String url);
}
