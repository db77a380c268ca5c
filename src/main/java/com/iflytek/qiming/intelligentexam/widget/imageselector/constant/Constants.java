/*
 * String keys and one integer result code shared as constants by the image selector widget.
 */
package com.iflytek.qiming.intelligentexam.widget.imageselector.constant;

/**
 * 常量储存类
 */

public interface Constants {
    String SELECTED = "SELECTED";
    String POSITION = "position";
    String IS_SINGLE = "is_single";
    String IS_CONFIRM = "is_confirm";
    String MAX_SELECT_COUNT = "max_select_count";
    /**
     * Hexadecimal 0x12 equals decimal 18.
     */
    int RESULT_CODE = 0x12;
}
