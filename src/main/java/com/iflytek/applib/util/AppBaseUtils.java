/*
 * Static helpers for the running app: read its package name and version name, check that a string
 * parses as a JSON object, and launch the system installer for a downloaded APK. The methods are
 * independent of each other. On Android 7.0 and later, installAPK needs a FileProvider whose
 * authority equals the given package name.
 */
package com.iflytek.applib.util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;

import com.google.gson.JsonParser;

import java.io.File;

/**
 * 应用信息与安装
 */
public class AppBaseUtils {

    public static String getPackageName(Context context) {
        return context.getPackageName();
    }

    /**
     * 当前版本名，取不到时为空串
     */
    public static String getVersionName(Context context) {
        try {
            // Flags 0 request no extra package data; versionName is null when the manifest
            // declares none, so it is mapped to "".
            String name = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
            return name == null ? "" : name;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    /**
     * 是否为合法的json对象
     */
    public static boolean isGoodJson(String json) {
        if (TextUtils.isEmpty(json)) {
            return false;
        }
        try {
            // Only an object root counts: "{}" gives true, while "[1]" or "42" gives false;
            // malformed text throws JsonParseException, a RuntimeException, which is caught below.
            return new JsonParser().parse(json).isJsonObject();
        } catch (RuntimeException e) {
            return false;
        }
    }

    /**
     * 打开系统安装界面；7.0起经 authority 为 packageName 的 FileProvider 给出文件
     */
    public static void installAPK(File apkFile, Context context, String packageName) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // Needed because the context may be an Application or Service rather than an Activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        Uri uri;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // getUriForFile throws IllegalArgumentException if no provider with this authority is
            // declared or the file lies outside its configured paths.
            uri = FileProvider.getUriForFile(context, packageName, apkFile);
            // Lets the installer read a content URI it did not create.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        } else {
            uri = Uri.fromFile(apkFile);
        }
        intent.setDataAndType(uri, "application/vnd.android.package-archive");
        context.startActivity(intent);
    }
}
