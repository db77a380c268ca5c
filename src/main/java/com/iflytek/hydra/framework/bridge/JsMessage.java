/*
 * Turns the JSON text sent from the web page into an immutable request naming a service, an
 * action, an optional callback id, a version and a parameter object. parseFromMessage is the
 * single entry point, and it returns null rather than throwing when the text cannot be read.
 */
package com.iflytek.hydra.framework.bridge;

import org.json.JSONException;
import org.json.JSONObject;

public class JsMessage {

    public final String service;
    public final String action;
    public final String version;
    public final String callbackId;
    public final JSONObject parameters;

    public JsMessage(String service, String action, String callbackId, String version, JSONObject parameters) {
        this.service = service;
        this.action = action;
        this.version = version;
        this.callbackId = callbackId;
        this.parameters = parameters;
    }

    public static JsMessage parseFromMessage(String msg, String defaultVersion) {
        try {
            JSONObject jsonMsg = new JSONObject(msg);
            String service = jsonMsg.getString("service");
            String action = jsonMsg.getString("action");
            String callbackId = null;

            if (!jsonMsg.isNull("callback")) {
                callbackId = jsonMsg.getString("callback");
            }

            String version;
            // A non-null defaultVersion always wins; the message's own version is used only when
            // no default is given, and version stays null if both are absent.
            if (defaultVersion == null && !jsonMsg.isNull("version")) {
                version = jsonMsg.getString("version");
            } else {
                version = defaultVersion;
            }

            JSONObject params;
            // An empty object takes the place of absent or null params, so handlers can read
            // parameters without a null check.
            if (!jsonMsg.isNull("params")) {
                params = jsonMsg.getJSONObject("params");
            } else {
                params = new JSONObject();
            }

            return new JsMessage(service, action, callbackId, version, params);
        } catch (JSONException e) {
            // 解析失败时返回null
        }

        // Reached when the text is not valid JSON or lacks a service or action.
        return null;
    }

    @Override
    public String toString() {
        return service + "_" + action + "_" + parameters.toString();
    }

}
