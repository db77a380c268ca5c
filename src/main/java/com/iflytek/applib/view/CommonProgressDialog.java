/*
 * ProgressDialog subclass with no behaviour of its own; all setup uses the inherited setters.
 */
package com.iflytek.applib.view;

import android.app.ProgressDialog;
import android.content.Context;

/**
 * 下载进度对话框（setProgressStyle(STYLE_HORIZONTAL) 为水平进度条，满值100）
 */
public class CommonProgressDialog extends ProgressDialog {

    public CommonProgressDialog(Context context) {
        super(context);
    }
}
