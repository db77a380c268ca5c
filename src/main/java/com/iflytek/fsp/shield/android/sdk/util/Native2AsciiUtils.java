/*
 * Escapes every character above 127 as a backslash-u sequence and copies ASCII unchanged.
 */
package com.iflytek.fsp.shield.android.sdk.util;

/**
 * 把非 ASCII 字符写成 \\uXXXX，供 HTTP Header 使用
 */
public class Native2AsciiUtils {

    public static String native2Ascii(String str) {
        // A null argument throws NullPointerException here.
        StringBuilder sb = new StringBuilder(str.length());
        for (int i = 0; i < str.length(); i++) {
            char c = str.charAt(i);
            if (c > 127) {
                sb.append(String.format("\\u%04x", (int) c));
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }
}
