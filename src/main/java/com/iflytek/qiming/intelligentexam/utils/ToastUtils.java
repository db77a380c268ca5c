/*
 * Shows short toasts through the application context, so no activity is needed.
 */
package com.iflytek.qiming.intelligentexam.utils;

import android.widget.Toast;

import com.iflytek.qiming.intelligentexam.global.ExamApplication;

/**
 * Toast工具，使用应用的Context
 */
public class ToastUtils {

    public static void showShort(String msg) {
        // Toast needs a thread with a Looper, usually the main thread.
        Toast.makeText(ExamApplication.getContext(), msg, Toast.LENGTH_SHORT).show();
    }

    /**
     * 网络异常提示
     */
    public static void showErrorToast() {
        showShort("网络连接不可用，请检查网络设置");
    }
}
