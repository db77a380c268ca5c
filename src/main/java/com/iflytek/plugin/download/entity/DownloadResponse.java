/*
 * Holds one download's display state: URL, file name, progress, speed, total and downloaded size,
 * local path, a numeric status code and a list-selection flag. Each float setter passes its value
 * through DownloadUtils.keepTwoDecimal before storing it, and the getters return the stored value
 * unchanged.
 */
package com.iflytek.plugin.download.entity;

import com.iflytek.plugin.download.util.DownloadUtils;

public class DownloadResponse{
    private String url;
    /**
     * Marked transient, so default Java serialization leaves it out; the list adapter reads it to
     * set the choice icon's selected state.
     */
    private transient boolean selected;
    private String fileName;//文件名称
    private float process;//百分比进度
    private float speed;//下载速度
    private float size;//下载文件大小
    private float hasDownSize;//已下载大小
    private String path;
    /**
     * Status code read by the list adapter to pick each row's layout, using the same codes that
     * DownLoaderManger assigns.
     */
    private int downloadStatus;
    /**
     * Public and written directly rather than through an accessor; starts as false.
     */
    public boolean finished = false;

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public String getFileName() {
        return fileName;
    }
    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public float getProcess() {
        return process;
    }

    public void setProcess(float process) {
        this.process = DownloadUtils.keepTwoDecimal(process);
    }

    public float getSpeed() {
        return speed;
    }

    public void setSpeed(float speed) {
        this.speed = DownloadUtils.keepTwoDecimal(speed);
    }

    public float getSize() {
        return size;
    }

    public void setSize(float size) {
        this.size = DownloadUtils.keepTwoDecimal(size);
    }

    public float getHasDownSize() {
        return hasDownSize;
    }

    public void setHasDownSize(float hasDownSize) {
        this.hasDownSize = DownloadUtils.keepTwoDecimal(hasDownSize);
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    /**
     * getStatus and setStatus read and write downloadStatus, even though the names differ.
     */
    public int getStatus() {
        return downloadStatus;
    }

    public void setStatus(int state) {
        this.downloadStatus = state;
    }

    @Override
    public String toString() {
        // Leaves out url, path, selected and finished.
        return "DownloadResponse{" +
                "fileName='" + fileName + '\'' +
                ", process=" + process +
                ", speed=" + speed +
                ", size=" + size +
                ", hasDownSize=" + hasDownSize +
                ", downloadStatus=" + downloadStatus +
                '}';
    }
}
