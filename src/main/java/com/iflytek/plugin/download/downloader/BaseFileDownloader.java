/*
 * Base for a runnable download task that keeps the task's status, size, progress and speed, and
 * delivers them to a DownloadTaskCallback on the main thread. The constructor marks the FileInfo
 * as downloading, copies its URL and directory, builds one DownloadResponse and reports the
 * initial state. Subclasses run the transfer and call callback or setDownloadStatus whenever the
 * state changes. Every report copies the four values into that single response object and posts it
 * through a main-looper Handler.
 */
package com.iflytek.plugin.download.downloader;

import android.os.Handler;
import android.os.Looper;

import com.iflytek.plugin.download.entity.DownloadResponse;
import com.iflytek.plugin.download.entity.FileInfo;
import com.iflytek.plugin.download.listener.DownloadTaskCallback;
import com.iflytek.plugin.download.storage.DbHelper;

/**
 * 下载器基类，保存下载状态并把任务信息回调到主线程
 *
 */
public abstract class BaseFileDownloader implements Runnable {

    private static final String TAG = BaseFileDownloader.class
            .getSimpleName();

    /**
     * 数据库管理类
     */
    protected DbHelper helper;

    /**
     * 下载详细信息
     */
    protected FileInfo info;

    /**
     * 下载链接
     */
    protected String mDownloadUrl;

    /**
     * 下载目录
     */
    protected String mDownloadDir;

    /**
     * 用来返回客户端下载详情的bean类
     */
    protected DownloadResponse entity;

    /**
     * 下载进度回调
     */
    protected DownloadTaskCallback downloadTaskcallback;

    /**
     * 主线程handler
     */
    protected Handler mHandler;

    /**
     * 下载状态
     */
    protected int downloadStatus;

    /**
     * 下载进度
     */
    protected float progress;

    /**
     * 下载大小
     */
    protected float downloadsize;

    /**
     * 下载速度
     */
    protected float speed;

    /**
     * FileDownloader reads this when the target name already exists: true deletes the existing
     * file, false picks a numbered name instead.
     */
    protected boolean overrideFile = false;


    public void setOverrideFile(boolean overrideFile) {
        this.overrideFile = overrideFile;
    }


    /**
     * 获取下载状态
     */
    public int getDownloadStatus() {
        return downloadStatus;
    }

    /**
     * 设置下载状态
     * 下载进度改变时，将最新任务信息通过回调返回
     *
     * @param downloadStatus 最新下载状态
     */
    public void setDownloadStatus(int downloadStatus) {
        // Reports the new status together with whatever size, progress and speed were last stored,
        // so it works as a status-only update.
        this.downloadStatus = downloadStatus;
        // 下载进度改变时，将最新任务信息通过回调返回
        callback(this.downloadStatus, this.downloadsize, this.progress,
                this.speed);
    }

    public BaseFileDownloader(FileInfo info,
                              DownloadTaskCallback downloadTaskcallback) {
        this.info = info;
        helper = DbHelper.getInstance();
        // 下载链接
        mDownloadUrl = this.info.getUrl();
        // 下载目录
        mDownloadDir = this.info.getDownloadDir();
        // 将该下载链接对应的下载详情状态改为“正在下载”
        this.info.setDownLoading(true);
        // buildEntity reads mDownloadUrl, mDownloadDir and the file name, so those must be set
        // first. The callback below also needs entity, downloadTaskcallback and mHandler, which is
        // why it comes last.
        entity = buildEntity();
        this.downloadTaskcallback = downloadTaskcallback;
        // Bound to the main looper, so listener calls run on the UI thread whichever thread
        // reports.
        mHandler = new Handler(Looper.getMainLooper());
        callback(this.downloadStatus, this.downloadsize, this.progress,
                this.speed);
    }

    /**
     * Cancels the download that's in progress.
     */
    public abstract void cancel(boolean isDeleteFile);

    public FileInfo getInfo() {
        return info;
    }

    /**
     * Status 1 is the value the subclass sets while bytes are being transferred.
     */
    public boolean isDownloading() {
        // 判断是否正在下载
        return downloadStatus == 1;
    }

    /**
     * 返回下载状态给回调
     */
    protected void callback(final int downloadStatus, final float downloadsize,
                            final float progress, final float speed) {
        // The same entity object is posted every time, so the main thread sees whatever fields it
        // holds when the runnable actually runs.
        entity.setHasDownSize(downloadsize);
        entity.setProcess(progress);
        entity.setSpeed(speed);
        entity.setStatus(downloadStatus);
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                downloadTaskcallback.callback(entity);
            }
        });
    }

    /**
     * Size is not set here, and FileDownloader may later replace the file name with the name it
     * resolves from the server.
     */
    private DownloadResponse buildEntity() {
        DownloadResponse entity = new DownloadResponse();
        entity.setUrl(mDownloadUrl);
        entity.setPath(mDownloadDir);
        entity.setFileName(info.getFileName());
        return entity;
    }
}
