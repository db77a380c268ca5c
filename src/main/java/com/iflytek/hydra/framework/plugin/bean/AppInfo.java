/*
 * Describes the host app for bridge replies: its package name, a version string built from
 * versionName and versionCode, and a fixed crossVersion. getDefaultAppInfo builds it once and
 * keeps it in a static field, so later calls ignore their context and return that same object.
 * toJSON and toString expose crossVersion under the name hydraVersion.
 */
package com.iflytek.hydra.framework.plugin.bean;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 该类表示应用信息
 */
public class AppInfo {
    /**
     * Filled by the first getDefaultAppInfo call and never reset; setters on the returned object
     * change what every later caller sees.
     */
    private static AppInfo sDefaultAppInfo = null;
    private String packageName;
    private String appVersion;
    private String crossVersion;

    public String getPackageName() {
        return packageName;
    }

    public void setPackageName(String pkgName) {
        this.packageName = pkgName;
    }

    /**
     * app应用版本信息
     */
    public String getAppVersion() {
        return appVersion;
    }

    /**
     * app应用版本信息
     */
    public void setAppVersion(String appVersion) {
        this.appVersion = appVersion;
    }

    public String getCrossVersion() {
        return crossVersion;
    }

    public void setCrossVersion(String crossVersion) {
        this.crossVersion = crossVersion;
    }

    public static AppInfo getDefaultAppInfo(Context context) {
        if (sDefaultAppInfo != null) {
            return sDefaultAppInfo;
        }
        AppInfo appInfo = new AppInfo();
        appInfo.setAppVersion(getFullVersion(context));
        appInfo.setPackageName(context.getPackageName());
        // A fixed literal, not read from the package.
        appInfo.setCrossVersion("2.1.0");

        sDefaultAppInfo = appInfo;
        return appInfo;
    }


    @Override
    public String toString() {
        return "AppInfo{" +
                "packageName='" + packageName + '\'' +
                ", appVersion='" + appVersion + '\'' +
                ", hydraVersion='" + crossVersion + '\'' +
                '}';
    }

    public JSONObject toJSON() {
        JSONObject returned = new JSONObject();
        try {
            returned.put("packageName", packageName);
            returned.put("appVersion", appVersion);
            // The JSON key differs from the field name, so readers of this object must use
            // hydraVersion.
            returned.put("hydraVersion", crossVersion);
        } catch (JSONException e) {}
        return returned;
    }

    /**
     * Gives versionName, a dot and then versionCode; for example "3.2" and 45 give "3.2.45", an
     * empty name gives "45", and a null context or an unknown package leaves "unknown".
     */
    public static String getFullVersion(Context context) {
        String fullVersion = "unknown";
        try {
            if (context != null) {
                PackageManager packageManager = context.getPackageManager();
                if (packageManager != null) {
                    PackageInfo packageInfo = packageManager.getPackageInfo(context.getPackageName(), 0);
                    if (packageInfo != null) {
                        fullVersion = (TextUtils.isEmpty(packageInfo.versionName) ? "" : (packageInfo.versionName + ".")) + packageInfo.versionCode;
                    }
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
        }
        return fullVersion;
    }
}
