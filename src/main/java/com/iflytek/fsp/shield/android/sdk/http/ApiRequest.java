/*
 * Mutable description of one gateway call. Scheme, method, encryption mode and group are fixed,
 * while the path can be replaced. addParam sorts headers, path parameters, query, form fields and
 * the body into insertion-ordered multi-value maps; multipart values are set only through
 * setMultiFormParams. BaseApp then sets host and port, encrypts if asked, signs through
 * RequestUtil and hands the request to ApiClient. Those steps read and rewrite it through these
 * getters and setters.
 */
package com.iflytek.fsp.shield.android.sdk.http;

import com.iflytek.fsp.shield.android.sdk.enums.Method;
import com.iflytek.fsp.shield.android.sdk.enums.ParamPosition;
import com.iflytek.fsp.shield.android.sdk.exception.SdkClientException;

import java.nio.charset.Charset;

/**
 * 一次网关请求。host 与 port 由 BaseApp 在发送前填入。
 */
public class ApiRequest {

    /**
     * cryptType 取此值时，BaseApp 用公钥加密请求体
     */
    public static final int CRYPT_TYPE_ENCRYPT = 1;

    /**
     * BaseApp compares this with "HTTPS" exactly, so any other value, lowercase "https" included,
     * selects httpPort.
     */
    private final String scheme;        // "HTTP" 或 "HTTPS"
    private final Method method;
    private String path;                // 可含 [name] 形式的路径参数占位符
    /**
     * Any value other than CRYPT_TYPE_ENCRYPT leaves the body unencrypted in BaseApp.
     */
    private final int cryptType;
    private final String groupId;
    private String host;
    /**
     * 0 until BaseApp assigns httpPort or httpsPort.
     */
    private int port;

    private MultiValueAbleHttpParams<String> headers = new MultiValueAbleHttpParams<>();
    private MultiValueAbleHttpParams<String> pathParams = new MultiValueAbleHttpParams<>();
    private MultiValueAbleHttpParams<String> querys = new MultiValueAbleHttpParams<>();
    private MultiValueAbleHttpParams<String> formParams = new MultiValueAbleHttpParams<>();
    private MultiValueAbleHttpParams<Object> multiFormParams = new MultiValueAbleHttpParams<>();
    /**
     * Null until a BODY parameter or setBody supplies it.
     */
    private byte[] body;

    public ApiRequest(String scheme, Method method, String path, int cryptType, String groupId) {
        this.scheme = scheme;
        this.method = method;
        this.path = path;
        this.cryptType = cryptType;
        this.groupId = groupId;
    }

    /**
     * 按位置加入一个参数；BODY 位置的值（UTF-8）即为请求体，名字不用。
     * 值为 null 时：必填参数抛出 SdkClientException，选填参数忽略。
     */
    public void addParam(String name, String value, ParamPosition position, boolean required) {
        // The null check comes before the position switch, so a missing optional value adds
        // nothing under any position.
        if (value == null) {
            if (required) {
                throw new SdkClientException("Missing required parameter: " + name);
            }
            return;
        }
        // A null position throws NullPointerException here, since switching on a null enum is not
        // allowed.
        switch (position) {
            case PATH:
                // Repeated names accumulate: QUERY "id" with "1" then "2" keeps both values in
                // that order.
                pathParams.append(name, value);
                break;
            case QUERY:
                querys.append(name, value);
                break;
            case HEADER:
                headers.append(name, value);
                break;
            case BODY:
                // Each BODY call replaces the previous body instead of appending.
                body = value.getBytes(Charset.forName("UTF-8"));
                break;
            default:
                // Reached only by FORM, the one position without its own case.
                formParams.append(name, value);
                break;
        }
    }

    public String getScheme() {
        return scheme;
    }

    public Method getMethod() {
        return method;
    }

    public String getPath() {
        return path;
    }

    /**
     * Replaces the path given to the constructor; scheme, method, cryptType and groupId stay
     * final.
     */
    public void setPath(String path) {
        this.path = path;
    }

    public int getCryptType() {
        return cryptType;
    }

    public String getGroupId() {
        return groupId;
    }

    public String getHost() {
        return host;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public MultiValueAbleHttpParams<String> getHeaders() {
        return headers;
    }

    public MultiValueAbleHttpParams<String> getPathParams() {
        return pathParams;
    }

    public MultiValueAbleHttpParams<String> getQuerys() {
        return querys;
    }

    public MultiValueAbleHttpParams<String> getFormParams() {
        return formParams;
    }

    /**
     * Replaces the whole map, dropping any values added earlier through addParam.
     */
    public void setFormParams(MultiValueAbleHttpParams<String> formParams) {
        this.formParams = formParams;
    }

    public MultiValueAbleHttpParams<Object> getMultiFormParams() {
        return multiFormParams;
    }

    public void setMultiFormParams(MultiValueAbleHttpParams<Object> multiFormParams) {
        this.multiFormParams = multiFormParams;
    }

    public byte[] getBody() {
        return body;
    }

    public void setBody(byte[] body) {
        this.body = body;
    }
}
