/*
 * Copies the status, result, method and error fields of a server ResponseData into a plain object,
 * which UploadPlugin serializes with JsonUtil.toJson as its reply payload; a null input gives
 * null.
 */
package com.iflytek.hydra.framework.plugin.additional.upload;

import com.iflytek.mobilex.uniform.domain.ResponseData;

public class LaterResponse {

    public static final String SUCCESS = "1";
    private String errorCode;
    private String errorMessage;
    private String method;
    private String status;
    private String result;

    public static LaterResponse format(ResponseData data) {
        if (data == null) {
            return null;
        }
        LaterResponse response = new LaterResponse();
        response.errorCode = data.getErrCode();
        response.errorMessage = data.getErrMsg();
        response.method = data.getMethod();
        response.result = data.getResult();
        response.status = data.getStatus();
        return response;
    }
}
