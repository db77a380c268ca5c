/*
 * WebViewClient that passes page-start events and every URL-loading request on to the HydraEngine,
 * so the engine's handleJsMessage decides whether a URL is consumed.
 */
package com.iflytek.hydra.framework;

import android.graphics.Bitmap;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.tencent.sonic.sdk.SonicSession;

/**
 * 页面开始加载时通知引擎；页面以 iflytek: 开头的跳转作为消息交给信道
 */
public class HydraWebViewClient extends WebViewClient {

    private final HydraEngine mEngine;
    private SonicSession mSonicSession;

    HydraWebViewClient(HydraEngine engine) {
        mEngine = engine;
    }

    void setSonicSession(SonicSession sonicSession) {
        mSonicSession = sonicSession;
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        super.onPageStarted(view, url, favicon);
        mEngine.onPageStarted(url);
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        // A true result from handleJsMessage cancels the navigation; otherwise the default
        // WebViewClient decision applies.
        return mEngine.handleJsMessage(url) || super.shouldOverrideUrlLoading(view, url);
    }
}
