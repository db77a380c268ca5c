/*
 * Implements every xutils ProgressCallback method for a File download as doing nothing, so a
 * caller, such as one passing it to UpdataUtil.downLoadFile, can subclass it and override only the
 * events it cares about.
 */
package com.iflytek.qiming.intelligentexam.utils;

import org.xutils.common.Callback;

import java.io.File;

/**
 * xutils文件下载回调的空实现，使用者只覆写关心的方法
 */
public class DownLoadUseCallBack implements Callback.ProgressCallback<File> {

    @Override
    public void onWaiting() {
    }

    @Override
    public void onStarted() {
    }

    @Override
    public void onLoading(long total, long current, boolean isDownloading) {
    }

    @Override
    public void onSuccess(File result) {
    }

    @Override
    public void onError(Throwable ex, boolean isOnCallback) {
    }

    @Override
    public void onCancelled(Callback.CancelledException cex) {
    }

    @Override
    public void onFinished() {
    }
}
