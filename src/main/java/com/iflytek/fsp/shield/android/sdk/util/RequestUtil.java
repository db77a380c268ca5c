/*
 * Turns the SDK's ApiRequest into a signed, optionally encrypted OkHttp Request, and builds the
 * JSON envelope for WebSocket messages. A caller can first pass a request through cryptRequest,
 * which hides the form, raw or multipart payload behind an RSA-wrapped random key. buildSdkRequest
 * then substitutes path parameters, adds authentication headers and signs. Finally
 * parseToOkRequest picks a body and content type and assembles the URL. Signing and URL building
 * both derive the query string from buildParamString, so the signed path matches the one sent. The
 * WebSocket helpers sign path, nonce, timestamp and app id and carry the auth fields inside the
 * JSON message rather than in HTTP headers.
 */
package com.iflytek.fsp.shield.android.sdk.util;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.iflytek.fsp.shield.android.sdk.exception.SdkClientException;
import com.iflytek.fsp.shield.android.sdk.http.ApiRequest;
import com.iflytek.fsp.shield.android.sdk.http.MultiValueAbleHttpParams;
import com.iflytek.fsp.shield.android.sdk.http.MultipartFile;
import com.iflytek.fsp.shield.android.sdk.websocket.ApiWsRequestInfo;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.List;
import java.util.UUID;

import okhttp3.Headers;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.internal.http.HttpMethod;

import okio.Buffer;
import okio.ByteString;

public class RequestUtil {
    private static final String MULTIPART_CONTENT_HEADER_KEY = "Content-Disposition";
    /**
     * Formatted with the part name only, e.g. key "meta" gives form-data; name="meta"; used for
     * raw byte[] parts, while the next constant adds a filename for MultipartFile parts.
     */
    private static final String MULTIPART_CONTENT_HEADER_STRING_VALUE = "form-data; name=\"%s\"";
    private static final String MULTIPART_CONTENT_HEADER_VALUE = "form-data; name=\"%s\";filename=\"%s\"";

    private static final String TAG = RequestUtil.class.getName();

    /**
     * 构建网关SDK请求，主要是构建签名
     */
    public static ApiRequest buildSdkRequest(ApiRequest request, String appId, String sercet, String stage) {
        // Path parameters must be substituted before signRequest runs, because the signature
        // covers request.getPath() as it stands at signing time.
        String pathWithPathParameter = combinePathParam(request.getPath(), request.getPathParams());
        request.setPath(pathWithPathParameter);

        request.getHeaders().append("S-Auth-Nonce", UUID.randomUUID().toString());
        request.getHeaders().append("S-Auth-Version", "1");
        request.getHeaders().append("S-Auth-Timestamp", ""+System.currentTimeMillis());
        request.getHeaders().append("S-Auth-GroupId", request.getGroupId());
        request.getHeaders().append("User-Agent", "ShieldAndroidSDK");
        request.getHeaders().append("S-SDK-Version", getSdkVersion());
        // The body MD5 is added only when there are no form params and the body is non-empty;
        // after cryptRequest the encrypted bytes sit in the body, so it is the ciphertext that
        // gets hashed.
        if (Util.isEmptyMap(request.getFormParams()) && Util.isNotEmptyArray(request.getBody())) {
            //POST 表单不能签名
            request.getHeaders().append("S-Content-MD5", SignUtil.md5ThenBase64(request.getBody()));
        }
        request.getHeaders().append("S-Auth-Stage", stage);
        request.getHeaders().append("S-Auth-AppId", appId);

        // 签名（在设置完下面的值后再进行签名）
        // S-Content-MD5
        // S-Auth-Nonce
        // S-Auth-Signature
        // S-Auth-AppId
        // S-Auth-Timestamp
        signRequest(request, appId, sercet);

        return request;
    }

