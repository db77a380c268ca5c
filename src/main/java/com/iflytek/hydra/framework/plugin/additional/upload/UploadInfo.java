/*
 * Collects the files to upload, grouped by form key, along with one state code. The code is 0 for
 * success, or STATE_FILE_NOT_EXIST or STATE_FILE_OVER_LIMIT with the offending path as the
 * message.
 */
package com.iflytek.hydra.framework.plugin.additional.upload;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class UploadInfo {

    public static final int STATE_FILE_NOT_EXIST = 1;
    public static final int STATE_FILE_OVER_LIMIT = 2;
    private int infoState = 0;
    private String errorMsg;
    private Map<String, List<File>> files = new HashMap<>();

    public boolean isSuccess() {
        return infoState == 0;
    }

    public void overSize(String errorMessage) {
        setResultInfo(STATE_FILE_OVER_LIMIT, errorMessage);
    }

    public void notExist(String errorMessage) {
        setResultInfo(STATE_FILE_NOT_EXIST, errorMessage);
    }

    /**
     * Overwrites any earlier state, so when several checks fail, the last one decides the reported
     * error.
     */
    public void setResultInfo(int infoState, String errorMessage) {
        this.infoState = infoState;
        this.errorMsg = errorMessage;
    }

    public int getInfoState() {
        return infoState;
    }

    public String getErrorMsg() {
        return errorMsg;
    }

    public Map<String, List<File>> getFiles() {
        return files;
    }

    public void addFiles(String key, List<File> files) {
        // A repeated key replaces the earlier list rather than adding to it.
        this.files.put(key, files);
    }
}
