/*
 * Write-only result holder for one image: path, size, modification time, EXIF map and pixel
 * dimensions. Values are stored as given and nothing here checks them.
 */
package com.iflytek.hydra.framework.plugin.additional.image;

import java.util.Map;

/**
 * 图片处理结果，以JSON返回给页面
 */
public class Response {

    private String filePath;
    private long fileSize;
    private long modifyTime;
    /**
     * A raw Map, so any key and value types pass through to the JSON as they are.
     */
    private Map exifInfo;
    private int imageWidth;
    private int imageHeight;

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public void setFileSize(long fileSize) {
        this.fileSize = fileSize;
    }

    public void setModifyTime(long modifyTime) {
        this.modifyTime = modifyTime;
    }

    public void setExifInfo(Map exifInfo) {
        this.exifInfo = exifInfo;
    }

    public void setImageWidth(int imageWidth) {
        this.imageWidth = imageWidth;
    }

    public void setImageHeight(int imageHeight) {
        this.imageHeight = imageHeight;
    }
}
