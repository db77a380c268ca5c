/*
 * Sonic session client whose loadUrl hands the load to the bound WebView's thread.
 */
package com.iflytek.hydra.framework.sonic;

import android.os.Bundle;
import android.webkit.WebView;

import com.tencent.sonic.sdk.SonicSessionClient;

/**
 * 把Sonic会话的页面加载到绑定的WebView
 */
public class SonicSessionClientImpl extends SonicSessionClient {

    private WebView mWebView;

    public void bindWebView(WebView webView) {
        mWebView = webView;
    }

    @Override
    public void loadUrl(final String url, Bundle extraData) {
        // bindWebView must run first because mWebView is dereferenced here; posting the load lets
        // loadUrl be called from any thread.
        mWebView.post(new Runnable() {
            @Override
            public void run() {
                mWebView.loadUrl(url);
            }
        });
    }
}
