/*
 * Routes log messages through android.util.Log under the default tag "hydra" or a caller's tag. A
 * message is printed only when that tag is loggable at its level.
 */
package com.iflytek.hydra.framework;

import android.util.Log;

/**
 * @see Log
 */
public class HydraLog {

    private static final String TAG = "hydra";

    public static void d(String msg) {
        d(TAG, msg);
    }

    public static void d(String tag, String msg) {
        log(tag, msg, Log.DEBUG);
    }

    public static void w(String msg) {
        w(TAG, msg);
    }

    public static void w(String tag, String msg) {
        log(tag, msg, Log.WARN);
    }

    public static void e(String msg) {
        e(TAG, msg);
    }

    public static void e(String tag, String msg) {
        log(tag, msg, Log.ERROR);
    }

    public static void e(Throwable tr) {
        e(TAG, tr);
    }

    public static void e(String tag, Throwable tr) {
        e(tag, Log.getStackTraceString(tr));
    }

    private static void log(String tag, String msg, int level) {
        try {
            // isLoggable defaults to INFO and above, so d output stays hidden unless the tag's
            // level is raised. On older releases it throws IllegalArgumentException for tags over
            // 23 characters, and such messages are dropped.
            if (Log.isLoggable(tag, level)) {
                Log.println(level, tag, msg);
            }
        } catch (IllegalArgumentException e) {
            // Do nothing.
        }
    }

    public static void i(String tag, String message) {
        log(tag, message, Log.INFO);
    }
}
