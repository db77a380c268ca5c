/*
 * Receives the events of one web-socket connection: open, text or binary message, closing, closed
 * and failure, using OkHttp's Response and okio's ByteString.
 */
package com.iflytek.fsp.shield.android.sdk.websocket;

import okhttp3.Response;

import okio.ByteString;

/**
 * BaseWsApp 的回调，均在主线程调用
 */
public interface WebSocketCallback {

    void onOpen(Response response);

    void onMessage(String text);

    void onMessage(ByteString bytes);

    void onClosing(int code, String reason);

    void onClosed(int code, String reason);

    void onFailure(Throwable t, Response response);
}
