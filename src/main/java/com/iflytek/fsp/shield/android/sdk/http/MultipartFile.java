/*
 * Immutable triple of a file to upload, the file name to declare in its part and that part's
 * content type.
 */
package com.iflytek.fsp.shield.android.sdk.http;

import java.io.File;

/**
 * multipart 请求中的一个文件
 */
public class MultipartFile {

    private final String fileName;
    private final String contentType;
    private final File file;

    public MultipartFile(String fileName, String contentType, File file) {
        this.fileName = fileName;
        this.contentType = contentType;
        this.file = file;
    }

    public String getFileName() {
        return fileName;
    }

    public String getContentType() {
        return contentType;
    }

    public File getFile() {
        return file;
    }
}