    public static Request parseToOkRequest(ApiRequest apiRequest, Object tag) {
        String requestContentType = getContentType(apiRequest);

        RequestBody requestBody = null;
        String method = apiRequest.getMethod().getName();
        // Methods that require a body get an empty one up front so OkHttp's builder accepts them
        // even when the request carries no payload.
        if(HttpMethod.requiresRequestBody(method)){
            //post、put及patch的方法必须要有body
            requestBody = RequestBody.create(MediaType.parse(requestContentType), "");
        }
        // Payload sources are tried in a fixed order: form params first, then a non-empty raw
        // body, then multipart; only the first one present is sent.
        if (HttpMethod.permitsRequestBody(method)) {
            if (Util.isNotEmptyMap(apiRequest.getFormParams())) {
                //post表单参数
                requestBody = RequestBody.create(MediaType.parse(requestContentType), buildParamString(apiRequest.getFormParams()));

            } else if(Util.isNotEmptyArray(apiRequest.getBody())) {
                //post reuqest body
                requestBody = RequestBody.create(MediaType.parse(requestContentType), apiRequest.getBody());
            } else if (Util.isNotEmptyMap(apiRequest.getMultiFormParams())) {
                //multipart
                requestBody = createMultipartBodyBuilder(apiRequest).build();
            }
        }


        Headers.Builder headerBuilder = new Headers.Builder();
        for(String name : apiRequest.getHeaders().keySet()){
            List<String> values = apiRequest.getHeaders().get(name);
            for(String value : values){
                // Values are passed through encodeHeader because OkHttp's Headers.Builder rejects
                // non-ASCII characters in header values.
                if (apiRequest.getHeaders().get(name) != null) {
                    headerBuilder.add(name, encodeHeader(value));
                }
            }
        }


        return new Request.Builder()
                .method(apiRequest.getMethod().getName(), requestBody)
                .url(buildUrl(apiRequest))
                .headers(headerBuilder.build())
                .tag(tag)
                .build();
    }

    /**
     * Each byte[] value becomes an octet-stream part named by its key, and each MultipartFile
     * becomes a part carrying its file name and its own content type; a key with several values
     * yields several parts. Any other value type throws SdkClientException.
     */
    private static MultipartBody.Builder createMultipartBodyBuilder(ApiRequest apiRequest) {
        MultipartBody.Builder builder = new MultipartBody.Builder().setType(MultipartBody.FORM);
        MultiValueAbleHttpParams<Object> formParams = apiRequest.getMultiFormParams();
        for (String key : formParams.keySet()) {
            List<Object> values = formParams.get(key);
            for (Object value : values) {
                if (value instanceof byte[]) {
                    builder.addPart(
                            Headers.of(MULTIPART_CONTENT_HEADER_KEY, String.format(MULTIPART_CONTENT_HEADER_STRING_VALUE, key)),
                            RequestBody.create(MediaType.parse("application/octet-stream; charset=UTF-8"), (byte[])value));
                } else if (value instanceof MultipartFile) {
                    builder.addPart(
                            Headers.of(MULTIPART_CONTENT_HEADER_KEY, String.format(MULTIPART_CONTENT_HEADER_VALUE, key, ((MultipartFile) value).getFileName())),
                            RequestBody.create(MediaType.parse(((MultipartFile) value).getContentType()), ((MultipartFile) value).getFile()));
                } else {
                    throw new SdkClientException("Assemble request body error.");
                }
            }
        }
        return builder;
    }

