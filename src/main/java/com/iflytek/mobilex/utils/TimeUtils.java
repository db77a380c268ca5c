/*
 * Formats epoch milliseconds in the default time zone. A new formatter is made per call because
 * SimpleDateFormat is not thread-safe.
 */
package com.iflytek.mobilex.utils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class TimeUtils {

    /**
     * 毫秒时间戳转为 yyyy-MM-dd HH:mm:ss
     */
    public static String getTime(long millis) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date(millis));
    }
}
