package com.iflytek.qiming.intelligentexam.utils;

import android.os.Environment;

/**
 * SD卡工具
 */
public class SdCardUtil {

    /**
     * True when external storage is mounted and has more than the given bytes free.
     */
    public static boolean canWriteData(long size) {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())
                && Environment.getExternalStorageDirectory().getUsableSpace() > size;
    }
}