    public static ApiRequest cryptRequest(ApiRequest request, String publicKey) {
        try {
            // 生成随机数
            String randomBytesNo = "" + RandomUtils.generateKeyRadom();

            // 用RSA算法加密随机数，随机数密文放到Http Header
            String randomKey = CryptoUtils.rsaEncode(publicKey, randomBytesNo);
            request.getHeaders().append("S-Auth-RandomKey", randomKey);

            if (Util.isNotEmptyMap(request.getFormParams())) {
                //表单参数加密
                String formParams = buildParamString(request.getFormParams());
                byte[] data = formParams.getBytes("UTF-8");
                String result = CryptoUtils.aesEncode(randomBytesNo, data);

                // Clearing the form params makes later steps treat the ciphertext as a raw body:
                // buildSdkRequest then computes S-Content-MD5 over it, and parseToOkRequest sends
                // it with the body branch.
                request.setFormParams(null);

                request.setBody(result.getBytes("UTF-8"));
            } else if(Util.isNotEmptyArray(request.getBody())) {
                //加密请求body
                String result = CryptoUtils.aesEncode(randomBytesNo, request.getBody());
                request.setBody(result.getBytes("UTF-8"));
            } else if (Util.isNotEmptyMap(request.getMultiFormParams())) {
                //加密multipart
                MultipartBody requestBody = createMultipartBodyBuilder(request).build();

                // The multipart body is serialized, boundaries included, into an okio Buffer so
                // the whole multipart payload can be encrypted as one byte array.
                Buffer b = new Buffer();
                requestBody.writeTo(b);
                byte[] data = b.readByteArray();
                String result = CryptoUtils.aesEncode(randomBytesNo, data);

                // The boundary generated by MultipartBody exists only in its content type; storing
                // that as Content-Type keeps it with the request, and getContentType returns it
                // instead of falling back to octet-stream.
                request.getHeaders().append("Content-Type", requestBody.contentType().toString());
                request.setMultiFormParams(null);
                request.setBody(result.getBytes("UTF-8"));
            }


            return request;
        } catch (Exception e) {
            throw new SdkClientException("加密失败", e);
        }
    }

    public static String combinePathParam(String path, MultiValueAbleHttpParams<String> pathParams) {
        if (pathParams == null) {
            return path;
        }
        for(String path_param : pathParams.keySet()) {
            // Every occurrence of "[name]" is replaced with that key's first value; e.g.
            // "/users/[id]/items" with id=["42","7"] becomes "/users/42/items".
            path = path.replace("[" + path_param + "]", pathParams.getFirst(path_param));
        }

        return path;
    }

    /**
     * Returns "" for a null or empty map; otherwise joins key=value pairs with "&" in keySet
     * order, URL-encoding only the value. For example, a=["x y","1"], b=["2"] gives
     * "a=x+y&a=1&b=2".
     */
    private static String buildParamString(MultiValueAbleHttpParams<String> formParams) {
        StringBuilder result = new StringBuilder();
        if (formParams == null || formParams.size() <= 0) {
            return result.toString();
        }
        try {
            boolean first = true;
            for (String key : formParams.keySet()) {
                List<String> values = formParams.get(key);
                for (String value : values) {
                    if (first) {
                        first = false;
                    } else {
                        result.append("&");
                    }
                    result.append(key).append("=").append(URLEncoder.encode(value, "UTF-8"));
                }
            }
        } catch (UnsupportedEncodingException e) {
            throw new SdkClientException(e);
        }
        return result.toString();
    }

    /**
     * 生成签名
     */
    private static void signRequest(ApiRequest request, String appId, String sercet) {
        // 签名包含Query参数
        String pathWithQuery = request.getPath();
        // The query string is built exactly as in buildUrl, so the path that is signed equals the
        // path and query in the request URL.
        String queryString = buildParamString(request.getQuerys());
        if (Util.isNotEmptyString(queryString)) {
            pathWithQuery = pathWithQuery + "?" + queryString;
        }
        String randomKey = request.getHeaders().getFirst("S-Auth-RandomKey");
        String nonce = request.getHeaders().getFirst("S-Auth-Nonce");
        String timestamp = request.getHeaders().getFirst("S-Auth-Timestamp");
        String contentMd5 = request.getHeaders().getFirst("S-Content-MD5");
        String signature = SignUtil.sign(sercet, pathWithQuery, randomKey, nonce, timestamp, appId, contentMd5);
        request.getHeaders().append("S-Auth-Signature", signature);
    }

    private static String buildUrl(ApiRequest request) {
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append(getUrlPrefix(request.getScheme()));
        stringBuilder.append(request.getHost());
        stringBuilder.append(":");
        stringBuilder.append(request.getPort());
        stringBuilder.append(request.getPath());
        String queryString = buildParamString(request.getQuerys());
        if (Util.isNotEmptyString(queryString)) {
            stringBuilder.append("?");
            stringBuilder.append(queryString);
        }
        return stringBuilder.toString();
    }


    private static String getUrlPrefix(String scheme) {
        return "HTTPS".equals(scheme) ? "https://" : "http://";
    }

