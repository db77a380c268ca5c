/*
 * Keeps a static observer list and one receiver on the application context that passes each
 * connectivity change to the list. A non-null NetUtils type counts as connected, and null counts
 * as disconnected.
 */
package com.iflytek.qiming.intelligentexam.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;

import com.iflytek.qiming.intelligentexam.utils.NetUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * 网络状态广播：on each connectivity change, tells every registered NetChangeObserver whether a
 * connection is up.
 */
public class NetStateReceiver extends BroadcastReceiver {
    private static final List<NetChangeObserver> sObservers = new ArrayList<>();

    @Override
    public void onReceive(Context context, Intent intent) {
        NetUtils.NetType type = NetUtils.getNetType(context);
        // Looping over a copy lets an observer add or remove itself during the callback without a
        // ConcurrentModificationException.
        for (NetChangeObserver observer : new ArrayList<>(sObservers)) {
            if (type != null) {
                observer.onNetConnected(type);
            } else {
                observer.onNetDisConnect();
            }
        }
    }

    /**
     * 注册网络状态广播（应用启动时调用一次）
     */
    public static void registerNetworkStateReceiver(Context context) {
        // Registered on the application context so it outlives the caller.
        context.getApplicationContext().registerReceiver(new NetStateReceiver(),
                new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    public static void registerObserver(NetChangeObserver observer) {
        // Null and duplicate observers are ignored, so each one is told at most once per change.
        if (observer != null && !sObservers.contains(observer)) {
            sObservers.add(observer);
        }
    }

    public static void removeRegisterObserver(NetChangeObserver observer) {
        sObservers.remove(observer);
    }
}
