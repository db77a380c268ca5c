/*
 * Media display helpers: screen size via ScreenUtils, and formatting of millisecond positions as
 * clock text.
 */
package com.iflytek.croods.video;

import android.content.Context;

import com.iflytek.croods.utils.ScreenUtils;

import java.util.Locale;

public class VideoUtil {

    public static int[] getScreenSize(Context context) {
        return ScreenUtils.getScreenSize(context);
    }

    /**
     * 毫秒转为 mm:ss，超过一小时为 h:mm:ss
     */
    public static String getTimeDisplayString(int millis) {
        // Negatives clamp to 0 and show "00:00"; 3725000 ms is 3725 s, i.e. 1 h 2 min 5 s, shown
        // as "1:02:05"; 65000 gives "01:05".
        int totalSeconds = Math.max(millis, 0) / 1000;
        int hours = totalSeconds / 3600;
        int minutes = totalSeconds / 60 % 60;
        int seconds = totalSeconds % 60;
        if (hours > 0) {
            // Locale.US keeps ASCII digits whatever the device locale.
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds);
        }
        return String.format(Locale.US, "%02d:%02d", minutes, seconds);
    }
}
