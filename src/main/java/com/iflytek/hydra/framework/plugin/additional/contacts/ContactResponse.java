/*
 * Single-method callback that receives one Contact lookup result.
 */
package com.iflytek.hydra.framework.plugin.additional.contacts;

/**
 * ContactFinder的查询结果回调，在主线程执行；未找到时contact为null
 */
public interface ContactResponse {
    void onReceived(Contact contact);
}
