/*
 * Opens and drives one OkHttp WebSocket per connect call and turns its events into
 * WebSocketCallback calls on the main thread. connect stores the request and callback, then
 * sendRequest copies this object's host and port into the request, merges path parameters into the
 * path, builds the URL and asks the shared OkHttpClient for a socket. The shared listener sets
 * mWebSocket when the handshake opens and clears it on close or failure, and posts every event to
 * the main looper. Each send overload wraps its payload through RequestUtil with appSecret, appId
 * and stage. A send succeeds only while a socket is open and those values are set.
 */
package com.iflytek.fsp.shield.android.sdk.websocket;

import android.os.Handler;
import android.os.Looper;

import com.iflytek.fsp.shield.android.sdk.base.ApiClientCreator;
import com.iflytek.fsp.shield.android.sdk.util.RequestUtil;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import okio.ByteString;

/**
 * Desc: 客户端WebSocket的基类
 */

public class BaseWsApp {

    protected String host;                      // 连接的主机地址
    protected String appId;                     // 应用id
    protected String appSecret;                 // 应用密钥
    protected int webSocketPort;                // 端口
    protected String stage;                     // 发布说明档
    protected String publicKey;                      // 公钥

    /**
     * Replaced on each connect; posted runnables read it when they run, so queued events from an
     * earlier socket reach whichever callback is current then.
     */
    private WebSocketCallback mWebSocketCallback;
    /**
     * Volatile because the listener writes it off the caller's thread while send and isConnected
     * read it on the caller's thread.
     */
    private volatile WebSocket mWebSocket;
    private volatile WebSocket mConnectingWebSocket;   // connect()打开的webSocket，握手完成前close()也能取消它
    private ApiWsRequestInfo mWsRequestInfo;
    /**
     * Bound to the main looper, so every callback event runs on the UI thread whatever thread
     * builds this object.
     */
    private Handler mUiHandler = new Handler(Looper.getMainLooper());

    /**
     * A null request is ignored without any callback. The callback and request are stored before
     * sendRequest, because the listener and the send methods read these fields.
     */
    public void connect(ApiWsRequestInfo request, WebSocketCallback webSocketCallback, Object tag) {
        if (request != null) {
            mWebSocketCallback = webSocketCallback;
            mWsRequestInfo = request;
            sendRequest(tag);
        }
    }

    /**
     * Returns false when no socket is open, msg is null or a required field is missing; otherwise
     * it returns OkHttp's result, which is false if the socket refuses to queue the frame.
     * getBytes uses the platform default charset, UTF-8 on Android.
     */
    public boolean send(String msg) {
        boolean ret = false;
        if (mWebSocket != null && msg != null && checkParamNotNull()) {
            ret = mWebSocket.send(RequestUtil.buildWsRequestData(msg.getBytes(), mWsRequestInfo, appSecret, appId, stage));
        }

        return ret;
    }

    /**
     * Although the input is bytes, the wrapped result is a String, so it goes out as a text frame;
     * the ByteString overload sends a binary frame.
     */
    public boolean send(byte[] buffer) {
        boolean ret = false;
        if (mWebSocket != null && checkParamNotNull()) {
            String sendMsg = RequestUtil.buildWsRequestData(buffer, mWsRequestInfo, appSecret, appId, stage);
            ret = mWebSocket.send(sendMsg);
        }

        return ret;
    }

    public boolean send(ByteString byteString) {
        boolean ret = false;
        if (mWebSocket != null && byteString != null && checkParamNotNull()) {
            ByteString sendBuffer = RequestUtil.buildWsRequestDataToByte(byteString, mWsRequestInfo, appSecret, appId, stage);
            ret = mWebSocket.send(sendBuffer);
        }
        return ret;
    }

