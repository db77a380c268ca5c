/*
 * Lazily created singleton that builds upload requests for a server whose base address comes from
 * a system property, and parses JSON replies into ResponseData with Gson.
 */
package com.iflytek.mobilex.uniform;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.iflytek.mobilex.uniform.domain.RequestData;
import com.iflytek.mobilex.uniform.domain.ResponseData;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 统一接口服务器：地址由系统属性 mobilex.uniform.server 设置
 */
public class ServerAPI {

    public static final String SERVER_PROPERTY = "mobilex.uniform.server";
    private static final String DEFAULT_SERVER = "http://127.0.0.1:8089";

    /**
     * volatile makes the double-checked locking in getInstance publish a fully built instance.
     */
    private static volatile ServerAPI sInstance;
    private final VolleyWrapper mVolley = new VolleyWrapper();

    public static ServerAPI getInstance() {
        if (sInstance == null) {
            synchronized (ServerAPI.class) {
                if (sInstance == null) {
                    sInstance = new ServerAPI();
                }
            }
        }
        return sInstance;
    }

    /**
     * 上传文件：表单字段 method 与 args（JSON）随文件一起提交到 服务器地址+请求路径
     */
    public void httpUpload(RequestData request, Map<String, List<File>> files,
                           VolleyWrapper.IResponseListener listener, IProgressListener progressListener) {
        Map<String, String> fields = new HashMap<String, String>();
        fields.put("method", request.getMethod());
        fields.put("args", request.getArgs().toString());
        // The property is read on every call, so a change applies to the next upload. The path is
        // appended with no separator, so one side must supply the slash.
        String url = System.getProperty(SERVER_PROPERTY, DEFAULT_SERVER) + request.getRequestPath();
        mVolley.upload(url, fields, files, listener, progressListener);
    }

    /**
     * 解析服务器应答，格式错误时返回null
     */
    public ResponseData parseResponse(String resp) {
        try {
            // Gson returns null for null or empty input, and malformed JSON is turned into null by
            // the catch, so callers must check for null.
            return new Gson().fromJson(resp, ResponseData.class);
        } catch (JsonParseException e) {
            return null;
        }
    }
}
