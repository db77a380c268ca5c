/*
 * VolleyError subtype for a timeout, keeping the underlying exception as its cause.
 */
package com.iflytek.mobilex.volley;

/**
 * 连接或读取超时
 */
public class TimeoutError extends VolleyError {

    public TimeoutError(Throwable cause) {
        super(cause);
    }
}
