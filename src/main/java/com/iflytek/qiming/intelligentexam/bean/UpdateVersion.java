/*
 * Holds one app update record as a mutable bean, with a getter and setter for each field and no
 * other logic. Nothing here validates, converts or cross-checks values, so any meaning of the
 * numeric fields or format of the string fields is left to the code that fills and reads the
 * object.
 */
package com.iflytek.qiming.intelligentexam.bean;

public class UpdateVersion {

    /**
     * String fields stay null until set, and no setter checks for null or empty input.
     */
    private String apkPath;
    private String apkSecret;
    private String buildNO;
    private String createTime;
    /**
     * devType, forceUpdate and updateIndex are plain ints that default to 0 until a setter runs,
     * so an unset record cannot be told apart from one holding 0.
     */
    private int devType;
    private int forceUpdate;
    /**
     * id is a String here, not a number.
     */
    private String id;
    private String masterNO;
    private int updateIndex;
    private String updatePromote;
    private String uploader;

    public String getApkPath() {
        return apkPath;
    }

    public void setApkPath(String apkPath) {
        this.apkPath = apkPath;
    }

    public String getApkSecret() {
        return apkSecret;
    }

    public void setApkSecret(String apkSecret) {
        this.apkSecret = apkSecret;
    }

    public String getBuildNO() {
        return buildNO;
    }

    public void setBuildNO(String buildNO) {
        this.buildNO = buildNO;
    }

    public String getCreateTime() {
        return createTime;
    }

    public void setCreateTime(String createTime) {
        this.createTime = createTime;
    }

    public int getDevType() {
        return devType;
    }

    public void setDevType(int devType) {
        this.devType = devType;
    }

    public int getForceUpdate() {
        return forceUpdate;
    }

    public void setForceUpdate(int forceUpdate) {
        this.forceUpdate = forceUpdate;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getMasterNO() {
        return masterNO;
    }

    public void setMasterNO(String masterNO) {
        this.masterNO = masterNO;
    }

    public int getUpdateIndex() {
        return updateIndex;
    }

    public void setUpdateIndex(int updateIndex) {
        this.updateIndex = updateIndex;
    }

    public String getUpdatePromote() {
        return updatePromote;
    }

    public void setUpdatePromote(String updatePromote) {
        this.updatePromote = updatePromote;
    }

    public String getUploader() {
        return uploader;
    }

    public void setUploader(String uploader) {
        this.uploader = uploader;
    }
}
