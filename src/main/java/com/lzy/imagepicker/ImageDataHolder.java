package com.lzy.imagepicker;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class ImageDataHolder {

    private static ImageDataHolder instance;

    private Map<String, ArrayList<String>> mImages = new HashMap<String, ArrayList<String>>();

    public static ImageDataHolder getInstance() {
        if (instance == null) {
            synchronized (ImageDataHolder.class) {
                if (instance == null) {
                    instance = new ImageDataHolder();
                }
            }
        }
        return instance;
    }

    public void saveImages(String folderName, ArrayList<String> list) {
        // Held until the same folder name is saved again or clearImages() runs, so the list outlives
        // the caller that saved it (a screen may read it after that caller is gone).
        mImages.put(folderName, list);
    }

    public ArrayList<String> getImages(String folderName) {
        // Returns null for a folder never saved.
        return mImages.get(folderName);
    }

    public void clearImages(){
        mImages.clear();
    }
}
