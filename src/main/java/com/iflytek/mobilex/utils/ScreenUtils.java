/*
 * Passes screen size requests unchanged to the ScreenUtils class of the same name in another
 * package.
 */
package com.iflytek.mobilex.utils;

import android.content.Context;

public class ScreenUtils {

    /**
     * @return {宽, 高}
     * @see com.iflytek.croods.utils.ScreenUtils#getScreenSize(Context)
     */
    public static int[] getScreenSize(Context context) {
        return com.iflytek.croods.utils.ScreenUtils.getScreenSize(context);
    }
}
