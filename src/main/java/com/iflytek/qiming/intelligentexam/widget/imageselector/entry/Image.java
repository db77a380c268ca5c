/*
 * Holds one image's path (a local path or web address), time and name in final fields set once by
 * the constructor; only the path has a getter, and the class is Serializable.
 */
package com.iflytek.qiming.intelligentexam.widget.imageselector.entry;

import java.io.Serializable;

/**
 * 图片实体：路径（本地路径或网址）、时间和名称
 */
public class Image implements Serializable {
    private final String path;
    private final long time;
    private final String name;

    public Image(String path, long time, String name) {
        this.path = path;
        this.time = time;
        this.name = name;
    }

    public String getPath() {
        return path;
    }
}
