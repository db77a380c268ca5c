package com.iflytek.qiming.intelligentexam.utils;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

/**
 * 图片处理工具
 */
public class ImageUtil {

    /**
     * 灰度图：a new bitmap of the same size with the colour saturation taken out
     */
    public static Bitmap getGrayBitmap(Bitmap src) {
        Bitmap gray = Bitmap.createBitmap(src.getWidth(), src.getHeight(), Bitmap.Config.ARGB_8888);
        ColorMatrix matrix = new ColorMatrix();
        matrix.setSaturation(0);
        Paint paint = new Paint();
        paint.setColorFilter(new ColorMatrixColorFilter(matrix));
        new Canvas(gray).drawBitmap(src, 0, 0, paint);
        return gray;
    }

    /**
     * Loads a local path or a web address into the view in the background (Universal Image
     * Loader, set up on first use).
     */
    public static void displayImage(ImageView view, String path) {
        ImageLoader loader = ImageLoader.getInstance();
        if (!loader.isInited()) {
            loader.init(ImageLoaderConfiguration.createDefault(view.getContext().getApplicationContext()));
        }
        loader.displayImage(path.startsWith("/") ? "file://" + path : path, view);
    }
}
