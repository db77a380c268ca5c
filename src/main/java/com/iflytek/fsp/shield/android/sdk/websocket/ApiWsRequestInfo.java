/*
 * Holds the description of one WebSocket request: the path, auth type and group id are fixed at
 * construction, while host, port, path parameters and query parameters are filled in later. Both
 * parameter collections start empty, so addPathParams and addQuery can append at once. Passing
 * null to setPathParams or setQuerys makes a later append throw NullPointerException. The getters
 * return the held collections themselves, so changes made through them change this request.
 */
package com.iflytek.fsp.shield.android.sdk.websocket;

import com.iflytek.fsp.shield.android.sdk.http.MultiValueAbleHttpParams;

import java.io.Serializable;

/**
 * Desc: WebSocket请求信息
 */

public final  class ApiWsRequestInfo implements Serializable, Cloneable {

    private static final long serialVersionUID = 5736536680650635945L;

    /**
     * 主机地址
     */
    private String host;

    /**
     * 端口号
     */
    private int port;
    /**
     * 请求路径参数
     */
    private MultiValueAbleHttpParams<String> pathParams = new MultiValueAbleHttpParams<>();
    /**
     * 请求报文Querys
     */
    private MultiValueAbleHttpParams<String> querys = new MultiValueAbleHttpParams<>();

    private String groupId;      // groupId
    private int authType;        // auth_type
    /**
     * setPath replaces this value, and BaseWsApp.sendRequest stores here the path already combined
     * with the path parameters, so after a connect it no longer holds only the fixed part.
     */
    private String path;          // 接口非动态部分，不带参数列表

    public ApiWsRequestInfo(String path, int authType, String groupId) {
        this.path = path;
        this.authType = authType;
        this.groupId = groupId;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public void setPort(int port) {
        this.port = port;
    }

    /**
     * Appends rather than replaces, so the same key can carry several values.
     */
    public void addPathParams(String key, String value) {
        pathParams.append(key, value);
    }

    public void addQuery(String key, String value) {
        querys.append(key, value);
    }

    public void setPathParams(MultiValueAbleHttpParams<String> pathParams) {
        this.pathParams = pathParams;
    }

    public void setQuerys(MultiValueAbleHttpParams<String> querys) {
        this.querys = querys;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getHost() {
        return host;
    }

    public int getPort() {
        return port;
    }

    public String getGroupId() {
        return groupId;
    }

    public int getAuthType() {
        return authType;
    }

    public String getPath() {
        return path;
    }

    public MultiValueAbleHttpParams<String> getPathParams() {
        return pathParams;
    }

    public MultiValueAbleHttpParams<String> getQuerys() {
        return querys;
    }

}
