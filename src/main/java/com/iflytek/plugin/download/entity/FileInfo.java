/*
 * Holds one download task's state, which DbHelper writes as a table row and rebuilds from one. The
 * file name starts as the URL's last path segment and can be replaced later.
 */
package com.iflytek.plugin.download.entity;

import android.net.Uri;

/**
 * 一个下载任务的记录，DbHelper 按 url 存为一行：文件名、下载目录、总长度、已下载长度、状态
 */
public class FileInfo {

    private String url;
    /** 链接路径的最后一段，连接后换成服务器给出的文件名 */
    private String fileName;
    private String downloadDir;
    /** 文件总长度，字节 */
    private long length;
    /** 已写入的字节数，续传时从这里开始 */
    private long finished;
    /** 0 连接中，1 下载中，2 完成，3 失败，4 取消，5 暂停 */
    private int status;
    /**
     * Has a setter but no getter here and is not among the stored columns.
     */
    private boolean downLoading;

    public FileInfo(String url, String downloadDir) {
        this.url = url;
        this.downloadDir = downloadDir;
        // A URL with no path, such as a bare host, gives null here, so fileName can start out
        // null.
        this.fileName = Uri.parse(url).getLastPathSegment();
    }

    public String getUrl() {
        return url;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getDownloadDir() {
        return downloadDir;
    }

    public void setDownloadDir(String downloadDir) {
        this.downloadDir = downloadDir;
    }

    public long getLength() {
        return length;
    }

    public void setLength(long length) {
        this.length = length;
    }

    public long getFinished() {
        return finished;
    }

    public void setFinished(long finished) {
        this.finished = finished;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public void setDownLoading(boolean downLoading) {
        this.downLoading = downLoading;
    }
}
