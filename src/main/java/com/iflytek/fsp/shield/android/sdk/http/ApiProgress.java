/*
 * Immutable snapshot built by ApiClient after each read; currentBytes is the running total so far,
 * not the chunk size.
 */
package com.iflytek.fsp.shield.android.sdk.http;

/**
 * 响应体的下载进度（字节）；总长未知时 totalBytes 为 -1
 */
public class ApiProgress {

    public final long currentBytes;
    public final long totalBytes;

    public ApiProgress(long currentBytes, long totalBytes) {
        this.currentBytes = currentBytes;
        this.totalBytes = totalBytes;
    }
}
