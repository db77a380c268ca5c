/*
 * Unchecked, so BaseApp.asyncInvoke and SignUtil throw it without a throws clause; the
 * constructors take a message, a message with cause, or a cause alone.
 */
package com.iflytek.fsp.shield.android.sdk.exception;

/**
 * 网关SDK在客户端一侧的错误（组装、签名或加密请求失败）
 */
public class SdkClientException extends RuntimeException {

    public SdkClientException(String message) {
        super(message);
    }

    public SdkClientException(String message, Throwable cause) {
        super(message, cause);
    }

    public SdkClientException(Throwable cause) {
        super(cause);
    }
}
