/*
 * Singleton entry point for checking for app updates and downloading APKs through the OkHttpUtil
 * wrapper. An init overload must run before checkUpdate, because checkUpdate reads the version
 * name and package name from the stored application context. checkUpdate posts the version,
 * channel number and custom JSON fields to an endpoint chosen by environment, and passes the raw
 * response body or the failure to the listener. checkUpdateWithUI builds on checkUpdate: it parses
 * that body and shows an UpdateDialog. Checks and downloads are bound to this instance, which is
 * the same object cancelRequest passes.
 */
package com.iflytek.applib.core;

import android.content.Context;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.iflytek.applib.config.EnvironmentPath;
import com.iflytek.applib.config.EnvironmentType;
import com.iflytek.applib.service.AppReleaseListener;
import com.iflytek.applib.util.AppBaseUtils;
import com.iflytek.applib.util.RequestUtil;
import com.iflytek.applib.view.UpdateDialog;
import com.okhttplib.HttpInfo;
import com.okhttplib.OkHttpUtil;
import com.okhttplib.callback.Callback;
import com.okhttplib.callback.ProgressCallback;

import java.io.IOException;

/**
 * 功能描述： iflytek.apd.app.release 更新对外接口
 *
 */

public class AppReleaseService {

    /**
     * Application context that checkUpdate reads version and package name from; it is set by init
     * or checkUpdateWithUI, so one of them must run first.
     */
    private Context mContext;
    private static AppReleaseService instance = null;

    private AppReleaseService() {
    }

    /**
     * 单例模式
     */
    public static AppReleaseService getInstance() {
        // Locking on the class object means concurrent first callers still create only one
        // instance; every call takes the lock.
        synchronized (AppReleaseService.class) {
            if (instance == null) {
                instance = new AppReleaseService();
            }
        }
        return instance;
    }

    /**
     * 初始化
     *
     * @param context
     */
    public void init(Context context) {
        // Keeping the application context rather than the caller's context avoids holding on to an
        // Activity.
        mContext = context.getApplicationContext();
        OkHttpUtil.getDefault();
    }

    /**
     * 初始化
     *
     * @param context
     * @param builder
     */
    public void init(Context context, RequestUtil.Builder builder) {
        mContext = context.getApplicationContext();
        if (null != builder) {
            // A zero or negative read timeout is replaced before the client is built, so a builder
            // with readTimeout 0 ends up with 30; positive values pass through unchanged.
            if (builder.getReadTimeout() <= 0) {
                builder.setReadTimeout(30);
            }
            OkHttpUtil.init(mContext)
                    .setConnectTimeout(builder.getConnectTimeout())
                    .setWriteTimeout(builder.getWriteTimeout())
                    .setReadTimeout(builder.getReadTimeout())
                    .setMaxCacheSize(builder.getMaxCacheSize())
                    .setCacheType(builder.getCacheType())
                    .setHttpLogTAG(builder.getHttpLogTAG())
                    .setShowHttpLog(builder.isShowHttpLog())
                    .setShowLifecycleLog(builder.isShowLifecycleLog())
                    .setRetryOnConnectionFailure(builder.isRetryOnConnectionFailure())
                    .setCachedDir(builder.getCachedDir())
                    .setDownloadFileDir(builder.getDownloadFileDir())
                    .setResponseEncoding(builder.getResponseEncoding())
                    .setRequestEncoding(builder.getRequestEncoding())
                    .setHttpsCertificate(builder.getHttpsCertificate()).build();
        } else {
            // A null builder falls back to the same default client as the one-argument init.
            OkHttpUtil.getDefault();
        }
    }

