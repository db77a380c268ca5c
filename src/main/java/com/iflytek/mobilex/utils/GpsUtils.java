/*
 * Asks LocationManager whether the GPS provider alone, or the system location setting as a whole,
 * is switched on.
 */
package com.iflytek.mobilex.utils;

import android.content.Context;
import android.location.LocationManager;

public class GpsUtils {

    public static boolean isGPSOpen(Context context) {
        LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        return lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }

    /**
     * 系统定位服务是否打开
     */
    public static boolean isOpenLocService(Context context) {
        LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // Reflects the main location switch, whichever providers exist.
        return lm.isLocationEnabled();
    }
}
