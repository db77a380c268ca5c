/*
 * Static bitmap helpers: size probes decode only the image header, getDegree reads EXIF rotation,
 * and the rest rotate, recycle or write a compressed bitmap. Stream closing goes through
 * StreamUtils.close, so errors while closing are swallowed.
 */
package com.iflytek.mobilex.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class BitmapUtils {

    /**
     * 计算采样率：不超过maxNumOfPixels像素，且短边不小于minSideLength（-1表示不限），结果为2的幂
     */
    public static int computeSampleSize(String path, int minSideLength, int maxNumOfPixels) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        double w = options.outWidth;
        double h = options.outHeight;
        // lowerBound is the smallest factor that brings the pixel count under maxNumOfPixels; for
        // example, 4000x3000 with a cap of 1,000,000 gives ceil(sqrt(12)) = 4.
        int lowerBound = maxNumOfPixels == -1 ? 1 : (int) Math.ceil(Math.sqrt(w * h / maxNumOfPixels));
        // upperBound is the largest factor that keeps both scaled sides at least minSideLength, or
        // 128 when no side limit is set.
        int upperBound = minSideLength == -1 ? 128
                : (int) Math.min(Math.floor(w / minSideLength), Math.floor(h / minSideLength));
        // When both limits are given, the larger factor is taken.
        int initialSize = upperBound < lowerBound ? lowerBound : upperBound;
        if (maxNumOfPixels == -1 && minSideLength == -1) {
            initialSize = 1;
        } else if (minSideLength == -1) {
            initialSize = lowerBound;
        }
        int sampleSize = 1;
        // Rounds up to a power of two: 4 stays 4, while 5 steps through 1, 2 and 4 to 8.
        while (sampleSize < initialSize) {
            sampleSize <<= 1;
        }
        return sampleSize;
    }

    /**
     * EXIF中的旋转角度（0、90、180、270）
     */
    public static int getDegree(String path) {
        try {
            int orientation = new ExifInterface(path).getAttributeInt(ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_NORMAL);
            // Only the three pure rotation tags map to angles. Flipped or transposed orientations,
            // a missing tag and an unreadable file all give 0.
            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    return 90;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    return 180;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    return 270;
                default:
                    return 0;
            }
        } catch (IOException e) {
            return 0;
        }
    }

    /**
     * @return {宽, 高}，读取失败时为{0, 0}
     */
    public static int[] getImageSize(Context context, String uri) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        InputStream in = null;
        try {
            in = context.getContentResolver().openInputStream(Uri.parse(uri));
            BitmapFactory.decodeStream(in, null, options);
        } catch (IOException e) {
            return new int[]{0, 0};
        } finally {
            StreamUtils.close(in);
        }
        // A failed decode leaves the bounds at -1, which the max calls clamp to 0.
        return new int[]{Math.max(options.outWidth, 0), Math.max(options.outHeight, 0)};
    }

    public static void recycle(Bitmap bitmap) {
        if (bitmap != null && !bitmap.isRecycled()) {
            bitmap.recycle();
        }
    }

    public static Bitmap rotateBitmap(Bitmap bitmap, int degree) {
        Matrix matrix = new Matrix();
        matrix.postRotate(degree);
        // With filter set to true, the rotated pixels are smoothed. The source bitmap is not
        // recycled here.
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }

    public static boolean saveTo(String path, Bitmap bitmap, int quality, Bitmap.CompressFormat format) {
        // A maxSize of -1 turns off the shrinking loop, so the bitmap is written once at the given
        // quality.
        return saveTo(path, bitmap, quality, -1, format);
    }

    /**
     * 保存图片，maxSize（KB）为正时逐步降低质量，直到不超过maxSize
     */
    public static boolean saveTo(String path, Bitmap bitmap, int quality, float maxSize, Bitmap.CompressFormat format) {
        if (bitmap == null) {
            return false;
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        bitmap.compress(format, quality, bytes);
        // Lowers quality in steps of 10 until the output fits within maxSize KB or quality is 10
        // or below. Starting at 85, the tries go 75, 65 and so on down to 5, and the last result
        // is written even if it is still too large.
        while (maxSize > 0 && bytes.size() / 1024f > maxSize && quality > 10) {
            quality -= 10;
            bytes.reset();
            bitmap.compress(format, quality, bytes);
        }
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(path);
            // The bytes are all encoded in memory first, so the file is opened only once the final
            // bytes are known.
            bytes.writeTo(out);
            return true;
        } catch (IOException e) {
            return false;
        } finally {
            StreamUtils.close(out);
        }
    }
}
