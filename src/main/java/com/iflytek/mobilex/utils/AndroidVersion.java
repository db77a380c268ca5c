/*
 * Reports whether the device runs below API level 23, where permissions are granted at install
 * time.
 */
package com.iflytek.mobilex.utils;

import android.os.Build;

public class AndroidVersion {

    /**
     * 是否低于Android 6.0（运行时权限之前）
     */
    public static boolean isBeforeMarshmallow() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M;
    }
}
