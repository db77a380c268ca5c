package com.iflytek.hydra.framework;

import android.webkit.JavascriptInterface;

import org.json.JSONException;

/**
 * JsBridge and native facade.
 * This is a javascript interface.
 *
 */

public class CroodsBridge {
    private JsBridge mJsBridge;

    CroodsBridge(JsBridge jsBridge) {
        mJsBridge = jsBridge;
    }

    /**
     * Called from page script on a WebView background thread, not the main thread.
     */
    @JavascriptInterface
    public boolean exec(String jsParam) throws JSONException, IllegalAccessException {
        return mJsBridge.handleJsMessage(jsParam);
    }
}
