/*
 * Holds a uniform-interface answer whose private fields have no setters, so they are filled by a
 * field-name JSON mapper such as JsonUtil.fromJson.
 */
package com.iflytek.mobilex.uniform.domain;

/**
 * 统一接口应答，status为"1"表示成功
 */
public class ResponseData {

    private String status;
    private String errCode;
    private String errMsg;
    private String method;
    private String result;

    public boolean isSuccess() {
        // A null status, "0" or any other value counts as failure.
        return "1".equals(status);
    }

    public String getStatus() {
        return status;
    }

    public String getErrCode() {
        return errCode;
    }

    public String getErrMsg() {
        return errMsg;
    }

    public String getMethod() {
        return method;
    }

    public String getResult() {
        return result;
    }
}
