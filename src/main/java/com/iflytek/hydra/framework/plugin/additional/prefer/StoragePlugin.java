/*
 * Exposes the app's default SharedPreferences to JavaScript through the Hydra bridge. Each public
 * method reads the JsMessage parameters, reads or edits the preferences, and answers through
 * sendResult or sendError. get and remove take a comma-separated key list in the "key" parameter,
 * add writes every top-level parameter, and getAll and removeAll work on the whole preference
 * file. All writes use commit, so the reply reflects whether the write succeeded.
 */
package com.iflytek.hydra.framework.plugin.additional.prefer;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.iflytek.hydra.framework.HydraEngine;
import com.iflytek.hydra.framework.HydraPlugin;
import com.iflytek.hydra.framework.bridge.JsMessage;
import com.iflytek.hydra.framework.bridge.JsResult;
import com.iflytek.logger.UnicLog;

import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class StoragePlugin extends HydraPlugin {

    private static final String PARAM_KEY = "key";
    /**
     * Splits the key parameter; for "a,,b" the pieces are "a", "" and "b", and the callers skip
     * the empty piece.
     */
    private static final String SEPERATOR = ",";
    public static final String PLUGIN_NAME = "StoragePlugin";

    public StoragePlugin(HydraEngine engine) {
        super(engine);
    }

    public void getAll(JsMessage jsMessage) throws JSONException {
        SharedPreferences prefers = PreferenceManager.getDefaultSharedPreferences(mContext);
        Map<String, ?> values = prefers.getAll();
        JSONObject obj = new JSONObject();
        for (Map.Entry<String, ?> entry : values.entrySet()) {
            obj.put(entry.getKey(), entry.getValue());
        }
        // The reply is a JSON object string holding every stored key, for example
        // {"count":3,"name":"x"}.
        sendResult(jsMessage, JsResult.OK, obj.toString());
    }

    public void removeAll(JsMessage jsMessage) {
        SharedPreferences prefers = PreferenceManager.getDefaultSharedPreferences(mContext);
        SharedPreferences.Editor editor = prefers.edit();
        editor.clear();
        // commit writes synchronously and returns false when the write fails, which turns into the
        // ERROR_UNDEF reply.
        if (editor.commit()) {
            sendResult(jsMessage, JsResult.success());
        } else {
            sendResult(jsMessage, JsResult.ERROR_UNDEF, "清空数据失败");
        }
    }

    public void remove(JsMessage jsMessage) throws JSONException {
        JSONObject params = jsMessage.parameters;
        // isNull is true both when "key" is absent and when it holds JSON null, so either case
        // gets ARGUMENT_MISSING.
        if (params.isNull(PARAM_KEY)) {
            sendError(jsMessage, JsResult.ARGUMENT_MISSING, PARAM_KEY);
        } else {
            String key = params.getString(PARAM_KEY);
            SharedPreferences prefers = PreferenceManager.getDefaultSharedPreferences(mContext);
            SharedPreferences.Editor editor = prefers.edit();
            // For example, "token,user" removes both keys in a single commit, so either both
            // removals are persisted or the error reply is sent.
            String[] keys = key.split(SEPERATOR);
            for (String k : keys) {
                if (!TextUtils.isEmpty(k)) {
                    editor.remove(k);
                }
            }
            if (editor.commit()) {
                sendResult(jsMessage, JsResult.success());
            } else {
                sendResult(jsMessage, JsResult.ERROR_UNDEF, "清除" + key + "失败");
            }
        }
    }

    public void get(JsMessage jsMessage) throws JSONException {
        JSONObject params = jsMessage.parameters;
        if (params.isNull(PARAM_KEY)) {
            sendError(jsMessage, JsResult.ARGUMENT_MISSING, PARAM_KEY);
        } else {
            String key = params.getString(PARAM_KEY);
            SharedPreferences prefers = PreferenceManager.getDefaultSharedPreferences(mContext);
            Map<String, ?> values = prefers.getAll();
            String[] keys = key.split(SEPERATOR);
            JSONObject obj = new JSONObject();
            for (String k : keys) {
                if (!TextUtils.isEmpty(k)) {
                    // A key with no stored value gives null, and JSONObject.put with a null value
                    // removes the name, so missing keys are absent from the reply rather than
                    // present as null.
                    obj.put(k, values.get(k));
                }
            }
            sendResult(jsMessage, JsResult.OK, obj.toString());
        }
    }

    public void add(JsMessage jsMessage) throws JSONException {
        JSONObject params = jsMessage.parameters;
        SharedPreferences prefers = PreferenceManager.getDefaultSharedPreferences(mContext);
        SharedPreferences.Editor editor = prefers.edit();
        // Every top-level parameter becomes a preference, so {"count":3,"name":"a"} stores an int
        // and a string in one commit.
        Iterator<String> iterator = params.keys();
        while (iterator.hasNext()) {
            String key = iterator.next();
            if (key != null) {
                Object obj = params.get(key);
                putPreferObject(editor, key, obj);
            }
        }
        if (editor.commit()) {
            sendResult(jsMessage, JsResult.success());
        } else {
            sendError(jsMessage, JsResult.ERROR_UNDEF, "持久化失败");
        }
    }

    /**
     * Picks the Editor setter from the runtime class of the parsed JSON value. org.json gives
     * Integer, Long, Double, Boolean or String for scalars. Nested objects, arrays and
     * JSONObject.NULL match no branch and are skipped without an error.
     */
    private void putPreferObject(SharedPreferences.Editor editor, String key, Object o) {
        Class<?> type = o.getClass();
        if (type.isAssignableFrom(int.class) || type.equals(Integer.class)) {
            editor.putInt(key, (int) o);
        } else if (type.isAssignableFrom(String.class)) {
            editor.putString(key, (String) o);
        } else if (type.isAssignableFrom(long.class) || type.equals(Long.class)) {
            editor.putLong(key, (long) o);
        } else if (type.isAssignableFrom(boolean.class) || type.equals(Boolean.class)) {
            editor.putBoolean(key, (boolean) o);
        } else if (type.isAssignableFrom(float.class) || type.equals(Float.class)) {
            editor.putFloat(key, (float) o);
        } else if (type.isAssignableFrom(double.class) || type.equals(Double.class)) {
            UnicLog.w(PLUGIN_NAME, "Double is too long so we loss accuracy.");
            // A double is narrowed to float through its text form, so 3.14159265358979 is stored
            // as about 3.1415927.
            editor.putFloat(key, Float.parseFloat(o.toString()));
        }
    }
}
