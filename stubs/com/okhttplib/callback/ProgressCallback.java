// Small working stand-in for com.okhttplib's callback.ProgressCallback (no registry serves okhttplib): progress of a download.
package com.okhttplib.callback;

import com.okhttplib.HttpInfo;

/**
 * Progress and end of a download; override what you need.
 */
public abstract class ProgressCallback {

    /** On the downloading thread. */
    public void onProgressAsync(int percent, long bytesWritten, long contentLength, boolean done) {
    }

    /** On the main thread; the last call (done) comes once the file is complete and closed. */
    public void onProgressMain(int percent, long bytesWritten, long contentLength, boolean done) {
    }

    /** On the main thread once the download ended; getRetCode() is HttpInfo.SUCCESS when the file is saved. */
    public void onResponseMain(String filePath, HttpInfo info) {
    }
}
