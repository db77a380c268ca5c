package com.iflytek.plugin.download.config;

/**
 * 下载插件的常量
 */
public class SysCode {

    /**
     * 未指定下载目录(downloadDir)时使用的默认目录，即插件的存储根目录
     */
    public static final String DEFAULT_DOWNLOAD_DIR = Config.STORAGE_ROOT;
}
