package com.iflytek.plugin.download.ui;

/**
 * 下载列表条目上按钮的点击回调
 */
public interface OnButtonClickListener {

    /** 点击条目的开始按钮 */
    void onItemStartClick(int position);

    /** 点击条目的暂停按钮 */
    void onItemPauseClick(int position);

    /** 点击条目的删除按钮 */
    void onItemCancelClick(int position);
}
