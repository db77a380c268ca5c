/*
 * HTTP methods for gateway requests; getName returns the constant name as written, e.g. DELETE
 * gives "DELETE".
 */
package com.iflytek.fsp.shield.android.sdk.enums;

/**
 * 网关请求的HTTP方法
 */
public enum Method {
    GET, POST, PUT, PATCH, DELETE, HEAD;

    /**
     * HTTP方法名，如 "POST"
     */
    public String getName() {
        return name();
    }
}