    /**
     * 检查更新
     *
     * @param type                环境
     * @param channelNo           渠道号
     * @param userFeildJson       用户自定义字段
     * @param appReleaseListener 回调
     */
    public void checkUpdate(EnvironmentType type, String channelNo, String userFeildJson, final AppReleaseListener appReleaseListener) {
        String addressUrl;
        // RELEASE takes its base URL from the system property applib.release.url, or the built-in
        // default when that property is unset; every other environment type uses the test base
        // URL, and both append the same path.
        if (type == EnvironmentType.RELEASE) {
            addressUrl = System.getProperty("applib.release.url", "https://release.example") + "/sdk-release/sdk/checkAppVersion";
        } else {
            addressUrl = EnvironmentPath.getTestBaseUrl() + "/sdk-release/sdk/checkAppVersion";
        }
        String version = AppBaseUtils.getVersionName(mContext);
        String userFeildJsons;
        // Input that isGoodJson rejects is replaced outright, so the caller's fields are dropped;
        // version "1.2.0" gives {"version":"1.2.0"}.
        if (!AppBaseUtils.isGoodJson(userFeildJson)) {
            userFeildJsons = "{\"version\":\"" + version + "\"}";
        } else {
            JsonParser jsonParser = new JsonParser();
            JsonObject returnData = jsonParser.parse(userFeildJson).getAsJsonObject();
            // A version supplied by the caller wins; {"uid":"7"} becomes
            // {"uid":"7","version":"1.2.0"}, while {"version":"9"} is sent unchanged.
            if (!returnData.has("version")) {
                returnData.addProperty("version", version);
            }
            userFeildJsons = returnData.toString();
        }
        HttpInfo info = HttpInfo.Builder().setUrl(addressUrl)
                .setRequestType(HttpInfo.POST)
                .addParam("userFeildJson", userFeildJsons)
                .addParam("channelNo", channelNo == null ? "" : channelNo)
                .addParam("packageName", AppBaseUtils.getPackageName(mContext))
                .build();
        // The listener receives the raw response body; with a null listener the result is simply
        // dropped.
        OkHttpUtil.getDefault(this).doAsync(info, new Callback() {
            @Override
            public void onSuccess(HttpInfo info) throws IOException {
                if (appReleaseListener != null) {
                    appReleaseListener.onSuccess(info.getRetDetail());
                }
            }

            @Override
            public void onFailure(HttpInfo info) throws IOException {
                if (appReleaseListener != null) {
                    appReleaseListener.onFail(info);
                }
            }
        });
    }

    /**
     * 检查更新(弹出自带的UpdateDialog提示框)
     *
     * @param context
     * @param type
     * @param channelNo
     * @param userFeildJson
     * @param downloadDir
     */
    public void checkUpdateWithUI(final Context context, EnvironmentType type, String channelNo, String userFeildJson, final String downloadDir) {
        // The stored context is switched to this call's application context, while the context
        // itself is what UpdateDialog receives.
        mContext = context.getApplicationContext();
        checkUpdate(type, channelNo, userFeildJson, new AppReleaseListener() {
            @Override
            public void onSuccess(String data) {
                try {
                    JsonParser parser = new JsonParser();
                    JsonObject returnData = (JsonObject) parser.parse(data);
                    returnData.get("code").getAsInt();
                    String message = returnData.get("message").getAsString();
                    // A dialog appears only when message is exactly "SUCCESS" and data is not JSON
                    // null; any other response shows nothing.
                    if ("SUCCESS".equals(message)) {
                        if (!returnData.get("data").isJsonNull()) {
                            JsonObject json = returnData.get("data").getAsJsonObject();
                            // A missing field makes get return null, and the getAs call then
                            // throws; the catch below absorbs this, so no dialog is shown.
                            String downloadPath = json.get("downloadPath").getAsString(); //下载路径
                            String memo = json.get("memo").getAsString();
                            String newVersion = json.get("newVersion").getAsString();
                            String secretKey = json.get("secretKey").getAsString();
                            int upPolicy = json.get("upPolicy").getAsInt();
                            new UpdateDialog(context)
                                    .addVersionContent(memo)
                                    .addUpPolicy(upPolicy)
                                    .addVersion(newVersion)
                                    .addApkMD5(secretKey)
                                    .addDownloadUrl(downloadPath)
                                    .addDownFileDir(downloadDir)
                                    .show();
                        }
                    }
                } catch (Exception e) {
                    // Parse and field errors are only logged; the caller is not notified.
                    e.printStackTrace();
                }
            }

            // In the UI variant, request failures are ignored and nothing is shown.
            @Override
            public void onFail(HttpInfo info) {

            }
        });

    }

    /**
     * 下载
     *
     * @param url
     * @param downloadDir
     * @param callback
     */
    public void downloadApk(String url, String downloadDir, ProgressCallback callback) {
        // The file name is everything after the last slash, so a URL ending in "/app/v2.apk" saves
        // as "v2.apk"; with no slash, lastIndexOf gives -1 and the whole URL is used.
        String fileName = url.substring(url.lastIndexOf("/") + 1);
        HttpInfo info = HttpInfo.Builder().addDownloadFile(url, downloadDir, fileName, callback).build();
        // Uses a separate client with a 15-second read timeout, bound to this instance.
        OkHttpUtil.Builder().setReadTimeout(15).build(this).doDownloadFileAsync(info);
    }

    /**
     * Cancels the checks and downloads that were bound to this instance.
     */
    public void cancelRequest() {
        OkHttpUtil.getDefault().cancelRequest(this);
    }

}
