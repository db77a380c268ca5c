package com.iflytek.hydra.framework.plugin.additional.image;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.widget.ImageView;

import com.iflytek.mobilex.utils.StorageUtils;
import com.lzy.imagepicker.loader.ImageLoader;
import com.nostra13.universalimageloader.cache.disc.impl.UnlimitedDiskCache;
import com.nostra13.universalimageloader.cache.memory.impl.UsingFreqLimitedMemoryCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;

import java.io.File;

public class UILImageLoader implements ImageLoader {

    private static final String SCHEME_HTTP = "http";
    private static final String SCHEME_HTTPS = "https";
    /**
     * Stays null when configuration threw, so the next display call tries to build it again.
     */
    private static com.nostra13.universalimageloader.core.ImageLoader sInstance = null;

    public static com.nostra13.universalimageloader.core.ImageLoader getImageLoaderInstance(Context context) {
        if (sInstance == null) {
            sInstance = getImageLoader(context);
        }
        return sInstance;
    }

    private static com.nostra13.universalimageloader.core.ImageLoader getImageLoader(Context context) {
        com.nostra13.universalimageloader.core.ImageLoader imageLoader = null;
        try {
            File cacheDir = StorageUtils.getOwnCacheDirectory(context);
            // Images are cached in memory and on disk, scaled exactly to the target size, decoded
            // as RGB_565 at two bytes per pixel, and rotated according to EXIF.
            DisplayImageOptions defaultOptions = new DisplayImageOptions.Builder()
                    .cacheOnDisk(true).cacheInMemory(true)
                    .imageScaleType(ImageScaleType.EXACTLY)
                    .bitmapConfig(Bitmap.Config.RGB_565).considerExifParams(true).build();

            ActivityManager am = (ActivityManager)context.getApplicationContext().getSystemService(Context.ACTIVITY_SERVICE);
            // The memory class is in megabytes and the cache gets a quarter of it: 64 gives 16 MB,
            // and 66 also gives 16 because the division truncates first.
            int memClass = am.getMemoryClass();

            // 使用UnlimitedDiscCache 缓存图片无缓存时间限制
            ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(context)
                    .threadPriority(Thread.NORM_PRIORITY - 2)
                    .denyCacheImageMultipleSizesInMemory()
                    .threadPoolSize(5)
                    .defaultDisplayImageOptions(defaultOptions)
                    .tasksProcessingOrder(QueueProcessingType.LIFO).diskCache(
                            new UnlimitedDiskCache(cacheDir)).memoryCache(
                            new UsingFreqLimitedMemoryCache(memClass / 4 * 1024 * 1024)
                    ).build();

            // The library loader is a process-wide singleton, and init applies this configuration
            // to it.
            imageLoader = com.nostra13.universalimageloader.core.ImageLoader.getInstance();
            imageLoader.init(config);
        } catch (Exception ex) {

        }
        return imageLoader;
    }

    @Override
    public void displayImage(Activity activity, String path, ImageView imageView, int width, int height) {
        ImageSize size = new ImageSize(width, height);

        Uri uri = Uri.parse(path);
        String scheme = uri.getScheme();
        if (SCHEME_HTTP.equals(scheme) || SCHEME_HTTPS.equals(scheme)) {
            getImageLoaderInstance(activity).displayImage(uri.toString(), imageView, size);
        } else {
            getImageLoaderInstance(activity).displayImage("file://" + path, imageView, size);
        }
    }

    @Override
    public void clearMemoryCache() {
    }

}
