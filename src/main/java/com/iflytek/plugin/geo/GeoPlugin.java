package com.iflytek.plugin.geo;

import android.Manifest;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.PermissionChecker;

import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.iflytek.hydra.framework.HydraEngine;
import com.iflytek.hydra.framework.HydraPlugin;
import com.iflytek.hydra.framework.bridge.JsMessage;
import com.iflytek.hydra.framework.bridge.JsResult;
import com.iflytek.hydra.framework.plugin.additional.geo.SysCode;
import com.iflytek.hydra.framework.plugin.additional.geo.TaskCallback;
import com.iflytek.logger.UnicLog;
import com.iflytek.mobilex.utils.GpsUtils;
import com.iflytek.mobilex.utils.NetworkUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Location plugin implementation.
 * Supports getLocation, open and close.
 * It will return some location information.
 */
public class GeoPlugin extends HydraPlugin implements TaskCallback {

    /**
     * Tag used for this plugin's log lines.
     */
    private static final String PLUGIN_NAME = "GeoPlugin";

    // Request param
    private static final String PARAM_INTERVAL = "interval";    // Minimum time interval(ms) between location notifications
    private static final String PARAM_LAT = "lat";              // latitude
    private static final String PARAM_LNG = "lng";              // longitude

    /**
     * Passed to requestPermissions, and onRequestPermissionsResult ignores results carrying any
     * other code.
     */
    private static final int REQUEST_PERMISSIONS_LOCATION = 9529;

    private LocationClient mLocationClient = null;

    private long mInterval;

    private JsMessage mOpenLocJsMessage;
    private JsMessage mGetLocJsMessage;

    private SendLocTask mSendLocTask = null;
    private SendAddrTask mSendAddrTask = null;

    static {
        // Runs once when the class loads, before any instance can send an error code.
        SysCode.bindErrorMessage();
    }

    public GeoPlugin(HydraEngine engine) {
        super(engine);
        initLoc();
    }

