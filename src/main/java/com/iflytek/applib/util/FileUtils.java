package com.iflytek.applib.util;

import android.text.TextUtils;

import java.io.File;

/**
 * 文件工具
 */
public class FileUtils {

    /**
     * 下载地址最后一段作为文件名
     */
    public static String getFileName(String url) {
        return url == null ? null : url.substring(url.lastIndexOf('/') + 1);
    }

    public static boolean isFileExist(String path) {
        return !TextUtils.isEmpty(path) && new File(path).isFile();
    }

    public static boolean deleteFile(String path) {
        return !TextUtils.isEmpty(path) && new File(path).delete();
    }
}
