/*
 * Drives periodic location reports for one open call. The LocationClient feeds fixes into
 * mGPSListener, which keeps only the newest one. The first fix or failure starts a loop on a
 * main-looper Handler that reports the latest position through openCallback once per interval.
 * Stopping clears pending posts, stops the client and sends one closing report. Nothing starts
 * until startLoc is called, and stopSendingLocation or tearDown ends it.
 */
package com.iflytek.hydra.framework.plugin.additional.geo;

import android.location.Location;
import android.os.Handler;
import android.os.Looper;

import com.iflytek.croods.geo.IGPSListener;
import com.iflytek.croods.geo.LocationClient;
import com.iflytek.hydra.framework.bridge.JsResult;
import com.iflytek.logger.UnicLog;
import com.iflytek.mobilex.utils.JsonUtil;
import com.iflytek.mobilex.utils.TimeUtils;

import org.json.JSONObject;

public class SendLocTask {

    private static final String TAG = SendLocTask.class.getSimpleName();

    /**
     * Double.MIN_VALUE is the smallest positive double, not a negative one, so a failure report
     * carries a near-zero coordinate pair.
     */
    public static final double ERROR_LNG = Double.MIN_VALUE;
    public static final double ERROR_LAT = Double.MIN_VALUE;

    /**
     * Starts true so startLoc can run; it is set true again on stop, which ends the report loop.
     */
    private boolean mIsOver = true;
    private long mInterval = 0;
    private LocationClient mLocationClient;
    private TaskCallback mCallback;
    private Handler mHandler = null;
    private IFlyLocation mLocation;

    private boolean mFirstLoc = true;

    /**
     * Registered on the client in startLoc and removed in releaseLocListener.
     */
    private IGPSListener mGPSListener = new IGPSListener() {
        @Override
        public void onGPSSuccess(Location location) {
            mLocation = convertLocation(location);

            UnicLog.i(TAG, "location=" + mLocation.toString());

            // Only the first callback starts the loop; later fixes just replace mLocation for the
            // next tick.
            if (mFirstLoc) {
                sendLoc();

                mFirstLoc = false;
            }
        }

        @Override
        public void onGPSFailed() {
            // A failure still produces a report so the page is not left waiting, and each later
            // failure overwrites the last good fix with the sentinel.
            mLocation = new IFlyLocation("unknown");
            mLocation.setLatitude(ERROR_LAT);
            mLocation.setLongitude(ERROR_LNG);
            mLocation.setTime(System.currentTimeMillis());

            if (mFirstLoc) {
                sendLoc();

                mFirstLoc = false;
            }
        }
    };

    public SendLocTask(TaskCallback callback, LocationClient locationClent, long interval) {
        mCallback = callback;
        mLocationClient = locationClent;
        mInterval = interval;

        // Every rescheduled report runs on the main looper; the first one runs on whatever thread
        // calls the listener.
        mHandler = new Handler(Looper.getMainLooper());
    }

    /**
     * Returns false and changes nothing while a run is already active.
     */
    public boolean startLoc() {
        boolean result = false;

        if (!mIsOver) {
            UnicLog.i(TAG, "定位正在进行中..");
        } else {
            mIsOver = false;

            mLocationClient.setTimeInterval(mInterval);
            mLocationClient.start();
            mLocationClient.setGPSCallback(mGPSListener);

            result = true;
        }

        return result;
    }

    public boolean isOver() {
        return mIsOver;
    }

    public void tearDown() {
        stopSendingLocation();
    }

    public void stopSendingLocation() {
        // Both steps are needed: removing the posts drops a queued tick, and setting mIsOver stops
        // a tick that is already running from posting another.
        mHandler.removeCallbacksAndMessages(null);
        mIsOver = true;

        releaseLocListener();
    }

    private void releaseLocListener() {
        UnicLog.i(TAG, "结束定位..");

        mLocationClient.stop();

        mLocationClient.removeGPSCallback(mGPSListener);

        // Sends one last OK result with an empty JSON object and STATUS_FINISH, then drops the callback
        // so this happens only once.
        if (mCallback != null) {
            mCallback.openCallback(JsResult.OK, new JSONObject().toString(), JsResult.STATUS_FINISH);
            mCallback = null;
        }

    }

    /**
     * With an interval of 5000, a first fix at time 0 is reported at once, and the ticks at 5000,
     * 10000 and so on report whatever mLocation holds then, even when no new fix has arrived.
     */
    private void sendLoc() {
        LocationParams lp = new LocationParams();
        lp.setAcc(mLocation.getAccuracy());
        lp.setLng(mLocation.getLongitude());
        lp.setLat(mLocation.getLatitude());
        lp.setAlt(mLocation.getAltitude());
        lp.setTime(TimeUtils.getTime(mLocation.getTime()));

        // Periodic reports carry STATUS_RUNNING and the closing report STATUS_FINISH. Nothing is sent after
        // stopping.
        if (mCallback != null && !mIsOver) {
            mCallback.openCallback(JsResult.OK, JsonUtil.toJson(lp), JsResult.STATUS_RUNNING);
        }

        // Schedules the next tick; this call is what keeps the loop going.
        sleepMilliseconds(mInterval);
    }

    private void sleepMilliseconds(long time) {
        if (!mIsOver) {
            mHandler.postDelayed(new Runnable() {

                @Override
                public void run() {
                    sendLoc();
                }
            }, time);
        }
    }

    private IFlyLocation convertLocation(Location location) {
        IFlyLocation il;

        // A null fix keeps the previous location; the time is set to now, not taken from the fix.
        if (location == null) {
            il = this.mLocation;
        } else {
            il = new IFlyLocation(location.getProvider());
            il.setTime(System.currentTimeMillis());
            il.setLatitude(location.getLatitude());
            il.setLongitude(location.getLongitude());
            il.setAltitude(location.getAltitude());
            il.setAccuracy(location.getAccuracy());
            il.setExtras(location.getExtras());
        }
        return il;
    }

}
