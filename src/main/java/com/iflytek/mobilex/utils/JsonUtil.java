/*
 * Shares one thread-safe Gson instance for object/JSON conversion and parses raw text into a
 * JsonObject.
 */
package com.iflytek.mobilex.utils;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

public class JsonUtil {

    private static final Gson GSON = new Gson();

    public static String toJson(Object object) {
        return GSON.toJson(object);
    }

    public static <T> T fromJson(String json, Class<T> clazz) {
        return GSON.fromJson(json, clazz);
    }

    public static JsonObject parseJsonObject(String json) {
        // Throws if the text is not valid JSON or its top level is not an object.
        return JsonParser.parseString(json).getAsJsonObject();
    }
}
