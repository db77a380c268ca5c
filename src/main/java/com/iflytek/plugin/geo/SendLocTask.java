/*
 * Streams the device position to a TaskCallback: startLoc starts the shared LocationClient and
 * registers a listener, each fix replaces the stored LocationParams, and the first fix starts a
 * loop on a main-thread Handler that reports the latest stored fix every interval milliseconds
 * with keepCallback 1. stopSendingLocation cancels that loop, stops the client and sends one
 * closing result holding an empty JSON object with keepCallback 0.
 */
package com.iflytek.plugin.geo;

import android.os.Handler;
import android.os.Looper;

import com.baidu.location.BDAbstractLocationListener;
import com.baidu.location.BDLocation;
import com.baidu.location.LocationClient;
import com.iflytek.hydra.framework.bridge.JsResult;
import com.iflytek.hydra.framework.plugin.additional.geo.TaskCallback;
import com.iflytek.logger.UnicLog;
import com.iflytek.mobilex.utils.JsonUtil;

import org.json.JSONObject;

public class SendLocTask {
  private static final String TAG = SendLocTask.class.getSimpleName();

  private LocationClient mLocationClient = null;

  private TaskCallback mCallback;
  private LocationParams mLocation;

  /**
   * True until startLoc runs and again after stopping; sendLoc and sendLocAfter check it, so
   * nothing is reported or rescheduled once stopped.
   */
  private boolean mIsOver = true;
  private long mInterval = 0;
  private Handler mHandler = null;

  private boolean mFirstLoc = true;

  public SendLocTask(TaskCallback callback, LocationClient locationClent, long interval) {
    mCallback = callback;
    mLocationClient = locationClent;
    mInterval = interval;
    // Bound to the main looper, so the periodic reports run on the main thread whichever thread
    // delivers the fixes.
    mHandler = new Handler(Looper.getMainLooper());
  }

  public boolean startLoc() {
    if (!mIsOver) {
      UnicLog.i(TAG, "定位正在进行中..");
      return false;
    }
    mIsOver = false;
    mLocationClient.start();
    mLocationClient.registerLocationListener(mGPSListener);

    return true;
  }

  public boolean isOver() {
    return mIsOver;
  }

  public void tearDown() {
    stopSendingLocation();
  }

  public void stopSendingLocation() {
    // Removing every pending post first means a scheduled sendLoc cannot fire after the closing
    // result.
    mHandler.removeCallbacksAndMessages(null);
    mIsOver = true;
    releaseLocListener();
  }

  private void releaseLocListener() {
    UnicLog.i(TAG, "结束定位..");
    mLocationClient.stop();
    mLocationClient.unRegisterLocationListener(mGPSListener);
    // Nulling the callback after the closing result means a second stop sends nothing more.
    if (mCallback != null) {
      mCallback.openCallback(JsResult.OK, new JSONObject().toString(), 0);
      mCallback = null;
    }
  }

  private void sendLoc() {
    if (mCallback != null && !mIsOver) {
      mCallback.openCallback(JsResult.OK, JsonUtil.toJson(mLocation), 1);
    }
    // Reschedules even when nothing was sent; sendLocAfter itself ends the loop once mIsOver is
    // true.
    sendLocAfter(mInterval);
  }

  private void sendLocAfter(long time) {
    if (!mIsOver) {
      mHandler.postDelayed(new Runnable() {
        @Override
        public void run() {
          sendLoc();
        }
      }, time);
    }
  }

  private LocationParams convertLocation(BDLocation location) {
    // A null fix keeps the previous one, so the next report repeats the last known position.
    if (location == null) {
      return mLocation;
    }

    LocationParams locationParams = new LocationParams();
    locationParams.setLat(location.getLatitude());
    locationParams.setLng(location.getLongitude());
    locationParams.setAcc(location.getRadius());
    locationParams.setAlt(location.getAltitude());
    locationParams.setTime(location.getTime());

    locationParams.setNation(location.getCountry());
    locationParams.setProvince(location.getProvince());
    locationParams.setCity(location.getCity());
    locationParams.setDistrict(location.getDistrict());
    locationParams.setStreet(location.getStreet());
    locationParams.setStreetNum(location.getStreetNumber());

    return locationParams;
  }

  private BDAbstractLocationListener mGPSListener = new BDAbstractLocationListener() {

    @Override
    public void onReceiveLocation(BDLocation bdLocation) {

      mLocation = convertLocation(bdLocation);
      // Only the first fix starts the loop; later fixes just update mLocation, which the next
      // timed report picks up.
      if (mFirstLoc) {
        sendLoc();
        mFirstLoc = false;
      }
    }
  };
}
