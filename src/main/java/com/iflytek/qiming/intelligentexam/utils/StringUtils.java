/*
 * Formats the current time with a pattern the caller gives.
 */
package com.iflytek.qiming.intelligentexam.utils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 字符串工具
 */
public class StringUtils {

    /**
     * 当前时间按给定格式输出，如 "yyyy-MM-dd HH-mm-ss"
     */
    public static String getDataTime(String pattern) {
        // A new formatter is made for each call, since SimpleDateFormat is not thread-safe.
        return new SimpleDateFormat(pattern, Locale.getDefault()).format(new Date());
    }
}
