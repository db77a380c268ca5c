/*
 * Holds the default APK download directory and the test update-service base URL. The directory is
 * resolved once, when the class loads, from the shared Downloads folder and keeps a trailing
 * separator.
 */
package com.iflytek.applib.config;

import android.os.Environment;

import java.io.File;

/**
 * 更新服务的地址与apk的默认下载目录
 */
public class EnvironmentPath {

    /** apk默认下载目录（以分隔符结尾） */
    public static String downloadFileDir = Environment.getExternalStoragePublicDirectory(
            Environment.DIRECTORY_DOWNLOADS).getPath() + File.separator;

    private static final String TEST_BASE_URL = "http://test.release.example";

    /**
     * 测试环境更新服务的根地址
     */
    public static String getTestBaseUrl() {
        return TEST_BASE_URL;
    }
}
