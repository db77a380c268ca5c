/*
 * Returns the external app cache directory, or the internal one when external storage is missing
 * or the directory cannot be created.
 */
package com.iflytek.mobilex.utils;

import android.content.Context;

import java.io.File;

public class StorageUtils {

    /**
     * 应用自己的缓存目录：外部存储可用时在外部，否则在内部
     */
    public static File getOwnCacheDirectory(Context context) {
        File dir = context.getExternalCacheDir();
        if (dir == null || (!dir.exists() && !dir.mkdirs())) {
            dir = context.getCacheDir();
        }
        return dir;
    }
}
