/*
 * Looks up the address for one latitude/longitude pair by calling a reverse-geocoding HTTP service
 * synchronously on whatever thread runs it, then reports through TaskCallback.getLocCallback. The
 * request carries the coordinates, the access key read from the shared LocationClient, and a code
 * made of the app's signing-certificate SHA-1 and its package name. When run ends, isAlive turns
 * false, which is what lets GeoPlugin accept the next getLocation call.
 */
package com.iflytek.plugin.geo;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.baidu.location.LocationClient;
import com.iflytek.hydra.framework.bridge.JsResult;
import com.iflytek.hydra.framework.http.RequestManager;
import com.iflytek.hydra.framework.plugin.additional.geo.AddressParams;
import com.iflytek.hydra.framework.plugin.additional.geo.TaskCallback;
import com.iflytek.logger.UnicLog;
import com.iflytek.mobilex.utils.JsonUtil;

import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

// 转换当前位置信息请求
public class SendAddrTask implements Runnable {
  private static final String TAG = SendAddrTask.class.getSimpleName();

  // 百度地理位置信息URL
  private static final String GEO_CODING_BASE_URL = "https://api.map.baidu.com/geocoder/v2/";

  private Context mContext;
  private TaskCallback mCallback;

  private LocationClient mLocationClient;
  private double mLat = 0;
  private double mLnt = 0;

  /**
   * Starts true at construction, so the task counts as busy from the moment it is created until
   * run's finally block, not only while it is running.
   */
  private boolean mIsAlive = true;

  public SendAddrTask(Context context, TaskCallback callback, LocationClient locationClient, double lat, double lnt) {
    mContext = context;
    mCallback = callback;
    mLocationClient = locationClient;
    mLat = lat;
    mLnt = lnt;
  }

  @Override
  public void run() {
    Map<String, Object> map = new HashMap<String, Object>();
    // Joined with a comma, e.g. lat 39.9 and lng 116.4 give "39.9,116.4".
    map.put("location", mLat + "," + mLnt);
    map.put("output", "json");
    map.put("ak", getAccessKey(mLocationClient));
    map.put("mcode", getSHA1(mContext) + ";" + mContext.getPackageName());

    try {
      // The system property, when set, replaces the base URL; otherwise the built-in one is used.
      Response response = RequestManager.getInstance().syncHttpGet(
          System.getProperty("plugin.geo.geocoder.url", GEO_CODING_BASE_URL), map);
      if (response != null && response.isSuccessful()) {
        String resp = response.body().string();
        UnicLog.i(TAG, "resp=" + resp);
        JSONObject jsonObject = new JSONObject(resp);
        int status = jsonObject.getInt("status");
        // Only status 0 yields an address; any other status, like an unsuccessful HTTP response,
        // reports error code 50006 with no result.
        if (status == 0) { // success
          JSONObject resObject = jsonObject.getJSONObject("result");
          JSONObject compObject = resObject.getJSONObject("addressComponent");
          AddressParams addressParams = new AddressParams();
          // A missing component field throws JSONException, which becomes JSON_FORMAT_ERROR rather
          // than a partial address.
          addressParams.setNation(compObject.getString("country"));
          addressParams.setProvince(compObject.getString("province"));
          addressParams.setCity(compObject.getString("city"));
          addressParams.setDistrict(compObject.getString("district"));
          addressParams.setStreet(compObject.getString("street"));
          addressParams.setStreetNum(compObject.getString("street_number"));
          mCallback.getLocCallback(JsResult.OK, JsonUtil.toJson(addressParams), 0);
        } else {
          mCallback.getLocCallback(50006, null, 0);
        }
      } else {
        if (response != null) {
          response.close();
        }
        mCallback.getLocCallback(50006, null, 0);
      }
    } catch (IOException e) {
      UnicLog.i(TAG, "IO Error.");
      mCallback.getLocCallback(JsResult.IO_ERROR, null, 0);
    } catch (JSONException e) {
      UnicLog.i(TAG, "json Error.");
      mCallback.getLocCallback(JsResult.JSON_FORMAT_ERROR, null, 0);
    } finally {
      // Runs on every exit, so the callback reference is dropped and the task is marked finished
      // even when an unchecked exception escapes.
      mCallback = null;
      mIsAlive = false;
    }
  }

  /**
   * Takes the part after "=" when the client's key string splits into exactly two pieces, e.g.
   * "k=abc" gives "abc"; null, a string with no "=", or one with several "=" all give an empty
   * key.
   */
  private String getAccessKey(LocationClient locationClient) {
    String accessKey = locationClient.getAccessKey();
    if (accessKey == null) {
      accessKey = "";
    } else {
      String[] key = accessKey.split("=");
      if (key.length == 2) {
        accessKey = key[1];
      } else {
        accessKey = "";
      }
    }

    return accessKey;
  }

  /**
   * Hashes the first signing certificate with SHA-1 and formats it as uppercase hex byte pairs
   * separated by colons; returns null when the package or the algorithm cannot be found.
   */
  private String getSHA1(Context context) {
    try {
      PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
      byte[] cert = info.signatures[0].toByteArray();
      MessageDigest md = MessageDigest.getInstance("SHA1");
      byte[] fingerprint = md.digest(cert);
      StringBuffer hexString = new StringBuffer();
      for (int i = 0; i < fingerprint.length; i++) {
        String appendString = Integer.toHexString(0xFF & fingerprint[i]).toUpperCase(Locale.US);

        // Pads single-digit values so every byte takes two characters, e.g. 0x0A becomes "0A"
        // rather than "A".
        if (appendString.length() == 1)
          hexString.append("0");
        hexString.append(appendString);
        hexString.append(":");
      }
      String result = hexString.toString();
      // Drops the trailing colon the loop leaves, so "AB:0C:" becomes "AB:0C".
      return result.substring(0, result.length() - 1);
    } catch (PackageManager.NameNotFoundException e) {
      e.printStackTrace();
    } catch (NoSuchAlgorithmException e) {
      e.printStackTrace();
    }
    return null;
  }

  public boolean isAlive() {
    return mIsAlive;
  }
}
