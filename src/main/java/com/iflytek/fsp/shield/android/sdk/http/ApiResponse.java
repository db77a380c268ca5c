/*
 * Immutable result that ApiClient builds from an OkHttp response. It holds the status code and
 * reason, the raw Content-Type header, all headers as name-to-list maps, the declared charset and
 * the fully read body bytes.
 */
package com.iflytek.fsp.shield.android.sdk.http;

import java.nio.charset.Charset;
import java.util.List;
import java.util.Map;

/**
 * 网关的响应
 */
public class ApiResponse {

    private final int statusCode;
    private final String statusReasonPhrase;
    private final String contentType;
    private final Map<String, List<String>> headers;
    private final Charset charset;
    private final byte[] body;

    public ApiResponse(int statusCode, String statusReasonPhrase, String contentType,
                       Map<String, List<String>> headers, Charset charset, byte[] body) {
        this.statusCode = statusCode;
        this.statusReasonPhrase = statusReasonPhrase;
        this.contentType = contentType;
        // The map and array are stored as given, so the getters return the same objects ApiClient
        // passed in.
        this.headers = headers;
        this.charset = charset;
        this.body = body;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public String getStatusReasonPhrase() {
        return statusReasonPhrase;
    }

    public String getContentType() {
        // Raw header text, or null when absent; the charset is parsed out separately.
        return contentType;
    }

    public Map<String, List<String>> getHeaders() {
        return headers;
    }

    /**
     * Content-Type 中声明的字符集，未声明时为 null
     */
    public Charset getCharset() {
        return charset;
    }

    public byte[] getBody() {
        return body;
    }
}
