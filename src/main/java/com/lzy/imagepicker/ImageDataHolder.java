package com.lzy.imagepicker;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class ImageDataHolder {

    private static ImageDataHolder instance;

    private Map<String, WeakReference<ArrayList<String>>> mImages =
            new HashMap<String, WeakReference<ArrayList<String>>>();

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
        // Held weakly, so the list lives only while the caller keeps it; saving under an existing
        // folder name replaces the earlier entry.
        mImages.put(folderName, new WeakReference<ArrayList<String>>(list));
    }

    public ArrayList<String> getImages(String folderName) {
        WeakReference<ArrayList<String>> weakReference = mImages.get(folderName);
        // Returns null for a folder never saved or once the list has been collected.
        return weakReference == null ? null : weakReference.get();
    }

    public void clearImages(){
        mImages.clear();
    }
}
