/*
 * Holds process-wide static download settings: a channel limit that defaults to 5, a URL, and a
 * storage root under external storage.
 */
package com.iflytek.plugin.download.config;

import android.os.Environment;

/**
 * 配置类
 *
 */
public class Config {
    /**
     * 最大线程数
     */
    private static final int DEFAULT_MAX_CHANNEL = 5;

    /**
     * Starts at DEFAULT_MAX_CHANNEL, and setMaxChannel stores any value it is given.
     */
    private static int maxChannel = DEFAULT_MAX_CHANNEL;

    /**
     * Stays null until setUrl is called.
     */
    private static String url;

    /**
     * 存储根目录
     */
    public static final String STORAGE_ROOT = Environment.getExternalStorageDirectory().getPath() + "/download_plugin/";

    public static int getMaxChannel() {
        return maxChannel;
    }

    public static void setMaxChannel(int maxChannel) {
        Config.maxChannel = maxChannel;
    }

    public static String getUrl() {
        return url;
    }

    public static void setUrl(String url) {
        Config.url = url;
    }
}
