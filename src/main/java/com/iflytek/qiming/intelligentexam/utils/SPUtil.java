/*
 * Wraps one private SharedPreferences file behind a shared instance, choosing the typed getter or
 * setter from the runtime class of the default or stored value. Strings and every other type go
 * through the string accessors.
 */
package com.iflytek.qiming.intelligentexam.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 应用的简单键值存储（SharedPreferences），值的类型由默认值/写入值决定
 */
public class SPUtil {
    private static final String FILE_NAME = "intelligentexam_sp";
    private static SPUtil sInstance;
    private final Context mContext;
    private final SharedPreferences mSp;

    private SPUtil(Context context) {
        mContext = context.getApplicationContext();
        mSp = mContext.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
    }

    public static synchronized SPUtil getInstance(Context context) {
        // A fresh instance is made on the first call or when the application context differs from
        // the one held; otherwise the cached instance is returned.
        if (sInstance == null || sInstance.mContext != context.getApplicationContext()) {
            sInstance = new SPUtil(context);
        }
        return sInstance;
    }

    /**
     * The stored value of the key, of the default value's type (String, Integer, Boolean, Float,
     * Long); the default when the key is not stored.
     */
    public Object get(String key, Object defaultValue) {
        if (defaultValue instanceof Integer) {
            return mSp.getInt(key, (Integer) defaultValue);
        } else if (defaultValue instanceof Boolean) {
            return mSp.getBoolean(key, (Boolean) defaultValue);
        } else if (defaultValue instanceof Float) {
            return mSp.getFloat(key, (Float) defaultValue);
        } else if (defaultValue instanceof Long) {
            return mSp.getLong(key, (Long) defaultValue);
        }
        // Any other default is turned into its text: for example, a Double 1.5 reads as the string
        // "1.5" when the key is missing, and a null default gives null.
        return mSp.getString(key, defaultValue == null ? null : defaultValue.toString());
    }

    /**
     * Stores the value under the key, by its type; other types are stored as their text.
     */
    public void update(String key, Object value) {
        SharedPreferences.Editor editor = mSp.edit();
        if (value instanceof Integer) {
            editor.putInt(key, (Integer) value);
        } else if (value instanceof Boolean) {
            editor.putBoolean(key, (Boolean) value);
        } else if (value instanceof Float) {
            editor.putFloat(key, (Float) value);
        } else if (value instanceof Long) {
            editor.putLong(key, (Long) value);
        } else {
            // String.valueOf turns a null value into the text "null".
            editor.putString(key, String.valueOf(value));
        }
        // apply updates memory at once and writes the file in the background.
        editor.apply();
    }
}