    private static String getContentType(ApiRequest request) {
        // An explicit Content-Type header always wins. Otherwise any non-null body gives
        // octet-stream, then non-empty form params give urlencoded, then multipart params give
        // multipart/form-data, and JSON is the fallback.
        String contentType = request.getHeaders().getFirst("Content-Type");
        if (contentType == null) {
            if (request.getBody() != null) {
                contentType = "application/octet-stream; charset=UTF-8";
            } else if(request.getFormParams() != null && request.getFormParams().size() > 0){
                contentType = "application/x-www-form-urlencoded; charset=UTF-8";
            } else if (request.getMultiFormParams() != null && request.getMultiFormParams().size() > 0) {
                //multipart/form-data
                contentType = "multipart/form-data";
            } else {
                contentType = "application/json; charset=UTF-8";
            }

        }
        return contentType;
    }

    private static String getSdkVersion() {
        //返回sdk的版本号
        return "1.0.8";
    }

    private static String encodeHeader(String value) {
        return Native2AsciiUtils.native2Ascii(value);
    }



    public static String buildWsUrl(ApiWsRequestInfo request) {
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("ws://");
        stringBuilder.append(request.getHost());
        stringBuilder.append(":");
        stringBuilder.append(request.getPort());
        stringBuilder.append(request.getPath());
        String queryString = buildParamString(request.getQuerys());
        if (Util.isNotEmptyString(queryString)) {
            stringBuilder.append("?");
            stringBuilder.append(queryString);
        }

        return stringBuilder.toString();
    }

    /**
     * Gives the same path-plus-query string that buildWsRequestData both signs and writes into the
     * "path" field, so the signed and transmitted paths agree.
     */
    public static String buildWsPathWithQuery(ApiWsRequestInfo request) {
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append(request.getPath());
        String queryString = buildParamString(request.getQuerys());
        if (Util.isNotEmptyString(queryString)) {
            stringBuilder.append("?");
            stringBuilder.append(queryString);
        }

        return stringBuilder.toString();
    }

    public static ByteString buildWsRequestDataToByte(ByteString data, ApiWsRequestInfo requestInfo, String appSecret, String appId, String stage) {
        // Builds the JSON envelope from the frame's bytes and returns it UTF-8 encoded as a new
        // ByteString frame.
        return ByteString.encodeUtf8(buildWsRequestData(data.toByteArray(), requestInfo, appSecret, appId, stage));
    }

    public static String buildWsRequestData(byte[] data, ApiWsRequestInfo requestInfo, String appSecret, String appId, String stage) {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("terminalNo", "xxx");

        // The path includes the query string, and the query and path parameters are also sent
        // separately under "querys" and "pathParams".
        String path = buildWsPathWithQuery(requestInfo);
        jsonObject.put("path", path);
        jsonObject.put("body", JSON.toJSON(data));


        MultiValueAbleHttpParams<String> pathParams = requestInfo.getPathParams();
        MultiValueAbleHttpParams<String> querys = requestInfo.getQuerys();

        JSONObject params = new JSONObject();
        JSONObject query = new JSONObject();
        if (pathParams != null && pathParams.size() > 0) {
            params.putAll(pathParams);
        }

        if (querys != null && querys.size() > 0) {
            query.putAll(querys);
        }

        jsonObject.put("pathParams", params);
        jsonObject.put("querys", query);

        String nonce = UUID.randomUUID().toString();
        String timestamp = Long.toString(System.currentTimeMillis());
        // The WebSocket signature covers path, nonce, timestamp and app id only; the body is not
        // hashed into it, unlike the HTTP path's S-Content-MD5.
        String signature = SignUtil.signWs(appSecret, path, nonce, timestamp, appId);


        // The auth fields mirror the HTTP header names but travel inside the message under
        // "headers", with a fresh nonce and timestamp for every message built.
        JSONObject auth = new JSONObject();
        auth.put("S-Auth-Nonce", nonce);
        auth.put("S-Auth-Version", 1);
        auth.put("S-Auth-Timestamp", timestamp);
        auth.put("S-Auth-Stage", stage);
        auth.put("S-Auth-AppId", appId);
        auth.put("S-Auth-Signature", signature);

        jsonObject.put("headers", auth);

        return jsonObject.toJSONString();
    }


}
