package com.iflytek.qiming.intelligentexam.utils;

import android.app.Activity;

import com.iflytek.applib.util.AppBaseUtils;
import com.iflytek.qiming.intelligentexam.global.ExamApplication;

import org.xutils.http.RequestParams;
import org.xutils.x;

import java.io.File;

/**
 * 应用升级：下载新版apk并打开系统安装界面
 */
public class UpdataUtil {

    /**
     * Downloads the APK with xutils into the app's cache folder "apk" (shared with the installer
     * through the FileProvider) under its own file name; the callback hears progress and gets the
     * file on the main thread.
     */
    public static void downLoadFile(String url, DownLoadUseCallBack callBack) {
        RequestParams params = new RequestParams(url);
        String name = url.substring(url.lastIndexOf('/') + 1);
        params.setSaveFilePath(new File(new File(ExamApplication.getContext().getCacheDir(), "apk"), name).getPath());
        params.setAutoRename(false);
        x.http().get(params, callBack);
    }

    /**
     * 打开系统安装界面
     */
    public static void installApk(File apk, Activity activity) {
        AppBaseUtils.installAPK(apk, activity, activity.getPackageName());
    }
}
