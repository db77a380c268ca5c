/*
 * Collects device facts into string fields for bridge replies: model, OS, OS version, screen size,
 * status bar height, carrier and an ID. getDefaultDeviceInfo reads them once, caches the object in
 * a static field, and returns it to every later caller whatever context they pass. The carrier
 * code comes from the SIM operator code and maps to one of the four constants below. toJSON and
 * toString expose every field under its own name.
 */
package com.iflytek.hydra.framework.plugin.bean;

import android.content.Context;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.iflytek.croods.utils.ScreenUtils;
import com.iflytek.mobilex.utils.DeviceUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 该类表示设备信息
 */
public class DeviceInfo {

    /** 未知运营商 */
    public final static String OTHER_CARRIERS = "0";
    /** 中国移动 */
    public final static String CHINA_MOBILE = "1";
    /** 中国联通 */
    public final static String CHINA_UNICOM = "2";
    /** 中国电信 */
    public final static String CHINA_TELECOM = "3";
    /**
     * Filled by the first getDefaultDeviceInfo call and never cleared, so screen size and carrier
     * reflect the state at that moment.
     */
    private static DeviceInfo sDefaultDeviceInfo = null;
    /**
     * 设备型号
     */
    private String deviceModelNo;
    /**
     * 操作系统
     */
    private String os;
    /**
     * 操作系统版本
     */
    private String osVersion;
    /**
     * 屏幕高度，单位：像素
     */
    private String screenHeight;
    /**
     * 屏幕宽度，单位：像素
     */
    private String screenWidth;
    /**
     * 设备状态栏高度，单位：像素
     */
    private String statusBarHeight;
    /**
     * 运营商类型
     */
    private String carriers;

    /**
     * 设备的唯一识别码
     */
    private String uuid;


    /**
     * With org.json, putting a null value removes the key, so fields that were never set are left
     * out of the result.
     */
    public JSONObject toJSON() {
        JSONObject returned = new JSONObject();
        try {
            returned.put("deviceModelNo", deviceModelNo);
            returned.put("os", os);
            returned.put("osVersion", osVersion);
            returned.put("screenHeight", screenHeight);
            returned.put("screenWidth", screenWidth);
            returned.put("statusBarHeight", statusBarHeight);
            returned.put("carriers", carriers);
            returned.put("uuid", uuid);
        } catch (JSONException e) {
        }
        return returned;
    }

    /**
     * 设备型号
     */
    public String getDeviceModelNo() {
        return deviceModelNo;
    }

    /**
     * 操作系统
     */
    public String getOS() {
        return os;
    }

    /**
     * 操作系统版本
     */
    public String getOSVersion() {
        return osVersion;
    }

    /**
     * 屏幕高度，单位：像素
     */
    public String getScreenHeight() {
        return screenHeight;
    }

    /**
     * 屏幕宽度，单位：像素
     */
    public String getScreenWidth() {
        return screenWidth;
    }

    /**
     * 设备状态栏高度，单位：像素
     */
    public String getStatusBarHeight() {
        return statusBarHeight;
    }

    /**
     * 运营商类型
     */
    public String getCarriers() {
        return carriers;
    }

    /**
     * 唯一识别码
     */
    public String getUUID() {
        return uuid;
    }

    /**
     * 设备型号
     */
    public void setDeviceModelNo(String deviceModelNo) {
        this.deviceModelNo = deviceModelNo;
    }

    /**
     * 操作系统
     */
    public void setOS(String os) {
        this.os = os;
    }

    /**
     * 操作系统版本
     */
    public void setOSVersion(String osVersion) {
        this.osVersion = osVersion;
    }

    /**
     * 屏幕高度，单位：像素
     */
    public void setScreenHeight(String screenHeight) {
        this.screenHeight = screenHeight;
    }

    /**
     * 屏幕宽度，单位：像素
     */
    public void setScreenWidth(String screenWidth) {
        this.screenWidth = screenWidth;
    }

    /**
     * 设备状态栏高度，单位：像素
     */
    public void setStatusBarHeight(String statusBarHeight) {
        this.statusBarHeight = statusBarHeight;
    }

    /**
     * 运营商类型
     */
    public void setCarriers(String carriers) {
        this.carriers = carriers;
    }

    /**
     * 唯一识别码
     */
    public void setUUID(String uuid) {
        this.uuid = uuid;
    }


    public static DeviceInfo getDefaultDeviceInfo(Context context) {
        if (sDefaultDeviceInfo != null) {
            return sDefaultDeviceInfo;
        }
       // The context must supply a telephony service, since getCarriers calls this manager
       // directly.
       TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        int[] size = ScreenUtils.getScreenSize(context);
        DeviceInfo deviceInfo = new DeviceInfo();
        // The OS is always stored as the fixed code "A".
        deviceInfo.setOS("A");
        deviceInfo.setCarriers(getCarriers(telephonyManager));
        // Build.PRODUCT is the product name, which may differ from the marketing model name.
        deviceInfo.setDeviceModelNo(Build.PRODUCT);
        deviceInfo.setOSVersion(Build.VERSION.RELEASE);
        // Pixel counts are stored as decimal strings; for example, a width of 1080 becomes "1080".
        deviceInfo.setScreenWidth(size[0] + "");
        deviceInfo.setScreenHeight(size[1] + "");
        deviceInfo.setStatusBarHeight(ScreenUtils.getStatusBarHeight(context) + "");
        deviceInfo.setUUID(DeviceUtils.getUUID(context));
        sDefaultDeviceInfo = deviceInfo;
        return deviceInfo;
    }

    /**
     * Returns one of the four carrier constants; an empty or too-short operator code gives
     * OTHER_CARRIERS.
     */
    private static String getCarriers(TelephonyManager telephonyManager) {
        // The operator code is MCC followed by MNC; the MCC has 3 digits, so characters 3 and 4
        // are the first two MNC digits.
        String imsi = telephonyManager.getSimOperator(); //获取sim卡运营商
        String carriers = OTHER_CARRIERS;
        if (!TextUtils.isEmpty(imsi) && imsi.length() >= 5) {
            // For example, "46001" gives "01", which maps to CHINA_UNICOM. The MCC is not checked,
            // so a matching MNC from any country is mapped the same way.
            imsi = imsi.substring(3, 5);
            if (imsi.equals("00") || imsi.equals("02") || imsi.equals("07")) {
                carriers = CHINA_MOBILE;
            } else if (imsi.equals("01")) {
                carriers = CHINA_UNICOM;
            } else if (imsi.equals("03") || imsi.equals("05")) {
                carriers = CHINA_TELECOM;
            } else {
                carriers = OTHER_CARRIERS;
            }
        }
        return carriers;
    }

    @Override
    public String toString() {
        return "DeviceInfo{" +
                "deviceModelNo='" + deviceModelNo + '\'' +
                ", os='" + os + '\'' +
                ", osVersion='" + osVersion + '\'' +
                ", screenHeight='" + screenHeight + '\'' +
                ", screenWidth='" + screenWidth + '\'' +
                ", statusBarHeight='" + statusBarHeight + '\'' +
                ", carriers='" + carriers + '\'' +
                ", uuid='" + uuid + '\'' +
                '}';
    }
}
