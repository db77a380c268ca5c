// Stand-in for the image picker library's ImagePicker (no registry serves it): the shared picker
// settings its callers set (loader, selection limit, camera entry).
package com.lzy.imagepicker;

import com.lzy.imagepicker.loader.ImageLoader;

public class ImagePicker {

    private static final ImagePicker INSTANCE = new ImagePicker();

    private ImageLoader imageLoader;
    private int selectLimit = 9;
    private boolean showCamera = true;

    public static ImagePicker getInstance() {
        return INSTANCE;
    }

    public ImageLoader getImageLoader() {
        return imageLoader;
    }

    public void setImageLoader(ImageLoader imageLoader) {
        this.imageLoader = imageLoader;
    }

    public int getSelectLimit() {
        return selectLimit;
    }

    public void setSelectLimit(int selectLimit) {
        this.selectLimit = selectLimit;
    }

    public void setShowCamera(boolean showCamera) {
        this.showCamera = showCamera;
    }
}
