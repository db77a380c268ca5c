/*
 * Derives a file name from a download URL and delegates existence checks and deletion to the
 * library FileUtils of the same simple name, hence the fully qualified calls.
 */
package com.iflytek.applib.util;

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
        return com.iflytek.mobilex.utils.FileUtils.isFileExist(path);
    }

    public static boolean deleteFile(String path) {
        return com.iflytek.mobilex.utils.FileUtils.deleteFile(path);
    }
}
