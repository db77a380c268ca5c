// Small working stand-in for com.okhttplib's HttpInfo (no registry serves okhttplib): one request and, once done, its outcome.
package com.okhttplib;

import com.okhttplib.callback.ProgressCallback;

import java.util.LinkedHashMap;
import java.util.Map;

public class HttpInfo {

    public static final int SUCCESS = 1;
    public static final int FAILURE = 2;
    /** Request type of setRequestType: form POST; anything else is a GET with the params in the query. */
    public static final int POST = 1;

    final String url;
    final int requestType;
    final Map<String, String> params;
    final String downloadUrl;
    final String saveDir;
    final String saveName;
    final ProgressCallback progressCallback;
    private int retCode;
    private String retDetail;

    private HttpInfo(Builder b) {
        url = b.url;
        requestType = b.requestType;
        params = b.params;
        downloadUrl = b.downloadUrl;
        saveDir = b.saveDir;
        saveName = b.saveName;
        progressCallback = b.progressCallback;
    }

    public static Builder Builder() {
        return new Builder();
    }

    /** SUCCESS (1) or FAILURE. */
    public int getRetCode() {
        return retCode;
    }

    /** The answer's body on success, else the reason of the failure. */
    public String getRetDetail() {
        return retDetail;
    }

    void setResult(int code, String detail) {
        retCode = code;
        retDetail = detail;
    }

    public static class Builder {
        private String url;
        private int requestType;
        private final Map<String, String> params = new LinkedHashMap<>();
        private String downloadUrl;
        private String saveDir;
        private String saveName;
        private ProgressCallback progressCallback;

        public Builder setUrl(String url) {
            this.url = url;
            return this;
        }

        public Builder setRequestType(int requestType) {
            this.requestType = requestType;
            return this;
        }

        public Builder addParam(String key, String value) {
            params.put(key, value);
            return this;
        }

        /** The file to download (one per request); saveDir null means the configured download dir. */
        public Builder addDownloadFile(String url, String saveDir, String saveName, ProgressCallback callback) {
            this.downloadUrl = url;
            this.saveDir = saveDir;
            this.saveName = saveName;
            this.progressCallback = callback;
            return this;
        }

        public HttpInfo build() {
            return new HttpInfo(this);
        }
    }
}
