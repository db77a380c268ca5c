/*
 * Carries one uniform-interface call: createRequestData fills the method name, the arguments and
 * the calling app's package name, and the request path stays an empty string until setRequestPath
 * is called.
 */
package com.iflytek.mobilex.uniform.domain;

import android.content.Context;

import com.google.gson.JsonObject;

/**
 * 统一接口请求：接口方法名、参数和请求路径
 */
public class RequestData {

    private String method;
    private JsonObject args;
    private String requestPath = "";
    private String packageName;

    public static RequestData createRequestData(Context context, String method, JsonObject args) {
        RequestData data = new RequestData();
        data.method = method;
        // A null argument object becomes an empty JsonObject, so getArgs never returns null for
        // instances built here.
        data.args = args == null ? new JsonObject() : args;
        data.packageName = context.getPackageName();
        return data;
    }

    public void setRequestPath(String requestPath) {
        this.requestPath = requestPath;
    }

    public String getRequestPath() {
        return requestPath;
    }

    public String getMethod() {
        return method;
    }

    public JsonObject getArgs() {
        return args;
    }

    public String getPackageName() {
        return packageName;
    }
}