    /**
     * True from onOpen until close() clears the field or the connection closes or fails.
     */
    public boolean isConnected() {
        if (mWebSocket != null) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Uses cancel rather than a close handshake, so frames still queued are dropped. After onOpen
     * both fields refer to the same socket; cancelling it twice does no harm. Clearing the fields
     * makes send return false at once.
     */
    public void close() {
        if (mConnectingWebSocket != null) {
            mConnectingWebSocket.cancel();
            mConnectingWebSocket = null;
        }
        if (mWebSocket != null) {
            mWebSocket.cancel();
            mWebSocket = null;
        }
    }

    /**
     * Changes the caller's request in place. Host and port must be set before buildWsUrl, which
     * reads them from the request.
     */
    private void sendRequest(Object tag) {
        // 准备请求信息
        mWsRequestInfo.setHost(host);
        mWsRequestInfo.setPort(webSocketPort);
        String fullPath = RequestUtil.combinePathParam(mWsRequestInfo.getPath(), mWsRequestInfo.getPathParams());
        mWsRequestInfo.setPath(fullPath);

        Request request = new Request.Builder()
                .url(RequestUtil.buildWsUrl(mWsRequestInfo))
                .tag(tag).build();

        // The client comes from ApiClientCreator, so every connection shares its settings.
        OkHttpClient client = ApiClientCreator.getOKHttpClient();
        // The returned socket is kept only for close(). mWebSocket is set only in onOpen, so sends
        // return false until the handshake completes.
        mConnectingWebSocket = client.newWebSocket(request, mWebSocketListener);
    }

    /**
     * publicKey and host are not checked, since send does not use them.
     */
    private boolean checkParamNotNull() {
        boolean ret = false;
        if (mWsRequestInfo != null && appSecret != null && appId != null && stage != null) {
            ret = true;
        }
        return ret;
    }

    /**
     * One listener serves every socket this object opens, so the handlers compare against
     * mWebSocket before clearing it.
     */
    private WebSocketListener mWebSocketListener = new WebSocketListener() {
        @Override
        public void onOpen(WebSocket webSocket, Response response) {
            super.onOpen(webSocket, response);
            // Set before posting, so the user's onOpen callback can already call send.
            mWebSocket = webSocket;  // 成功连接后，保存webSocket
            mUiHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (mWebSocketCallback != null) {
                        mWebSocketCallback.onOpen(response);
                    }
                }
            });
        }

        @Override
        public void onMessage(WebSocket webSocket, final String text) {
            super.onMessage(webSocket, text);
            mUiHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (mWebSocketCallback != null) {
                        mWebSocketCallback.onMessage(text);
                    }
                }
            });
        }

        @Override
        public void onMessage(WebSocket webSocket, final ByteString bytes) {
            super.onMessage(webSocket, bytes);
            mUiHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (mWebSocketCallback != null) {
                        mWebSocketCallback.onMessage(bytes);
                    }
                }
            });
        }

        @Override
        public void onClosing(WebSocket webSocket, final int code, final String reason) {
            super.onClosing(webSocket, code, reason);
            mUiHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (mWebSocketCallback != null) {
                        mWebSocketCallback.onClosing(code, reason);
                    }
                }
            });
        }

        @Override
        public void onClosed(WebSocket webSocket, final int code, final String reason) {
            super.onClosed(webSocket, code, reason);
            // The identity check keeps a late event from an older socket from clearing the field
            // of a newer connection.
            if (mWebSocket == webSocket) {
                mWebSocket = null;  // 连接已断开
            }
            mUiHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (mWebSocketCallback != null) {
                        mWebSocketCallback.onClosed(code, reason);
                    }
                }
            });
        }

        @Override
        public void onFailure(WebSocket webSocket, final Throwable t, final Response response) {
            super.onFailure(webSocket, t, response);
            if (mWebSocket == webSocket) {
                mWebSocket = null;  // 连接已断开
            }
            mUiHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (mWebSocketCallback != null) {
                        mWebSocketCallback.onFailure(t, response);
                    }
                }
            });
        }
    };

    public String getHost() {
        return this.host;
    }

    /**
     * Read only when sendRequest runs, so changing it later does not affect a socket that is
     * already open.
     */
    public void setHost(String host) {
        this.host = host;
    }

    public int getWebSocketPort() {
        return this.webSocketPort;
    }

    public void setWebSocketPort(int webSocketPort) {
        this.webSocketPort = webSocketPort;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getAppSecret() {
        return appSecret;
    }

    /**
     * Read on every send, so a new value applies to the next frame sent.
     */
    public void setAppSecret(String appSecret) {
        this.appSecret = appSecret;
    }

    public String getStage() {
        return stage;
    }

    public void setStage(String stage) {
        this.stage = stage;
    }

    public String getPublicKey() {
        return this.publicKey;
    }

    public void setPublicKey(String publicKey) {
        this.publicKey = publicKey;
    }

}
