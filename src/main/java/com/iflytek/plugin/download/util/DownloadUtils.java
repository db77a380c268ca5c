/*
 * Formats byte counts and rounds floats for display, using binary units where 1 KB is 1024 bytes.
 */
package com.iflytek.plugin.download.util;

import java.util.Locale;

/**
 * 下载相关的数值格式化工具
 */
public class DownloadUtils {

    private static final long KB = 1024;
    private static final long MB = KB * 1024;
    private static final long GB = MB * 1024;

    /**
     * 四舍五入保留两位小数，如 45.678 得 45.68
     */
    public static float keepTwoDecimal(float value) {
        // Rounds in double precision; for example, 1.234 becomes 123.4, rounds to 123, then gives
        // 1.23.
        return (float) (Math.round(value * 100d) / 100d);
    }

    /**
     * 文件大小的描述，如 1536 得 "1.50KB"，不足 1KB 时为字节数，如 "512B"
     */
    public static String getNetFileSizeDescription(long size) {
        // Units are checked from largest to smallest, so 1,048,576 bytes reads "1.00MB" rather
        // than "1024.00KB".
        if (size >= GB) {
            return String.format(Locale.US, "%.2fGB", size / (double) GB);
        } else if (size >= MB) {
            return String.format(Locale.US, "%.2fMB", size / (double) MB);
        } else if (size >= KB) {
            return String.format(Locale.US, "%.2fKB", size / (double) KB);
        }
        return size + "B";
    }
}
