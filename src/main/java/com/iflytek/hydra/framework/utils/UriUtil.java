package com.iflytek.hydra.framework.utils;

import android.net.Uri;

import java.io.File;

/**
 * 本地路径与页面可用的URL（file://）之间的转换
 */
public class UriUtil {

    private static final String FILE_SCHEME = "file://";

    /**
     * 本地文件转为页面可访问的URL，如 file:///sdcard/a.jpg
     */
    public static String toCrossURL(File file) {
        return Uri.fromFile(file).toString();
    }

    /**
     * 页面传来的URL转为本地路径；不是file://的原样返回
     */
    public static String fromCrossURL(String url) {
        if (url != null && url.startsWith(FILE_SCHEME)) {
            return Uri.parse(url).getPath();
        }
        return url;
    }

    /**
     * 页面传来的路径（本地路径或file:// URL）转为本地路径
     */
    public static String toNativeString(String url) {
        // Same result as fromCrossURL, so null stays null.
        return fromCrossURL(url);
    }
}
