package com.iflytek.croods.geo;

import android.location.Location;

/**
 * LocationClient 的定位结果回调，在主线程调用。
 */
public interface IGPSListener {

    /**
     * 收到一次定位结果
     */
    void onGPSSuccess(Location location);

    /**
     * 没有可用的定位来源，或定位来源被关闭
     */
    void onGPSFailed();
}
