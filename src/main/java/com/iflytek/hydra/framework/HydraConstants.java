/*
 * Holds shared storage paths, parameter and event names passed between native and JS, and a
 * two-way mapping between Android key codes and their string names. Only the back key is mapped.
 */
package com.iflytek.hydra.framework;

import android.os.Environment;
import android.view.KeyEvent;

/**
 * Desc:
 * 常量
 */

public class HydraConstants {

    /**
     * Read once when the class loads, from the external storage directory at that moment.
     */
    public static final String SDCARD_PATH = Environment.getExternalStorageDirectory().getAbsolutePath() + "/";
    public static final String DEX_OPTIMIZED_PATH = SDCARD_PATH + "iflytek/croods/hydra/dex";
    public static final String ROOT_PATH = SDCARD_PATH + "iflytek/croods/hydra/";

    public static final String RESOURCE_PREFIX = "hydra";

    //keycode' key string
    public static final String KEY_STRING_BACK = "backbutton";

    //the params of callback data from native to js
    public static final String PARAM_KEYCODE = "keycode";
    public static final String PARAM_EVENT_TYPE = "EventType";
    public static final String PARAM_EVENT_VALUE = "EventValue";
    public static final String PARAM_ACTION = "action";

    //the event types
    public static final String EVENT_TYPE_KEY = "KeyEvent";
    public static final String EVENT_TYPE_TOUCH = "TouchEvent";

    /**
     * Any key code other than back returns null.
     */
    public static String getKeyStr(int keycode) {
        String retStr = null;
        switch (keycode) {
            case KeyEvent.KEYCODE_BACK:
                retStr = KEY_STRING_BACK;
                break;
            default:
                break;
        }
        return retStr;
    }

    /**
     * Returns -1 for any other string; a null keyStr is safe because equals is called on the
     * constant.
     */
    public static int getKeyCode(String keyStr) {
        int keycode = -1;
        if (KEY_STRING_BACK.equals(keyStr)) {
            keycode = KeyEvent.KEYCODE_BACK;
        }
        return keycode;
    }


}
