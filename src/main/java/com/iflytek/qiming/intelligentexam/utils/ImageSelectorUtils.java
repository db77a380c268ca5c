package com.iflytek.qiming.intelligentexam.utils;

import android.app.Activity;
import android.content.Intent;

import com.iflytek.qiming.intelligentexam.widget.imageselector.ImageSelectorActivity;
import com.iflytek.qiming.intelligentexam.widget.imageselector.constant.Constants;

/**
 * 打开图片选择器
 */
public class ImageSelectorUtils {

    /**
     * Opens the image selector. The chosen paths come back to onActivityResult as the string list
     * extra {@link ImageSelectorActivity#SELECT_RESULT}.
     *
     * @param isSingle       单选：a tap answers at once with one path
     * @param maxSelectCount 多选时最多可选的张数
     */
    public static void openPhoto(Activity activity, int requestCode, boolean isSingle, int maxSelectCount) {
        Intent intent = new Intent(activity, ImageSelectorActivity.class);
        intent.putExtra(Constants.IS_SINGLE, isSingle);
        intent.putExtra(Constants.MAX_SELECT_COUNT, maxSelectCount);
        activity.startActivityForResult(intent, requestCode);
    }
}
