/*
 * Reports network state: whether any connection exists, through the mobilex NetworkUtils, and the
 * type of the active connection, read from ConnectivityManager.
 */
package com.iflytek.qiming.intelligentexam.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.iflytek.mobilex.utils.NetworkUtils;

/**
 * 网络状态工具
 */
public class NetUtils {

    /**
     * 网络类型
     */
    public enum NetType {
        WIFI, MOBILE, OTHER
    }

    /**
     * 是否有可用的网络连接
     */
    public static boolean isConnected(Context context) {
        return NetworkUtils.getNetworkModel(context) != NetworkUtils.NETWORK_NONE;
    }

    /**
     * Type of the active connection; null when there is none.
     */
    public static NetType getNetType(Context context) {
        NetworkInfo info = getActiveInfo(context);
        // A network that is present but still connecting counts as none.
        if (info == null || !info.isConnected()) {
            return null;
        }
        switch (info.getType()) {
            case ConnectivityManager.TYPE_WIFI:
                return NetType.WIFI;
            case ConnectivityManager.TYPE_MOBILE:
                return NetType.MOBILE;
            // Any other ConnectivityManager type, such as Ethernet or Bluetooth, falls here.
            default:
                return NetType.OTHER;
        }
    }

    private static NetworkInfo getActiveInfo(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getApplicationContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // Null when the system service is not available, which getNetType treats as no connection.
        return cm == null ? null : cm.getActiveNetworkInfo();
    }
}
