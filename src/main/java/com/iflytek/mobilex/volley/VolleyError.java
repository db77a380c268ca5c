/*
 * Checked base error for network requests, built from either a message or a cause.
 */
package com.iflytek.mobilex.volley;

/**
 * 网络请求失败
 */
public class VolleyError extends Exception {

    public VolleyError(String message) {
        super(message);
    }

    public VolleyError(Throwable cause) {
        super(cause);
    }
}
