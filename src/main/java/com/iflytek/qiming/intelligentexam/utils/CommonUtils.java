package com.iflytek.qiming.intelligentexam.utils;

import android.content.Context;
import android.content.pm.PackageManager;
import android.view.View;

import java.util.Collection;

/**
 * 通用工具
 */
public class CommonUtils {

    /**
     * Disables the view and enables it again after the given milliseconds, against double taps.
     */
    public static void disableViewForAWhile(final View view, long millis) {
        view.setEnabled(false);
        view.postDelayed(new Runnable() {
            @Override
            public void run() {
                view.setEnabled(true);
            }
        }, millis);
    }

    /**
     * True for null or an empty collection.
     */
    public static boolean isEmpty(Collection<?> collection) {
        return collection == null || collection.isEmpty();
    }

    /**
     * 当前应用的版本名，读取失败时为空串
     */
    public static String getAPKVersionName(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }
}
