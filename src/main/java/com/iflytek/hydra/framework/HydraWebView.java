/*
 * A WebView whose settings and clients are set up by setEngineAndClient, and whose key-up handling
 * asks the engine's JS bridge first and falls back to the default WebView behaviour.
 */
package com.iflytek.hydra.framework;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.KeyEvent;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;

/**
 * Hydra的WebView：返回键先交给页面注册的按键回调
 */
public class HydraWebView extends WebView {

    private HydraEngine mEngine;

    public HydraWebView(Context context) {
        super(context);
    }

    @SuppressLint("SetJavaScriptEnabled")
    void setEngineAndClient(HydraEngine engine) {
        mEngine = engine;
        WebSettings settings = getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setAllowFileAccess(true);
        setWebViewClient(new HydraWebViewClient(engine));
        setWebChromeClient(new WebChromeClient());
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // Until setEngineAndClient runs, mEngine is null and keys go straight to WebView; a true
        // result from sendKeyEvent consumes the event.
        if (mEngine != null && mEngine.getJsBridge().sendKeyEvent(event)) {
            return true;
        }
        return super.onKeyUp(keyCode, event);
    }
}
