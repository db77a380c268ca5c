// Stand-in for the Aliyun OSS SDK's server-side failure: the storage's status and its answer.
package com.alibaba.sdk.android.oss;

public class ServiceException extends Exception {
    public ServiceException(int statusCode, String message) {
        super(statusCode + " " + message);
    }
}
