/*
 * Static logging facade over android.util.Log whose output is gated by the current Builder
 * settings. init swaps in a new Builder, marks the logger as initialised and can chain a crash
 * handler. Every level method checks enabled() before writing and turns a null message into the
 * text null.
 */
package com.iflytek.logger;

import android.util.Log;

/**
 * 统一日志：init之前按Builder默认值输出，globalEnable为false时不输出。
 */
public class UnicLog {

    /**
     * A default Builder lets enabled() work before init is called.
     */
    private static Builder sConfig = new Builder();

    public static class Builder {
        private boolean nativeEnableIfNotInit = true;
        private boolean crashLogEnable;
        private boolean globalEnable = true;

        /**
         * 未初始化时是否输出到系统日志
         */
        public Builder setNativeEnableIfNotInit(boolean enable) {
            nativeEnableIfNotInit = enable;
            return this;
        }

        /**
         * 是否记录未捕获的异常
         */
        public Builder setCrashLogEnable(boolean enable) {
            crashLogEnable = enable;
            return this;
        }

        public Builder setGlobalEnable(boolean enable) {
            globalEnable = enable;
            return this;
        }
    }

    private static boolean sInit;

    public static synchronized void init(Builder builder) {
        sConfig = builder;
        sInit = true;
        if (builder.crashLogEnable) {
            final Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
            // The new handler logs under the tag crash and then calls the handler it replaced.
            // Each init with crashLogEnable wraps the current handler again, so two such calls log
            // every crash twice.
            Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
                @Override
                public void uncaughtException(Thread t, Throwable e) {
                    Log.e("crash", t.getName(), e);
                    if (previous != null) {
                        previous.uncaughtException(t, e);
                    }
                }
            });
        }
    }

    private static boolean enabled() {
        // With globalEnable false nothing is logged; with it true, output before init depends on
        // nativeEnableIfNotInit, and after init it is always on.
        return sConfig.globalEnable && (sInit || sConfig.nativeEnableIfNotInit);
    }

    public static void i(String tag, String msg) {
        if (enabled()) {
            Log.i(tag, String.valueOf(msg));
        }
    }

    public static void w(String tag, String msg) {
        if (enabled()) {
            Log.w(tag, String.valueOf(msg));
        }
    }

    public static void w(String tag, String msg, Throwable tr) {
        if (enabled()) {
            Log.w(tag, String.valueOf(msg), tr);
        }
    }

    public static void e(String tag, String msg) {
        if (enabled()) {
            Log.e(tag, String.valueOf(msg));
        }
    }

    public static void e(String tag, String msg, Throwable tr) {
        if (enabled()) {
            Log.e(tag, String.valueOf(msg), tr);
        }
    }
}
