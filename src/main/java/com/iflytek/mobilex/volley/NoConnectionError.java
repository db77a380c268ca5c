/*
 * VolleyError subtype for failing to reach the server, wrapping the cause.
 */
package com.iflytek.mobilex.volley;

/**
 * 无法连接服务器
 */
public class NoConnectionError extends VolleyError {

    public NoConnectionError(Throwable cause) {
        super(cause);
    }
}
