package com.iflytek.mobilex.uniform;

public interface IProgressListener {

    /**
     * @param progress 已上传比例，0到1
     */
    void onProgress(double progress);
}
