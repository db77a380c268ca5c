/*
 * LinkedHashMap from a name to its list of values. Iteration follows the order in which names were
 * first added, and each name's values keep their append order.
 */
package com.iflytek.fsp.shield.android.sdk.http;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * 一个名字可对应多个值的参数表（Header、Query、表单等），保持加入顺序
 */
public class MultiValueAbleHttpParams<T> extends LinkedHashMap<String, List<T>> {

    private static final long serialVersionUID = 1L;

    /**
     * 在该名字已有的值后追加一个值
     */
    public void append(String key, T value) {
        List<T> values = get(key);
        if (values == null) {
            // The first value for a name creates its list and later values reuse it:
            // append("a","1") then append("a","2") gives a=[1, 2], and getFirst("a") gives "1".
            values = new ArrayList<>();
            put(key, values);
        }
        values.add(value);
    }

    /**
     * 该名字的第一个值，没有时为 null
     */
    public T getFirst(String key) {
        List<T> values = get(key);
        // Absent names and empty lists both yield null.
        return values == null || values.isEmpty() ? null : values.get(0);
    }
}
