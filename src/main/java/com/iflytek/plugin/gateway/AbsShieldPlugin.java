/*
 * Lets the web page send requests through the shield gateway SDK and get the answer back as JSON
 * text. The constructor builds a HydraGatewayApp from this plugin's own IGateWayConfig getters,
 * which a subclass supplies. Those getters run during superclass construction, before the subclass
 * constructor body, so they must not depend on subclass instance fields. request() reads "path"
 * and "parameter" from the JS message and chooses the legacy or the RequestParam form. Its
 * callback serialises each ApiResponse through responseToJSON and sends it back.
 */
package com.iflytek.plugin.gateway;

import android.text.TextUtils;

import com.iflytek.fsp.shield.android.sdk.http.ApiCallback;
import com.iflytek.fsp.shield.android.sdk.http.ApiProgress;
import com.iflytek.fsp.shield.android.sdk.http.ApiResponse;
import com.iflytek.hydra.framework.HydraEngine;
import com.iflytek.hydra.framework.HydraLog;
import com.iflytek.hydra.framework.HydraPlugin;
import com.iflytek.hydra.framework.HydraVersion;
import com.iflytek.hydra.framework.bridge.ErrorMessage;
import com.iflytek.hydra.framework.bridge.JsMessage;
import com.iflytek.hydra.framework.bridge.JsResult;
import com.iflytek.mobilex.utils.JsonUtil;

import java.nio.charset.Charset;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class AbsShieldPlugin extends HydraPlugin implements IGateWayConfig {

    protected static final String REQUEST_TAG = "hydra_tag";

    /**
     * Stays null when the configuration check failed during construction; request() tries to build
     * it again.
     */
    private HydraGatewayApp app;

    private static final String PARAM_PARAMS = "parameter";
    private static final String PARAM_PATH = "path";

    public AbsShieldPlugin(HydraEngine mHydraEngine) {
        super(mHydraEngine);
        init();
    }

    /**
     * A configuration error is logged with its registered message instead of propagating, so the
     * plugin itself still gets constructed.
     */
    private void init() {
        try {
            app = new HydraGatewayApp(mContext, this);
        } catch (GatewayException exp) {
            HydraLog.e(mContext.getString(ErrorMessage.get(exp.errorCode)));
        }
    }

    public <T> void request(final JsMessage jsMessage) throws JSONException {
        JSONObject args = jsMessage.parameters;
        String jsVersion = jsMessage.version;
        Object parameter = null;
        // isNull is true both for an absent key and for JSON null; in either case parameter stays
        // null and is not a JSONObject.
        if (!args.isNull(PARAM_PARAMS)) {
            parameter = args.get(PARAM_PARAMS);
        }
        ApiCallback<T> callback = new ApiCallback<T>() {
            @Override
            public void onSuccess(ApiResponse apiResponse, T t) {
                // Success and failure both report OK with the serialised response, so the page
                // tells them apart by statusCode.
                sendResult(jsMessage, JsResult.OK, responseToJSON(apiResponse));
            }

            @Override
            public void onFailed(ApiResponse apiResponse) {
                sendResult(jsMessage, JsResult.OK, responseToJSON(apiResponse));
            }

            @Override
            public void onDownloadProgress(ApiProgress apiProgress) {
            }

            @Override
            public void onHttpDone() {
            }

            @Override
            public void onException(Exception e) {
                // Transport-level exceptions carry no response and go back as ERROR_UNDEF with the
                // exception text.
                sendError(jsMessage, JsResult.ERROR_UNDEF, e.getMessage());
            }
        };
        try {
            if (app == null) { //init 未建成时再建一次，配置错误（如 70098）交给页面
                app = new HydraGatewayApp(mContext, this);
            }
            //旧版本或旧格式参数的兼容处理
            if (TextUtils.isEmpty(jsVersion) || HydraVersion.isBeforeVersionControl(jsVersion)
                    || parameter instanceof JSONObject) {
                // Here "parameter" must be an object. If an old page omits it, getJSONObject
                // throws JSONException, which the generic catch turns into ERROR_UNDEF.
                app.request(args.getString(PARAM_PATH), args.getJSONObject(PARAM_PARAMS), callback, REQUEST_TAG);
            } else {
                // The whole argument object is mapped onto RequestParam, so its keys must follow
                // RequestParam's fields, with "parameter" given as a list of entries.
                app.request(JsonUtil.fromJson(args.toString(), RequestParam.class), callback, REQUEST_TAG);
            }
        } catch (GatewayException exp) {
            // Covers missing path, bad configuration, certificate and SSL setup errors, each
            // reported under its own code.
            sendError(jsMessage, exp.errorCode, PARAM_PATH);
        } catch (Exception e) {
            sendError(jsMessage, JsResult.ERROR_UNDEF, e.getMessage());
        }
    }

    //把ApiResponse中的信息，通过Json的格式，回调给JS。
    //bodyType，dict指的是Json数据，string指的是文本数据。
    private String responseToJSON(ApiResponse apiResponse) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("statusCode", apiResponse.getStatusCode());
            jsonObject.put("statusReasonPhrase", apiResponse.getStatusReasonPhrase());
            jsonObject.put("contentType", apiResponse.getContentType());
            // Headers are turned into JSON text and parsed again so they nest as an object rather
            // than as a string.
            jsonObject.put("headers", new JSONObject(JsonUtil.toJson(apiResponse.getHeaders())));

            Charset charset = apiResponse.getCharset() == null ? Charset.defaultCharset() : apiResponse.getCharset();
            String body = new String(apiResponse.getBody(), charset);
            Object jsonBody;
            try {
                // Only a JSON object counts as "dict". An array body such as "[1,2]" or plain text
                // fails to parse and is sent as a "string".
                jsonBody = new JSONObject(body);
            } catch (JSONException e) {
                jsonBody = body;
            }

            if (jsonBody instanceof JSONObject) {
                jsonObject.put("bodyType", "dict");
            } else {
                jsonObject.put("bodyType", "string");
            }
            jsonObject.put("body", jsonBody);
        } catch (JSONException e) {
            HydraLog.e(e);
        }

        return jsonObject.toString();
    }

}
