/*
 * Wraps the system LocationManager. start() asks each enabled provider, GPS then network, for
 * updates delivered on the main looper, and every result, or the loss of all providers, is fanned
 * out to the registered IGPSListener list. The main-thread Handler only carries a deferred failure
 * notice when nothing could be requested, and stop() cancels that notice together with the
 * updates. release() also drops all listeners, and one Geocoder is created lazily and reused.
 */
package com.iflytek.croods.geo;

import android.content.Context;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.iflytek.logger.UnicLog;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * 基于系统 LocationManager 的定位客户端：start 后按间隔向 GPS 与网络定位请求位置，结果在主线程分发给
 * 注册的 IGPSListener；逆地理编码使用系统 Geocoder。
 */
public class LocationClient {
    private static final String TAG = "LocationClient";

    /**
     * Order only affects the order of requests; both providers are requested when enabled.
     */
    private static final String[] PROVIDERS = {LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER};

    private final Context mContext;
    private final LocationManager mLocationManager;
    /**
     * Used only to defer the failure notice from start(); stop() clears it.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * Copy-on-write, so a listener may add or remove listeners during dispatch; each loop walks a
     * snapshot.
     */
    private final List<IGPSListener> mListeners = new CopyOnWriteArrayList<IGPSListener>();

    private Geocoder mGeocoder;
    private long mInterval;

    private final LocationListener mLocationListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            // Results from either provider reach every listener, with no filtering or
            // deduplication.
            for (IGPSListener listener : mListeners) {
                listener.onGPSSuccess(location);
            }
        }

        @Override
        public void onProviderDisabled(String provider) {
            // Disabling one provider while the other stays enabled reports nothing; listeners get
            // onGPSFailed only once both are off.
            if (!hasEnabledProvider()) {
                notifyFailed();
            }
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }
    };

    public LocationClient(Context context) {
        // Application context, so the client never keeps an Activity alive.
        mContext = context.getApplicationContext();
        mLocationManager = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
    }

    /**
     * 两次定位结果之间的最小间隔（毫秒），下次 start 生效
     */
    public void setTimeInterval(long interval) {
        // Defaults to 0, which requests updates as often as the provider delivers them.
        mInterval = interval;
    }

    /**
     * 向每个已打开的定位来源请求位置；一个都没有时，在主线程通知 onGPSFailed（此时 start 之后注册的监听也能收到）。
     */
    public void start() {
        // Clears earlier registrations and any pending failure notice, so calling start() twice
        // does not register the listener twice.
        stop();
        boolean requested = false;
        for (String provider : PROVIDERS) {
            if (mLocationManager.isProviderEnabled(provider)) {
                try {
                    // Minimum distance is 0 metres, so only the time interval throttles updates.
                    mLocationManager.requestLocationUpdates(provider, mInterval, 0, mLocationListener,
                            Looper.getMainLooper());
                    requested = true;
                } catch (SecurityException e) {
                    UnicLog.w(TAG, "no permission for " + provider, e);
                }
            }
        }
        if (!requested) {
            // Posted instead of called directly, so it runs after start() has returned on the main
            // thread.
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    notifyFailed();
                }
            });
        }
    }

    public void stop() {
        // A null token removes every pending callback on this Handler, including the failure
        // notice.
        mHandler.removeCallbacksAndMessages(null);
        mLocationManager.removeUpdates(mLocationListener);
    }

    public void setGPSCallback(IGPSListener listener) {
        // Null and already registered listeners are ignored.
        if (listener != null && !mListeners.contains(listener)) {
            mListeners.add(listener);
        }
    }

    public void removeGPSCallback(IGPSListener listener) {
        mListeners.remove(listener);
    }

    /**
     * 同一个客户端始终返回同一个 Geocoder
     */
    public synchronized Geocoder getGeoCoder() {
        // synchronized makes concurrent first calls create a single Geocoder.
        if (mGeocoder == null) {
            mGeocoder = new Geocoder(mContext);
        }
        return mGeocoder;
    }

    /**
     * 停止定位并清空监听，之后不再回调
     */
    public void release() {
        stop();
        mListeners.clear();
    }

    private boolean hasEnabledProvider() {
        for (String provider : PROVIDERS) {
            // Checks GPS then network and returns at the first enabled one.
            if (mLocationManager.isProviderEnabled(provider)) {
                return true;
            }
        }
        return false;
    }

    private void notifyFailed() {
        for (IGPSListener listener : mListeners) {
            listener.onGPSFailed();
        }
    }
}
