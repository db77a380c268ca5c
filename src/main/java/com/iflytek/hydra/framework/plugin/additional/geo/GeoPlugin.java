/*
 * Serves the page's location calls: open starts periodic position reports, close stops them, and
 * getLocation turns a latitude and longitude into an address. SendLocTask and SendAddrTask report
 * back through openCallback and getLocCallback, which answer whichever JsMessage was stored for
 * that kind of call. Both tasks share one LocationClient, which is replaced when the page changes.
 * When the fine-location permission is missing, open requests it, and a grant starts reporting
 * with the saved interval.
 */
package com.iflytek.hydra.framework.plugin.additional.geo;

import android.Manifest;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;

import com.iflytek.croods.geo.LocationClient;
import com.iflytek.hydra.framework.HydraEngine;
import com.iflytek.hydra.framework.HydraPlugin;
import com.iflytek.hydra.framework.HydraProxyActivity;
import com.iflytek.hydra.framework.bridge.JsMessage;
import com.iflytek.hydra.framework.bridge.JsResult;
import com.iflytek.logger.UnicLog;
import com.iflytek.mobilex.utils.GpsUtils;
import com.iflytek.mobilex.utils.NetworkUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class GeoPlugin extends HydraPlugin implements TaskCallback {
    private static final String PLUGIN_NAME = "GeoPlugin";

    static {
        SysCode.bindErrorMessage();
    }

    /**
     * Taken from HydraProxyActivity so the code sent by requestPermissions matches the one checked
     * when the result comes back.
     */
    private static final int REQUEST_PERMISSIONS_LOCATION = HydraProxyActivity.PERMISSION_CODE_ACCESS_LOCATION;

    private static final String PARAM_INTERVAL = "interval";
    private static final String PARAM_LAT = "lat";
    private static final String PARAM_LNG = "lng";

    private LocationClient mLocationClient = null;
    private SendLocTask mSendLocTask = null;
    private SendAddrTask mSendAddrTask = null;

    /**
     * Interval of the last open call, kept so a permission grant can start reporting at the same
     * rate.
     */
    private long mInterval;

    /**
     * The open call that periodic reports and the closing report answer; each open call replaces
     * it and a page change clears it.
     */
    private JsMessage mOpenLocJsMessage;
    private JsMessage mGetLocJsMessage;

    public GeoPlugin(HydraEngine engine) {
        super(engine);
        mLocationClient = new LocationClient(mContext);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (REQUEST_PERMISSIONS_LOCATION == requestCode) {
            // An empty result array counts as refusal; only the first entry is read because only
            // one permission is requested.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                startLoc(mInterval);
            } else {
                sendError(mOpenLocJsMessage, JsResult.NO_LOCATION_PERMISSION);
            }
        }
    }

    /**
     * Tearing down a running task makes it send its closing OK report to the open call, and then
     * this call gets its own success; with no task, or one already over, this call fails.
     */
    public void close(JsMessage message) {
        if (mSendLocTask != null && !mSendLocTask.isOver()) {
            mSendLocTask.tearDown();
            sendResult(message, JsResult.success());
        } else {
            sendError(message, 70019);
        }
    }

    public void getLocation(JsMessage message) throws JSONException {
        JSONObject json = message.parameters;
        int netWorkState = NetworkUtils.getNetworkModel(mContext);
        if (netWorkState == 0) {
            sendError(message, JsResult.HAS_NO_NETWORK);
        } else if (json.isNull(PARAM_LAT)) {
            sendError(message, JsResult.ARGUMENT_MISSING, PARAM_LAT);
        } else if (json.isNull(PARAM_LNG)) {
            sendError(message, JsResult.ARGUMENT_MISSING, PARAM_LNG);
        } else {
            double lat = json.getDouble(PARAM_LAT);
            double lng = json.getDouble(PARAM_LNG);

            // Only one lookup runs at a time; a task counts as alive from construction until its
            // run method ends, so a task that is submitted but not yet started also refuses new
            // calls.
            if (mSendAddrTask != null && mSendAddrTask.isAlive()) {
                sendError(message, 70018);
            } else {
                // getLocCallback answers this message, so a refused call does not take the running answer.
                mGetLocJsMessage = message;
                mSendAddrTask = new SendAddrTask(GeoPlugin.this, mLocationClient, lat, lng);
                mEngine.submit(mSendAddrTask);
            }
        }
    }

    public void open(JsMessage message) throws JSONException {
        mOpenLocJsMessage = message;

        JSONObject json = message.parameters;
        // The value is used as a Handler delay in milliseconds, so the default gives a report
        // every five seconds and 2000 would give one every two seconds.
        long interval = 5000;
        if (!json.isNull(PARAM_INTERVAL)) {
            interval = json.getLong(PARAM_INTERVAL);
        }
        mInterval = interval;

        // The checks run in order: GPS off with no network fails first, then a disabled location
        // service, then a missing permission, which leaves the start to
        // onRequestPermissionsResult.
        if (!GpsUtils.isGPSOpen(mContext) && NetworkUtils.getNetworkModel(mContext) == 0) {
            sendError(message, 70016);
        } else if (!GpsUtils.isOpenLocService(mContext)) {
            sendError(message, 70033);
        } else if (!hasPermission()) {
            requestPermissions(REQUEST_PERMISSIONS_LOCATION, new String[]{Manifest.permission.ACCESS_FINE_LOCATION});
        } else {
            startLoc(interval);
        }
    }

    /**
     * Stops a task that is still running before making a new one, so only one SendLocTask at a
     * time drives the shared client.
     */
    private void startLoc(long interval) {
        if (mSendLocTask != null) {
            if (!mSendLocTask.isOver()) {
                mSendLocTask.stopSendingLocation();
                mSendLocTask = null;
            }
        }

        mSendLocTask = new SendLocTask(this, mLocationClient, interval);
        mSendLocTask.startLoc();
    }

    public boolean hasPermission() {
        int permsResult = ActivityCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_FINE_LOCATION);
        UnicLog.i(PLUGIN_NAME, "Request permission result:" + permsResult);
        return permsResult == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Order matters: the location task is torn down while mOpenLocJsMessage is still set, so its
     * closing report reaches the page before the messages are cleared.
     */
    private void stopCurrentTask() {
        if (mSendLocTask != null) {
            mSendLocTask.tearDown();
            mSendLocTask = null;
        }

        if (mSendAddrTask != null) {
            mEngine.cancel(mSendAddrTask);
            mSendAddrTask = null;
        }

        if (mLocationClient != null) {
            // A fresh client serves the calls the next page makes on this plugin.
            mLocationClient.release();
            mLocationClient = new LocationClient(mContext);
        }

        mOpenLocJsMessage = null;
        mGetLocJsMessage = null;
    }

    @Override
    public void onPageChanged(String url) {
        super.onPageChanged(url);
        stopCurrentTask();
    }

    /**
     * OK results carry the task's JSON and its running or finished status; any other code is sent
     * as an error, and data and status are dropped.
     */
    @Override
    public void openCallback(int resultCode, String data, int status) {
        if (resultCode == JsResult.OK) {
            sendResult(mOpenLocJsMessage, new JsResult(resultCode, data, status));
        } else {
            sendError(mOpenLocJsMessage, resultCode);
        }
    }

    @Override
    public void getLocCallback(int resultCode, String data, int status) {
        if (resultCode == JsResult.OK) {
            sendResult(mGetLocJsMessage, new JsResult(resultCode, data, status));
        } else {
            sendError(mGetLocJsMessage, resultCode);
        }
    }

}
