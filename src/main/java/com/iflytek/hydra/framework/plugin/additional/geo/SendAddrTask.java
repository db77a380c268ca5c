/*
 * Runs one reverse-geocoding lookup when GeoPlugin submits it to its engine, and reports the
 * outcome through getLocCallback: an address as JSON, a not-found code or an IO error code.
 */
package com.iflytek.hydra.framework.plugin.additional.geo;

import android.location.Address;
import android.location.Geocoder;

import com.iflytek.croods.geo.LocationClient;
import com.iflytek.hydra.framework.bridge.JsResult;
import com.iflytek.logger.UnicLog;
import com.iflytek.mobilex.utils.JsonUtil;

import java.io.IOException;
import java.util.List;

public class SendAddrTask implements Runnable {
    private static final String TAG = SendAddrTask.class.getSimpleName();

    private TaskCallback mCallback;
    private LocationClient mLocationClient;

    private double mLat = 0.0;
    private double mLnt = 0.0;

    /**
     * Starts true, so GeoPlugin treats a queued task that has not run yet as busy.
     */
    private boolean mIsAlive = true;

    public SendAddrTask(TaskCallback callback, LocationClient locationClent, double lat, double lnt) {
        mCallback = callback;
        mLocationClient = locationClent;
        this.mLat = lat;
        this.mLnt = lnt;
    }

    @Override
    public void run() {
        Geocoder geocoder = mLocationClient.getGeoCoder();

        List<Address> addrs = null;
        try {
            // Asks for at most one match.
            addrs = geocoder.getFromLocation(mLat, mLnt, 1);

            // The geocoder answers null or an empty list when it finds no match.
            UnicLog.i(TAG, "addrs=" + addrs);
            if (addrs != null && !addrs.isEmpty()) {
                Address addr = addrs.get(0);

                // Each Address getter can return null for a part the geocoder did not fill in, so
                // any of these fields may be empty.
                AddressParams ap = new AddressParams();
                ap.setNation(addr.getCountryName());
                ap.setProvince(addr.getAdminArea());
                ap.setCity(addr.getLocality());
                ap.setDistrict(addr.getSubLocality());
                ap.setStreet(addr.getThoroughfare());
                ap.setStreetNum(addr.getSubThoroughfare());

                // OK is the code GeoPlugin treats as success. The other codes in this
                // method take its error path.
                mCallback.getLocCallback(JsResult.OK, JsonUtil.toJson(ap), JsResult.STATUS_FINISH);
            } else {
                mCallback.getLocCallback(0xc356, null, JsResult.STATUS_FINISH);
            }
        } catch (IOException e) {
            UnicLog.i(TAG, "IO Error.");

            mCallback.getLocCallback(JsResult.IO_ERROR, null, JsResult.STATUS_FINISH);
        } finally {
            // The finally block runs on every exit from the try, including an unchecked exception,
            // so the task ends up not alive and lets go of the plugin.
            mCallback = null;
            mIsAlive = false;
        }
    }

    public boolean isAlive() {
        return mIsAlive;
    }

}
