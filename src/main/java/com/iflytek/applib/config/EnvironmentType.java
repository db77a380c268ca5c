/*
 * Chooses between the release and test update-service environments.
 */
package com.iflytek.applib.config;

/**
 * 更新服务的环境：正式或测试
 */
public enum EnvironmentType {
    RELEASE,
    TEST
}
