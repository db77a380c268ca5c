/*
 * Carries the update service's network settings in a nested Builder whose fields start with
 * defaults. Getters expose every value, and setReadTimeout returns the builder so calls can be
 * chained.
 */
package com.iflytek.applib.util;

import com.iflytek.applib.config.EnvironmentPath;

import java.io.File;

/**
 * 网络请求设置，见 AppReleaseService.init(Context, Builder)
 */
public class RequestUtil {

    /**
     * 各项设置及默认值；超时以秒计，cacheType 为 0 时不缓存
     */
    public static class Builder {
        /**
         * Each timeout defaults to 30 seconds.
         */
        private int connectTimeout = 30;
        private int writeTimeout = 30;
        private int readTimeout = 30;
        /**
         * 10 * 1024 * 1024 = 10485760 bytes.
         */
        private int maxCacheSize = 10 * 1024 * 1024;
        private int cacheType;
        private String httpLogTAG = "AppRelease";
        private boolean showHttpLog;
        private boolean showLifecycleLog;
        private boolean retryOnConnectionFailure = true;
        /**
         * Null by default.
         */
        private File cachedDir;
        /**
         * Copied from EnvironmentPath when the Builder is created, so later changes to that static
         * field do not reach an existing Builder; the value ends with a separator, so a file name
         * can be appended directly.
         */
        private String downloadFileDir = EnvironmentPath.downloadFileDir;
        /**
         * Both encodings default to UTF-8.
         */
        private String responseEncoding = "UTF-8";
        private String requestEncoding = "UTF-8";
        private String httpsCertificate;

        public int getConnectTimeout() {
            return connectTimeout;
        }

        public int getWriteTimeout() {
            return writeTimeout;
        }

        public int getReadTimeout() {
            return readTimeout;
        }

        /**
         * In seconds, like the other timeouts.
         */
        public Builder setReadTimeout(int readTimeout) {
            this.readTimeout = readTimeout;
            return this;
        }

        public int getMaxCacheSize() {
            return maxCacheSize;
        }

        public int getCacheType() {
            return cacheType;
        }

        public String getHttpLogTAG() {
            return httpLogTAG;
        }

        public boolean isShowHttpLog() {
            return showHttpLog;
        }

        public boolean isShowLifecycleLog() {
            return showLifecycleLog;
        }

        public boolean isRetryOnConnectionFailure() {
            return retryOnConnectionFailure;
        }

        public File getCachedDir() {
            return cachedDir;
        }

        public String getDownloadFileDir() {
            return downloadFileDir;
        }

        public String getResponseEncoding() {
            return responseEncoding;
        }

        public String getRequestEncoding() {
            return requestEncoding;
        }

        /** 仅信任的证书文件路径，null 为系统默认 */
        public String getHttpsCertificate() {
            return httpsCertificate;
        }
    }
}
