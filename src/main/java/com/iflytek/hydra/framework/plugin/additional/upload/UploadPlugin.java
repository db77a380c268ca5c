/*
 * Handles the JavaScript "upload" call. It checks the network and the parameters, resolves the
 * paths in the "files" argument into local files, and posts them with the optional "formData"
 * fields to the server's /rest/upload path. parseFiles turns the files JSON into an UploadInfo,
 * whose state decides whether the call stops with FILE_NOT_FOUND or FILE_SIZE_OVER_LIMIT.
 * sendUploadRequest hands the request to the shared ServerAPI instance. It then answers the
 * JsMessage asynchronously from its listener with the server reply wrapped as LaterResponse JSON.
 */
package com.iflytek.hydra.framework.plugin.additional.upload;

import android.content.Context;

import com.google.gson.JsonObject;
import com.iflytek.hydra.framework.HydraEngine;
import com.iflytek.hydra.framework.HydraLog;
import com.iflytek.hydra.framework.HydraPlugin;
import com.iflytek.hydra.framework.bridge.JsMessage;
import com.iflytek.hydra.framework.bridge.JsResult;
import com.iflytek.hydra.framework.utils.UriUtil;
import com.iflytek.logger.UnicLog;
import com.iflytek.mobilex.uniform.IProgressListener;
import com.iflytek.mobilex.uniform.ServerAPI;
import com.iflytek.mobilex.uniform.VolleyWrapper;
import com.iflytek.mobilex.uniform.domain.RequestData;
import com.iflytek.mobilex.uniform.domain.ResponseData;
import com.iflytek.mobilex.utils.JsonUtil;
import com.iflytek.mobilex.utils.NetworkUtils;
import com.iflytek.mobilex.volley.NoConnectionError;
import com.iflytek.mobilex.volley.TimeoutError;
import com.iflytek.mobilex.volley.VolleyError;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UploadPlugin extends HydraPlugin {

    private static final String PLUGIN_NAME = "UploadPlugin";
    private static final String PARAM_METHOD = "method";
    private static final String PARAM_FORM_DATA = "formData";
    private static final String PARAM_FILES = "files";
    /**
     * Size limit in kilobytes, compared against each file's length divided by 1024.
     */
    private static final String PARAM_LIMIT = "fileSizeLimit";
    private static final String METHOD_UPLOAD = "upload";

    public UploadPlugin(HydraEngine engine) {
        super(engine);
    }

    public void upload(final JsMessage jsMessage) throws JSONException {
        JSONObject params = jsMessage.parameters;
        Context context = mContext.getApplicationContext();
        // A network model of 0 is answered with HAS_NO_NETWORK at once, before any argument is
        // checked.
        if (NetworkUtils.getNetworkModel(context) == 0) {
            sendError(jsMessage, JsResult.HAS_NO_NETWORK);
        } else {
            HydraLog.d(PLUGIN_NAME, "rawArgs=" + params.toString());
            if (params.isNull(PARAM_METHOD)) {
                sendError(jsMessage, JsResult.ARGUMENT_MISSING, PARAM_METHOD);
            } else if (params.isNull(PARAM_FILES)) {
                sendError(jsMessage, JsResult.ARGUMENT_MISSING, PARAM_FILES);
            } else {
                int limit = 0;
                // An explicit limit of zero or below is rejected here, so inside parseFiles a
                // value of 0 can only come from an absent limit.
                if (!params.isNull(PARAM_LIMIT)) {
                    limit = params.getInt(PARAM_LIMIT);
                    if (limit <= 0) {
                        sendError(jsMessage, JsResult.ARGUMENT_VALUE_ERROR, PARAM_LIMIT);
                        return;
                    }
                }
                // If this text is not a JSON object, new JSONObject in parseFiles throws, and the
                // JSONException propagates out of upload.
                String jsonFiles = params.getString(PARAM_FILES);
                UploadInfo uploadInfo = parseFiles(jsonFiles, limit);
                // An empty files object such as {} yields no keys and is rejected as
                // ARGUMENT_VALUE_ERROR.
                if (uploadInfo == null || uploadInfo.getFiles().isEmpty()) {
                    sendError(jsMessage, JsResult.ARGUMENT_VALUE_ERROR, PARAM_FILES);
                } else {
                    switch (uploadInfo.getInfoState()) {
                        case UploadInfo.STATE_FILE_NOT_EXIST:
                            sendError(jsMessage, JsResult.FILE_NOT_FOUND, uploadInfo.getErrorMsg());
                            break;
                        case UploadInfo.STATE_FILE_OVER_LIMIT:
                            sendError(jsMessage, JsResult.FILE_SIZE_OVER_LIMIT, uploadInfo.getErrorMsg());
                            break;
                        default:
                            String method = params.getString(PARAM_METHOD);
                            JsonObject args = null;
                            try {
                                // When formData is absent, getString throws; the exception is
                                // logged and args stays null, so the request is created with null
                                // args.
                                args = JsonUtil.parseJsonObject(params.getString(PARAM_FORM_DATA));
                            } catch (JSONException e) {
                                UnicLog.w(PLUGIN_NAME, "No value for " + PARAM_FORM_DATA);
                            }
                            RequestData request = RequestData.createRequestData(context, method, args);
                            // Every upload goes to this fixed path, whatever the method value is.
                            request.setRequestPath("/rest/upload");
                            sendUploadRequest(jsMessage, request, uploadInfo.getFiles());
                            break;
                    }
                }
            }
        }
    }

    private void sendUploadRequest(final JsMessage jsMessage, RequestData request, Map<String, List<File>> files) {
        ServerAPI.getInstance().httpUpload(
                request,
                files,
                new VolleyWrapper.IResponseListener() {
                    @Override
                    public void onResponse(String resp) {
                        UnicLog.i(PLUGIN_NAME, "resp=" + resp);
                        // A null from parseResponse is treated as a body that could not be parsed.
                        ResponseData response = ServerAPI.getInstance().parseResponse(resp);
                        if (response == null) {
                            sendError(jsMessage, JsResult.JSON_FORMAT_ERROR);
                            UnicLog.e(PLUGIN_NAME, "parse response fail");
                        } else {
                            LaterResponse later = LaterResponse.format(response);
                            // Both branches send the same LaterResponse JSON, so the page still
                            // receives the server's errorCode and errorMessage when isSuccess is
                            // false.
                            if (!response.isSuccess()) {
                                sendError(jsMessage, JsResult.ERROR_UNDEF, JsonUtil.toJson(later));
                            } else {
                                sendResult(jsMessage, JsResult.OK, JsonUtil.toJson(later));
                            }
                        }
                    }

                    @Override
                    public void onError(VolleyError volleyError) {
                        UnicLog.e(PLUGIN_NAME, "volleyError=" + volleyError.getMessage());
                        // Timeouts and lost connections are both reported as SOCKET_TIMEOUT; any
                        // other Volley error passes on its toString text.
                        if (volleyError instanceof TimeoutError || volleyError instanceof NoConnectionError) {
                            sendError(jsMessage, JsResult.SOCKET_TIMEOUT);
                        } else {
                            sendError(jsMessage, JsResult.ERROR_UNDEF, volleyError.toString());
                        }
                    }
                },
                new IProgressListener() {
                    @Override
                    public void onProgress(double progress) {
                        // Progress is only logged; nothing reaches the page until the request
                        // finishes.
                        UnicLog.i(PLUGIN_NAME, "progress=" + progress);
                    }
                }
        );
    }

    /**
     * Expects an object that maps form keys to arrays of file URIs, such as {"image":["..."]}.
     * Each entry is passed through UriUtil.toNativeString before being opened as a File.
     */
    private UploadInfo parseFiles(String jsonFiles, int fileSizeLimit) throws JSONException {
        UploadInfo uploadInfo = new UploadInfo();
        JSONObject filesObj = new JSONObject(jsonFiles);
        Iterator<String> iterator = filesObj.keys();
        while (iterator.hasNext()) {
            String key = iterator.next();
            JSONArray value = filesObj.getJSONArray(key);
            List<File> tempFiles = new ArrayList<>();
            for (int i = 0; i < value.length(); i++) {
                String url = UriUtil.toNativeString(value.getString(i));
                File file = new File(url);
                // At the first missing file, the rest of that array is skipped, but files already
                // collected for the key are still added and later keys are still parsed. The
                // recorded state makes upload reject the whole call.
                if (!file.exists()) {
                    uploadInfo.notExist(url);
                    break;
                }
                // a limit of 0 means no limit was given
                if (fileSizeLimit > 0 && (float) file.length() / 1024 > fileSizeLimit) {
                    uploadInfo.overSize(url);
                    break;
                }
                tempFiles.add(file);
            }
            uploadInfo.addFiles(key, tempFiles);
        }
        return uploadInfo;
    }
}
