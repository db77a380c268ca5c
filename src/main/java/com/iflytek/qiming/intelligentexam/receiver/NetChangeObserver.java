/*
 * Base callback whose network-connected and no-network handlers do nothing, so a subclass
 * overrides only the events it needs.
 */
package com.iflytek.qiming.intelligentexam.receiver;

import com.iflytek.qiming.intelligentexam.utils.NetUtils;

public class NetChangeObserver {
    /**
     * 网络连接连接时的操作
     */
    public void onNetConnected(NetUtils.NetType type) {
    }

    /**
     * 当前没有网络连接
     */
    public void onNetDisConnect() {}
}
