// Small working stand-in for the Baidu location SDK's LocationClient (no registry serves it): fixes from Android's
// LocationManager (GPS and network sources), their addresses from Android's Geocoder, the access key from the manifest.
package com.baidu.location;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class LocationClient {

    /** The manifest meta-data that holds the app's access key. */
    private static final String KEY_META_DATA = "com.baidu.lbsapi.API_KEY";

    private static final String[] PROVIDERS = {LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER};

    private final Context mContext;
    private final LocationManager mLocationManager;
    private final List<BDAbstractLocationListener> mListeners = new CopyOnWriteArrayList<BDAbstractLocationListener>();
    private LocationClientOption mOption = new LocationClientOption();

    private final LocationListener mLocationListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            if (!mOption.autoNotify) {
                stop();
            }
            BDLocation fix = new BDLocation(location, mOption.isNeedAltitude,
                    mOption.isNeedAddress ? addressOf(location) : null);
            for (BDAbstractLocationListener listener : mListeners) {
                listener.onReceiveLocation(fix);
            }
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onProviderDisabled(String provider) {
        }
    };

    public LocationClient(Context context) {
        mContext = context.getApplicationContext();
        mLocationManager = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
    }

    public void setLocOption(LocationClientOption option) {
        mOption = option;
    }

    /** Asks every enabled location source for fixes; they reach the listeners on the main thread. */
    public void start() {
        stop();
        for (String provider : PROVIDERS) {
            if (mLocationManager.isProviderEnabled(provider)) {
                try {
                    mLocationManager.requestLocationUpdates(provider, 0, 0, mLocationListener, Looper.getMainLooper());
                } catch (SecurityException e) {
                    // no permission for this source: the other may still answer
                }
            }
        }
    }

    public void stop() {
        mLocationManager.removeUpdates(mLocationListener);
    }

    public void registerLocationListener(BDAbstractLocationListener listener) {
        if (!mListeners.contains(listener)) {
            mListeners.add(listener);
        }
    }

    public void unRegisterLocationListener(BDAbstractLocationListener listener) {
        mListeners.remove(listener);
    }

    /**
     * The manifest's key as "name=value", or null when the manifest has none.
     */
    public String getAccessKey() {
        try {
            ApplicationInfo info = mContext.getPackageManager()
                    .getApplicationInfo(mContext.getPackageName(), PackageManager.GET_META_DATA);
            Object key = info.metaData == null ? null : info.metaData.get(KEY_META_DATA);
            return key == null ? null : KEY_META_DATA + "=" + key;
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    private Address addressOf(Location location) {
        try {
            List<Address> addresses = new Geocoder(mContext).getFromLocation(location.getLatitude(),
                    location.getLongitude(), 1);
            return addresses == null || addresses.isEmpty() ? null : addresses.get(0);
        } catch (IOException e) {
            return null;
        }
    }
}