    /**
     * The client built here is shared by every SendLocTask and SendAddrTask this plugin creates
     * until the page changes. Address and altitude are requested so each fix carries the fields
     * SendLocTask copies out.
     */
    private void initLoc() {
        mLocationClient = new LocationClient(mContext);
        LocationClientOption option = new LocationClientOption();
        option.setIsNeedAddress(true);
        option.setIsNeedAltitude(true);
        option.setOpenAutoNotifyMode();
        option.setCoorType("bd09ll");
        mLocationClient.setLocOption(option);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (REQUEST_PERMISSIONS_LOCATION == requestCode) {
            // Only one permission is requested, so grantResults[0] is its result. An empty array,
            // as from a cancelled request, counts as denied.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // Resumes open() with the interval it stored before asking.
                startLoc(this, mInterval);
            } else {
                sendError(mOpenLocJsMessage, JsResult.NO_LOCATION_PERMISSION);
            }
        }

    }

    /**
     * Close the location service.
     *
     * @param message MessageObject
     */
    public void close(JsMessage message) {
        // Fails when no session is running, including a second close after the first.
        if (mSendLocTask == null || mSendLocTask.isOver()) {
            sendError(message, 70019);
        } else {
            mSendLocTask.tearDown();
            sendResult(message, JsResult.success());
        }

    }

    /**
     * Get location info via coordinate param.
     *
     * @param message MessageObject
     */
    public void getLocation(JsMessage message) throws JSONException {
        JSONObject json = message.parameters;
        // Checks run in order and only the first failure is reported: network, then lat, then lng.
        if (NetworkUtils.getNetworkModel(mContext) == 0) {
            sendError(message, JsResult.HAS_NO_NETWORK);
        } else if (json.isNull(PARAM_LAT)) {
            sendError(message, JsResult.ARGUMENT_MISSING, PARAM_LAT);
        } else if (json.isNull(PARAM_LNG)) {
            sendError(message, JsResult.ARGUMENT_MISSING, PARAM_LNG);
        } else {
            // getDouble throws JSONException for a non-numeric value, and it propagates out of
            // this method.
            double lat = json.getDouble(PARAM_LAT);
            double lng = json.getDouble(PARAM_LNG);
            // Only one reverse-geocode request at a time; the task reports not alive once its run
            // has finished.
            if (mSendAddrTask != null && mSendAddrTask.isAlive()) {
                sendError(message, 70018);
            } else {
                // getLocCallback answers this message; kept only for a task that starts, so a refused call
                // does not take the running request's answer.
                mGetLocJsMessage = message;
                mSendAddrTask = new SendAddrTask(mContext, this, mLocationClient, lat, lng);
                mEngine.submit(mSendAddrTask);
            }
        }

    }

    /**
     * Open the location service.
     *
     * @param message MessageObject
     */
    public void open(JsMessage message) throws JSONException {
        mOpenLocJsMessage = message;
        JSONObject jsonObject = message.parameters;
        // Defaults to 5000 ms when the key is absent or null.
        mInterval = jsonObject.isNull(PARAM_INTERVAL) ? 5000L : jsonObject.getLong(PARAM_INTERVAL);

        // Rejected only when GPS is off and the network model is 0 at the same time; either source
        // alone lets the call proceed.
        if (!GpsUtils.isGPSOpen(mContext) && NetworkUtils.getNetworkModel(mContext) == 0) {
            sendError(message, 70016);
        } else if (!GpsUtils.isOpenLocService(mContext)) {
            sendError(message, 70033);
        } else if (!hasPermission()) {
            // The answer arrives asynchronously in onRequestPermissionsResult, which either starts
            // locating or reports the error.
            requestPermissions(REQUEST_PERMISSIONS_LOCATION,
                    new String[]{Manifest.permission.ACCESS_FINE_LOCATION});
        } else {
            startLoc(this, mInterval);
        }
    }

    /**
     * Replaces any running session. The old task is stopped first so its listener leaves the
     * shared client before the new one registers.
     */
    private void startLoc(TaskCallback callback, long interval) {
        if (mSendLocTask != null && !mSendLocTask.isOver()) {
            mSendLocTask.stopSendingLocation();
            mSendLocTask = null;
        }
        mSendLocTask = new SendLocTask(callback, mLocationClient, interval);
        mSendLocTask.startLoc();
    }

    /**
     * Whether has Permission yet.
     * @return true with permission,otherwise false.
     */
    public boolean hasPermission() {
        int permsResult = ActivityCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_FINE_LOCATION);
        UnicLog.i(PLUGIN_NAME, "Request permission result:" + permsResult);
        return permsResult == PermissionChecker.PERMISSION_GRANTED;
    }

    @Override
    public void onPageChanged(String url) {
        super.onPageChanged(url);
        // Leaving the page stops both tasks, releases the client and forgets both messages, so
        // nothing replies to the old page. A plugin kept across pages builds a new client for the next one.
        stopCurrentTask();
        initLoc();
    }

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
            mLocationClient.stop();
            mLocationClient = null;
        }
        mOpenLocJsMessage = null;
        mGetLocJsMessage = null;
    }

    @Override
    public void openCallback(int err, String result, int keepCallback) {
        // 10000 is the success code. keepCallback is passed through unchanged: SendLocTask sends 1
        // with each fix and 0 with its final message.
        if (err == JsResult.OK) {
            sendResult(mOpenLocJsMessage, new JsResult(err, result, keepCallback));
        } else {
            sendError(mOpenLocJsMessage, err);
        }
    }

    @Override
    public void getLocCallback(int err, String result, int keepCallback) {
        // A request still running when the page left answers no one: stopCurrentTask forgot its message.
        if (mGetLocJsMessage == null) {
            return;
        }
        if (err == JsResult.OK) {
            sendResult(mGetLocJsMessage, new JsResult(err, result, keepCallback));
        } else {
            sendError(mGetLocJsMessage, err);
        }
    }
}
