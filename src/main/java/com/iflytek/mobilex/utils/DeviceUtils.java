/*
 * Gives the app a random identifier that is created once and then read back from private
 * preferences.
 */
package com.iflytek.mobilex.utils;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

public class DeviceUtils {

    private static final String PREFS = "mobilex_device";
    private static final String KEY_UUID = "uuid";

    /**
     * 设备唯一标识：首次生成后保存在应用的偏好设置中
     */
    public static synchronized String getUUID(Context context) {
        SharedPreferences sp = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String uuid = sp.getString(KEY_UUID, null);
        if (uuid == null) {
            uuid = UUID.randomUUID().toString();
            // synchronized stops two first calls from storing different values. apply saves in the
            // background, but later reads in this process already see the new value.
            sp.edit().putString(KEY_UUID, uuid).apply();
        }
        return uuid;
    }
}
