// Small working stand-in for the bither libjpeg NativeUtil: plain Android Bitmap/ExifInterface code instead of native libjpeg.
package net.bither.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public class NativeUtil {
    private static final int QUALITY = 80;

    /**
     * Writes the bitmap to the file as a JPEG.
     */
    public static void compressBitmap(Bitmap bitmap, String fileName) throws IOException {
        try (FileOutputStream out = new FileOutputStream(fileName)) {
            if (!bitmap.compress(Bitmap.CompressFormat.JPEG, QUALITY, out)) {
                throw new IOException("JPEG compression failed: " + fileName);
            }
        }
    }

    /**
     * Decodes the file; null when it is not an image, IOException when it cannot be read. With rotate, the picture is turned
     * upright by its EXIF orientation.
     */
    public static Bitmap getBitmapFromFile(String path, boolean rotate) throws IOException {
        Bitmap bitmap;
        try (FileInputStream in = new FileInputStream(path)) {
            bitmap = BitmapFactory.decodeStream(in);
        }
        if (bitmap == null || !rotate) {
            return bitmap;
        }
        int degrees;
        switch (new ExifInterface(path).getAttributeInt(ExifInterface.TAG_ORIENTATION,
                ExifInterface.ORIENTATION_NORMAL)) {
            case ExifInterface.ORIENTATION_ROTATE_90:
                degrees = 90;
                break;
            case ExifInterface.ORIENTATION_ROTATE_180:
                degrees = 180;
                break;
            case ExifInterface.ORIENTATION_ROTATE_270:
                degrees = 270;
                break;
            default:
                return bitmap;
        }
        Matrix matrix = new Matrix();
        matrix.postRotate(degrees);
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }
}
