package com.iflytek.qiming.intelligentexam.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.UUID;

/**
 * 文件工具
 */
public class FileUtil {
    private static final String TAG = "FileUtil";

    /**
     * The app's external files folder of the given name, created if missing. Without external
     * storage the folder lies under the internal files folder.
     */
    public static File getExternalFilesDir(Context context, String name) {
        File dir = context.getExternalFilesDir(name);
        if (dir == null) {
            dir = new File(context.getFilesDir(), name);
        }
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return dir;
    }

    /**
     * 临时图片目录（裁剪结果等）
     */
    public static String getDirPicTemp(Context context) {
        return getExternalFilesDir(context, "pic_temp").getAbsolutePath();
    }

    /**
     * 随机的jpg文件名
     */
    public static String getRandomJpgName() {
        return UUID.randomUUID() + ".jpg";
    }

    /**
     * Writes the bitmap to the path as a JPEG; false when it could not be written.
     */
    public static boolean saveBitmap(Bitmap bitmap, String path) {
        try (FileOutputStream out = new FileOutputStream(path)) {
            return bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        } catch (IOException e) {
            Log.e(TAG, "saveBitmap: " + path, e);
            return false;
        }
    }
}
