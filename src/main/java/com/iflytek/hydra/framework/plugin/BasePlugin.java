/*
 * Handles the built-in bridge actions for a web page: closing the hosting activity or going back
 * in its history, reporting network, app and device information, copying text to the clipboard,
 * and adding or removing hardware key bindings. Each public method takes a parsed JsMessage, reads
 * its parameters and answers through sendResult or sendError from HydraPlugin with a JsResult. Bad
 * parameters in copy and the key-binding methods become ARGUMENT_MISSING or ARGUMENT_VALUE_ERROR
 * replies rather than exceptions.
 */
package com.iflytek.hydra.framework.plugin;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;
import android.webkit.WebView;

import com.iflytek.hydra.framework.HydraConstants;
import com.iflytek.hydra.framework.HydraEngine;
import com.iflytek.hydra.framework.HydraLog;
import com.iflytek.hydra.framework.HydraPlugin;
import com.iflytek.hydra.framework.bridge.JsMessage;
import com.iflytek.hydra.framework.bridge.JsResult;
import com.iflytek.hydra.framework.plugin.bean.AppInfo;
import com.iflytek.hydra.framework.plugin.bean.DeviceInfo;
import com.iflytek.mobilex.utils.ClipboardUtils;
import com.iflytek.mobilex.utils.NetworkUtils;

import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class BasePlugin extends HydraPlugin {

    public static final String PARAM_ARGUMENT = "arguments";
    public static final String PARAM_CALLBACK = "callback";
    private static final String PARAM_CONTENT = "content";
    private static final String PARAM_NETWORK = "network";

    public BasePlugin(HydraEngine engine) {
        super(engine);
    }

    public void close(JsMessage message) {
        JSONObject params = message.parameters;
        String arguments = "";
        String callback = "";
        try {
            // callback is read first, so when it is absent the exception also skips arguments and
            // the activity simply finishes. A present callback with missing arguments still
            // returns an empty arguments extra.
            callback = params.getString(PARAM_CALLBACK);
            arguments = params.getString(PARAM_ARGUMENT);
        } catch (JSONException e) {
            // ignore
        }
        if (TextUtils.isEmpty(callback)) {
            mEngine.getWebViewContainer().getActivity().finish();
        } else {
            // The extras use the same keys as PARAM_CALLBACK and PARAM_ARGUMENT and go back to the
            // starting activity with RESULT_OK.
            Intent intent = new Intent();
            intent.putExtra("callback", callback);
            intent.putExtra("arguments", arguments);
            mEngine.getWebViewContainer().getActivity().setResult(Activity.RESULT_OK, intent);
            mEngine.getWebViewContainer().getActivity().finish();
        }
    }

    public void goBack(final JsMessage jsMessage) {
        final WebView webView = mEngine.getWebView();
        // WebView methods must run on its UI thread, so the history check and navigation are
        // queued on the view's handler. When there is no history, nothing is sent, and the page's
        // callback gets no reply.
        webView.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (webView.canGoBack()) {
                    webView.goBack();
                    sendResult(jsMessage, JsResult.success());
                }
            }
        }, 0);
    }

    public void getNetworkType(JsMessage message) {
        // Lower-casing with Locale.US keeps the value independent of the device language; the
        // reply has the form {"network":"<type>"}.
        String networkType = NetworkUtils.getNetworkType(mEngine.getWebViewContainer().getActivity()).toLowerCase(Locale.US);
        JSONObject ret = new JSONObject();
        try {
            ret.put(PARAM_NETWORK, networkType);
        } catch (JSONException e) {
            // ignore
        }
        String resStr = ret.toString();
        sendResult(message, JsResult.OK, resStr);
    }

    public void getAppInfo(JsMessage message) {
        sendResult(message, JsResult.OK, AppInfo.getDefaultAppInfo(mEngine.getWebViewContainer().getActivity()).toJSON().toString());
    }

    public void getDeviceInfo(JsMessage message) {
        sendResult(message, JsResult.OK, DeviceInfo.getDefaultDeviceInfo(mEngine.getWebViewContainer().getActivity()).toJSON().toString());
    }

    public void copy(JsMessage message) {
        JSONObject params = message.parameters;
        // isNull is true both for a missing key and for a JSON null. An empty string is caught by
        // the later check, and both cases reply ARGUMENT_MISSING with content as the format
        // argument.
        if (params.isNull(PARAM_CONTENT)) {
            sendResult(message, JsResult.error(mEngine.getWebViewContainer().getActivity(), JsResult.ARGUMENT_MISSING, PARAM_CONTENT));
        } else {
            String content = null;
            try {
                // getString coerces non-string values, so a numeric content of 12 is copied as
                // "12".
                content = params.getString(PARAM_CONTENT);
            } catch (JSONException e) {
            }
            if (TextUtils.isEmpty(content)) {
                sendResult(message, JsResult.error(mEngine.getWebViewContainer().getActivity(), JsResult.ARGUMENT_MISSING, PARAM_CONTENT));
            } else {
                ClipboardUtils.copyToClipboard(mEngine.getWebViewContainer().getActivity(), content);
                sendResult(message, JsResult.success());
            }
        }
    }

    public void bindButton(final JsMessage jsMessage) {
        JSONObject params = jsMessage.parameters;
        try {
            // A missing or non-array "keycode" throws here and is answered as a wrong argument.
            JSONArray keycodes = params.getJSONArray("keycode");
            // An empty array is rejected the same way as a missing one.
            if (keycodes != null && keycodes.length() >= 1) {
                JSONArray keyEvents = new JSONArray();

                for (int i = 0; i < keycodes.length(); i++) {
                    String keyStr = keycodes.getString(i);
                    keyEvents.put(HydraConstants.getKeyCode(keyStr));
                }
                // These keys are added to the message's own parameter object, which is then sent
                // whole. For keycode ["a","b"] the reply holds keycode, EventType "KeyEvent" and
                // EventValue with the two values that HydraConstants.getKeyCode returned.
                params.put("EventType", "KeyEvent");
                params.put("EventValue", keyEvents);

                // STATUS_REGISTER marks the result as registering an event callback rather than
                // ending the call.
                sendResult(jsMessage, new JsResult(JsResult.OK, params.toString(), JsResult.STATUS_REGISTER));
            } else {
                sendError(jsMessage, JsResult.ARGUMENT_VALUE_ERROR, "keycode");
            }
        } catch (JSONException e) {
            HydraLog.e(e);
            sendError(jsMessage, JsResult.ARGUMENT_VALUE_ERROR, "keycode");
        }
    }

    public void unbindButton(final JsMessage jsMessage) {
        JSONObject params = jsMessage.parameters;
        try {
            JSONArray keycodes = params.getJSONArray("keycode");
            if (keycodes != null && keycodes.length() >= 1) {
                JSONArray keyEvents = new JSONArray();
                for (int i = 0; i < keycodes.length(); i++) {
                    String keyStr = keycodes.getString(i);
                    keyEvents.put(HydraConstants.getKeyCode(keyStr));
                }
                params.put("EventType", "KeyEvent");
                params.put("EventValue", keyEvents);

                // Mirrors bindButton step for step; only STATUS_UNREGISTER differs, asking for the
                // same key events to be removed.
                sendResult(jsMessage, new JsResult(JsResult.OK, params.toString(), JsResult.STATUS_UNREGISTER));
            } else {
                sendError(jsMessage, JsResult.ARGUMENT_VALUE_ERROR, "keycode");
            }
        } catch (JSONException e) {
            HydraLog.e(e);
            sendError(jsMessage, JsResult.ARGUMENT_VALUE_ERROR, "keycode");
        }
    }

}
