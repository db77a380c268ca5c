/*
 * Classifies the active network as none, Wi-Fi or mobile through ConnectivityManager and returns
 * that as an int code or as a name.
 */
package com.iflytek.mobilex.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetworkUtils {

    public static final int NETWORK_NONE = 0;
    public static final int NETWORK_WIFI = 1;
    public static final int NETWORK_MOBILE = 2;

    /**
     * 当前网络：0 无网络，1 WIFI，2 移动网络
     */
    public static int getNetworkModel(Context context) {
        NetworkInfo info = activeNetwork(context);
        if (info == null || !info.isConnected()) {
            return NETWORK_NONE;
        }
        // Any connected type other than Wi-Fi, such as Ethernet, is reported as mobile.
        return info.getType() == ConnectivityManager.TYPE_WIFI ? NETWORK_WIFI : NETWORK_MOBILE;
    }

    /**
     * 当前网络类型名称：WIFI、MOBILE，无网络时为 NONE
     */
    public static String getNetworkType(Context context) {
        // The array is indexed by the NETWORK_ constants, so its order must match their values 0,
        // 1 and 2.
        String[] names = {"NONE", "WIFI", "MOBILE"};
        return names[getNetworkModel(context)];
    }

    private static NetworkInfo activeNetwork(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return cm == null ? null : cm.getActiveNetworkInfo();
    }
}
