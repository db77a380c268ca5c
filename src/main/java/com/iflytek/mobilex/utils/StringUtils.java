/*
 * Tells JSON object or array text apart from other strings by trying to parse it with org.json.
 */
package com.iflytek.mobilex.utils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StringUtils {

    /**
     * 是否为JSON对象或JSON数组字符串
     */
    public static boolean isJSON(String str) {
        if (str == null) {
            return false;
        }
        String value = str.trim();
        try {
            // Only text whose first non-space character is a brace or bracket gets parsed, so bare
            // values like "42" or "true" count as non-JSON.
            if (value.startsWith("{")) {
                new JSONObject(value);
                return true;
            }
            if (value.startsWith("[")) {
                new JSONArray(value);
                return true;
            }
        } catch (JSONException e) {
            // 不是JSON
        }
        return false;
    }
}
