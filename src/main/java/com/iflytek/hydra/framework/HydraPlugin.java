/*
 * Base for native plugins called from the page. It keeps the engine and the container activity as
 * context, and sends results back through the engine's JS bridge. It also asks HydraProxyActivity
 * to run activity and permission requests, whose results arrive later through the engine's
 * broadcast receiver.
 */
package com.iflytek.hydra.framework;

import android.content.Context;
import android.content.Intent;

import com.iflytek.hydra.framework.bridge.JsMessage;
import com.iflytek.hydra.framework.bridge.JsResult;

/**
 * 插件基类
 */
@SuppressWarnings({"unused"})
public class HydraPlugin extends DefaultPluginLifecycle {

    protected HydraEngine mEngine;
    protected Context mContext;

    /**
     * 构造函数
     *
     * @param hydraEngine hydra结构
     */
    public HydraPlugin(HydraEngine hydraEngine) {
        // With a null engine both fields stay null until setEngine is called; sendResult and
        // sendError would fail before then.
        if (hydraEngine != null) {
            mEngine = hydraEngine;
            mContext = mEngine.getWebViewContainer().getActivity();
        }
    }

    void setEngine(HydraEngine engine) {
        mEngine = engine;
        mContext = mEngine.getWebViewContainer().getActivity();
    }

    /**
     * 发送jsResult给web
     */
    public final void sendResult(JsMessage jsMsg, JsResult jsResult) {
        mEngine.execJs(this, jsMsg, jsResult);
    }

    /**
     * 发送jsResult(状态，响应结果)给web
     */
    public final void sendResult(JsMessage jsMsg, int code, String msgBody) {
        JsResult jsResult = new JsResult(code, msgBody);
        sendResult(jsMsg, jsResult);
    }

    /**
     * 发送错误信息
     */
    public final void sendError(JsMessage jsMsg, int code, Object... args) {
        // The error text is built with the container activity, which may differ from mContext if
        // setEngine replaced the engine.
        JsResult jsResult = JsResult.error(
                mEngine.getWebViewContainer().getActivity(), code, args);
        sendResult(jsMsg, jsResult);
    }

    public Context getContext() {
        return mContext;
    }

    // The result arrives later through onActivityResult, via the proxy's broadcast. While a proxy
    // activity is running, the request is dropped with no callback.
    public void startActivityForResult(Intent intent, int requestCode) {
        Intent proxyIntent = new Intent(HydraProxyActivity.ACTION_ACTIVITY_RESULT);
        proxyIntent.putExtra(HydraProxyActivity.EXTRA_REQUEST_CODE, requestCode);
        proxyIntent.putExtra(HydraProxyActivity.EXTRA_INTENT, intent);
        proxyIntent.setClass(mContext, HydraProxyActivity.class);
        if (!HydraProxyActivity.isRunning()) {
            mContext.startActivity(proxyIntent);
        }
    }

    // The outcome arrives later through onRequestPermissionsResult with the same requestCode; like
    // the method above, it does nothing while the proxy is running.
    public void requestPermissions(int requestCode, String[] permissions) {
        Intent proxyIntent = new Intent(HydraProxyActivity.ACTION_PERMISSION_RESULT);
        proxyIntent.putExtra(HydraProxyActivity.EXTRA_REQUEST_CODE, requestCode);
        proxyIntent.putExtra(HydraProxyActivity.EXTRA_PERMISSIONS, permissions);
        proxyIntent.setClass(mContext, HydraProxyActivity.class);
        if (!HydraProxyActivity.isRunning()) {
            mContext.startActivity(proxyIntent);
        }
    }
}
