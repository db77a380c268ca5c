/*
 * Registers the five location error codes with ErrorMessage. The class lock on bindErrorMessage
 * and the sBound flag make concurrent or repeated calls register nothing after the first complete
 * run.
 */
package com.iflytek.hydra.framework.plugin.additional.geo;

import com.iflytek.hydra.framework.R;
import com.iflytek.hydra.framework.bridge.ErrorMessage;

/**
 * 定位插件的错误码。内置与预置的两个 GeoPlugin 都会调用 bindErrorMessage，只登记一次。
 */
public class SysCode {

    private static boolean sBound;

    public static synchronized void bindErrorMessage() {
        if (sBound) {
            return;
        }
        ErrorMessage.add(70016, R.string.croods_geo_no_source);
        ErrorMessage.add(70018, R.string.croods_geo_address_busy);
        ErrorMessage.add(70019, R.string.croods_geo_not_open);
        ErrorMessage.add(70033, R.string.croods_geo_service_off);
        ErrorMessage.add(50006, R.string.croods_geo_address_not_found);
        sBound = true;
    }
}
