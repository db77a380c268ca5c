/*
 * Wraps one private preferences file named "appreleaselib_config" behind a lazily created
 * singleton, with typed put and get methods chosen by the runtime class of the value or of the
 * default. The constructor fills static fields that every call shares: the preferences and a
 * single editor reused for all writes. Each write commits at once. Only the context given on the
 * first getInstance call is used; later contexts are ignored.
 */
package com.iflytek.applib.util;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Map;

public class SharedPreferencesHelper {

    private static SharedPreferences sharedPreferences;

    private static SharedPreferences.Editor editor;

    private static SharedPreferencesHelper sharedPreferencesHelper;

    private SharedPreferencesHelper(Context context) {
        sharedPreferences = context.getSharedPreferences("appreleaselib_config", Context.MODE_PRIVATE);
        editor = sharedPreferences.edit();
    }

    public static SharedPreferencesHelper getInstance(Context context) {
        if (sharedPreferencesHelper == null) {
            sharedPreferencesHelper = new SharedPreferencesHelper(context);
        }
        return sharedPreferencesHelper;
    }

    /**
     * A value of any type other than String, Integer, Boolean, Float or Long is stored as its
     * toString() text, so a Double 1.5 is saved as "1.5". A null value reaches the last branch and
     * toString() throws NullPointerException.
     */
    public void put(String key, Object value) {
        if (value instanceof String) {
            editor.putString(key, (String) value);
        } else if (value instanceof Integer) {
            editor.putInt(key, (Integer) value);
        } else if (value instanceof Boolean) {
            editor.putBoolean(key, (Boolean) value);
        } else if (value instanceof Float) {
            editor.putFloat(key, (Float) value);
        } else if (value instanceof Long) {
            editor.putLong(key, (Long) value);
        } else {
            editor.putString(key, value.toString());
        }
        // commit() writes synchronously, so the caller waits until the file is saved.
        editor.commit();
    }

    /**
     * The default's class picks the getter, so it must match the stored type: passing "" reads a
     * string, and passing 0 reads an int. Any other default, including null, reads a string with a
     * null default, so the given default is dropped.
     */
    public Object getSharedPreference(String key, Object defaultObj) {
        if (defaultObj instanceof String) {
            return sharedPreferences.getString(key, (String) defaultObj);
        } else if (defaultObj instanceof Integer) {
            return sharedPreferences.getInt(key, (Integer) defaultObj);
        } else if (defaultObj instanceof Boolean) {
            return sharedPreferences.getBoolean(key, (Boolean) defaultObj);
        } else if (defaultObj instanceof Float) {
            return sharedPreferences.getFloat(key, (Float) defaultObj);
        } else if (defaultObj instanceof Long) {
            return sharedPreferences.getLong(key, (Long) defaultObj);
        } else {
            return sharedPreferences.getString(key, null);
        }

    }

    /**
     * 移除key对应的数据
     *
     * @param key
     */
    public void remove(String key) {
        editor.remove(key);
        editor.commit();
    }

    /**
     * 清楚数据
     */
    public void clear() {
        editor.clear();
        editor.commit();
    }

    /**
     * 检查key是否存在
     *
     * @param key
     * @return
     */
    public Boolean contain(String key) {
        return sharedPreferences.contains(key);
    }

    /**
     * 查询所有数据
     *
     * @return
     */
    public Map<String, ?> getAll() {
        return sharedPreferences.getAll();
    }

}
