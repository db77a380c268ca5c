/*
 * A Location subclass that adds nothing beyond the provider-name constructor.
 */
package com.iflytek.hydra.framework.plugin.additional.geo;

import android.location.Location;

/**
 * SendLocTask 缓存的位置：接收时刻的时间戳与定位来源的坐标。
 */
public class IFlyLocation extends Location {

    public IFlyLocation(String provider) {
        super(provider);
    }
}
