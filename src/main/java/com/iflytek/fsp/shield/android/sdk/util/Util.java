/*
 * Null-or-empty checks for maps, byte arrays and strings; each treats null the same as an empty
 * value, so callers need no separate null test.
 */
package com.iflytek.fsp.shield.android.sdk.util;

import java.util.Map;

/**
 * 空值判断
 */
public class Util {

    public static boolean isEmptyMap(Map<?, ?> map) {
        return map == null || map.isEmpty();
    }

    public static boolean isNotEmptyMap(Map<?, ?> map) {
        return !isEmptyMap(map);
    }

    public static boolean isNotEmptyArray(byte[] array) {
        return array != null && array.length > 0;
    }

    public static boolean isNotEmptyString(String str) {
        return str != null && str.length() > 0;
    }
}
