/*
 * Hosts a web page together with its native plugins, and sets up every piece they share in the
 * constructor. When enabled, a Sonic session can take over the first load. A background
 * HandlerThread runs plugin work. A local broadcast receiver passes results relayed by
 * HydraProxyActivity to the running plugins. Lifecycle callbacks are chosen by container type, and
 * a JS bridge is exposed to the WebView. Loading starts only once all of this is in place.
 * onDestroy undoes each registration the constructor made, for the same container type.
 */
package com.iflytek.hydra.framework;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.webkit.WebView;

import com.iflytek.hydra.framework.bridge.JsMessage;
import com.iflytek.hydra.framework.bridge.JsResult;
import com.iflytek.hydra.framework.sonic.SonicRuntimeImpl;
import com.iflytek.hydra.framework.sonic.SonicSessionClientImpl;
import com.tencent.sonic.sdk.SonicConfig;
import com.tencent.sonic.sdk.SonicEngine;
import com.tencent.sonic.sdk.SonicSession;
import com.tencent.sonic.sdk.SonicSessionConfig;

public class HydraEngine {

    private HydraContainer mWebViewContainer;
    private HydraWebView mWebView;
    private String mJsVersion;
    private HydraConfig mConfig;
    private PluginManager mPluginManager;
    /**
     * Looper of a dedicated worker thread; submit and cancel post to it, and onDestroy quits it.
     */
    private Handler mHandler;
    private JsBridge mJsBridge;
    private ProxyEventReceiver mProxyEventReceiver;
    private HydraContainerLifecycleCallbacks mContainerLifecycleCallbacks;

    /**
     * Non-null only when Sonic is enabled and the start URL passes isWebUrl; releaseSonic destroys
     * it and sets it back to null.
     */
    private SonicSession mSonicSession;
    private SonicSessionClientImpl mSonicSessionClientImpl;

    /**
     * A null config falls back to HydraConfig.getDefaultConfig(). Sonic is set up first so that
     * onWebViewReady, called last, knows whether a session exists.
     */
    HydraEngine(HydraContainer webViewContainer, String url, HydraConfig config) {
        mWebViewContainer = webViewContainer;
        mConfig = config != null ? config : HydraConfig.getDefaultConfig();

        if (mConfig.isEnableSonic()) {
            initSonic(mWebViewContainer.getActivity(), url);
        }

        HandlerThread handlerThread = new HandlerThread("HydraThread");
        handlerThread.start();
        mHandler = new Handler(handlerThread.getLooper());

        mProxyEventReceiver = new ProxyEventReceiver();
        IntentFilter proxyEventFilter = new IntentFilter();
        proxyEventFilter.addAction(HydraProxyActivity.ACTION_ACTIVITY_RESULT);
        proxyEventFilter.addAction(HydraProxyActivity.ACTION_PERMISSION_RESULT);
        // Registered against the container's activity; HydraProxyActivity broadcasts its results
        // with these two actions, and onDestroy must unregister with the same activity.
        LocalBroadcastManager.getInstance(mWebViewContainer.getActivity()).
                registerReceiver(mProxyEventReceiver, proxyEventFilter);

        // Created before the web view and bridge, which all receive this engine.
        mPluginManager = new PluginManager(this);

        mWebView = new HydraWebView(mWebViewContainer.getActivity());
        mWebView.setEngineAndClient(this);

        mJsBridge = new JsBridge(this);
        exposeJsInterface(mWebView, mJsBridge);

        mContainerLifecycleCallbacks = new HydraContainerLifecycleCallbacks(this);
        // An Activity container gets application-wide activity callbacks, and a Fragment container
        // gets non-recursive callbacks from its FragmentManager. Any other container gets only the
        // component callbacks registered below.
        if (mWebViewContainer instanceof Activity) {
            mWebViewContainer.getActivity().getApplication()
                    .registerActivityLifecycleCallbacks(mContainerLifecycleCallbacks);
        } else if (mWebViewContainer instanceof Fragment) {
            ((Fragment) mWebViewContainer).getFragmentManager()
                    .registerFragmentLifecycleCallbacks(mContainerLifecycleCallbacks, false);
        }
        mWebViewContainer.getActivity().getApplication().registerComponentCallbacks(mContainerLifecycleCallbacks);

        // Must come last, because loading needs the web view, bridge and Sonic client already
        // wired.
        onWebViewReady(url);
    }

    private void exposeJsInterface(WebView webView, JsBridge jsBridge) {
        // Below API 19 no JavaScript interface is added, so the page has no croodsBridge object.
        if (Build.VERSION.SDK_INT < 19) {
            HydraLog.d("Disabled addJavascriptInterface() bridge since Android version is old or unsafe");
        } else {
            webView.addJavascriptInterface(new CroodsBridge(jsBridge), "croodsBridge");
        }
    }

    private void releaseSonic() {
        if (mSonicSession != null) {
            mSonicSession.destroy();
            mSonicSession = null;
        }
    }

    /**
     * 获取hydra结构中的WebView
     */
    public HydraWebView getWebView() {
        return mWebView;
    }

    HydraConfig getConfig() {
        return mConfig;
    }

    String getJsVersion() {
        return mJsVersion;
    }

    void setJsVersion(String jsVersion) {
        mJsVersion = jsVersion;
    }

    private void onWebViewReady(String url) {
        HydraLog.d("WebView init finished, with url: " + url);
        // With a live session, the Sonic client is bound to the web view and drives the load.
        // Otherwise the URL is loaded directly.
        if (isWebUrl(url) && mSonicSession != null) {
            mSonicSessionClientImpl.bindWebView(mWebView);
            mSonicSessionClientImpl.clientReady();
            ((HydraWebViewClient)mWebView.getWebViewClient()).setSonicSession(mSonicSession);
        } else {
            loadUrl(url);
        }
    }

    public void loadUrl(final String url) {
        // A null or empty URL is ignored. The load is posted to the web view's thread so callers
        // on the worker thread can use it.
        if (!TextUtils.isEmpty(url)) {
            mWebView.post(new Runnable() {
                @Override
                public void run() {
                    mWebView.loadUrl(url);
                }
            });
        }
    }

    /**
     * evaluateJavascript needs API 19. The script runs on the web view's thread and its return
     * value is discarded, because the callback is null.
     */
    @TargetApi(Build.VERSION_CODES.KITKAT)
    public void evaluateJs(final String script) {
        mWebView.post(new Runnable() {
            @Override
            public void run() {
                mWebView.evaluateJavascript(script, null);
            }
        });
    }

    boolean handleJsMessage(String msg) {
        return mJsBridge.handleJsMessage(msg);
    }

    void execJs(HydraPlugin hydraPlugin, JsMessage jsMsg, JsResult jsResult) {
        mJsBridge.execJs(hydraPlugin, jsMsg, jsResult);
    }

    private void initSonic(Context activity, String url){
        // The Sonic engine is created once per process. A false result here means no instance
        // exists yet.
        if(!SonicEngine.isGetInstanceAllowed()){
            SonicEngine.createInstance(new SonicRuntimeImpl(activity.getApplicationContext()), new SonicConfig.Builder().build());
        }

        // if it's sonic mode , startup sonic session at first time
        SonicSessionConfig.Builder sessionConfigBuilder = new SonicSessionConfig.Builder();
        sessionConfigBuilder.setSupportLocalServer(true);

        // create sonic session and run sonic flow
        sessionConfigBuilder.setSupportCacheControl(true);
        if (isWebUrl(url)) {
            mSonicSession = SonicEngine.getInstance().createSession(url, sessionConfigBuilder.build());
        }
        if(null != mSonicSession) {
            mSonicSessionClientImpl = new SonicSessionClientImpl();
            mSonicSession.bindClient(mSonicSessionClientImpl);
        }
    }

    private boolean isWebUrl(String url) {
        return url != null && (url.startsWith("http") || url.startsWith("https"));
    }

    PluginManager getPluginManager() {
        return mPluginManager;
    }

    /**
     * Runnables run one at a time, in order, on the HydraThread looper.
     */
    public void submit(Runnable runnable) {
        mHandler.post(runnable);
    }

    /**
     * Removes only pending posts of this same Runnable instance; one already running is not
     * interrupted.
     */
    public void cancel(Runnable runnable) {
        mHandler.removeCallbacks(runnable);
    }

    /**
     * Each running plugin is told about the new URL before removeRunningPlugins is called, so the
     * loop has to come first.
     */
    void onPageStarted(String url) {
        if (mPluginManager != null) {
            for (HydraPlugin plugin : mPluginManager.getRunningPlugins()) {
                plugin.onPageChanged(url);
            }
            mPluginManager.removeRunningPlugins();
        }
    }

    /**
     * 发送事件到Web端
     *
     * @param event 事件
     */
    public void sendEvent(HydraEvent event) {
        mJsBridge.sendEvent(event);
    }

    JsBridge getJsBridge() {
        return mJsBridge;
    }

    public HydraContainer getWebViewContainer() {
        return mWebViewContainer;
    }

    /**
     * Quitting the looper safely lets already-due messages run; Handler.post then returns false
     * for anything submitted later.
     */
    public void onDestroy() {
        LocalBroadcastManager.getInstance(mWebViewContainer.getActivity()).unregisterReceiver(mProxyEventReceiver);
        releaseSonic();
        mWebView.destroy();
        mPluginManager.clearPlugins();
        mHandler.getLooper().quitSafely();

        if (mWebViewContainer instanceof Activity) {
            mWebViewContainer.getActivity().getApplication()
                    .unregisterActivityLifecycleCallbacks(mContainerLifecycleCallbacks);
        } else if (mWebViewContainer instanceof Fragment) {
            ((Fragment) mWebViewContainer).getFragmentManager()
                    .unregisterFragmentLifecycleCallbacks(mContainerLifecycleCallbacks);
        }
        mWebViewContainer.getActivity().getApplication().unregisterComponentCallbacks(mContainerLifecycleCallbacks);
    }

    /**
     * Fans each proxy result out to every running plugin, so a plugin has to match requestCode to
     * tell whether the result is its own. Missing int extras read as -1.
     */
    public class ProxyEventReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            HydraLog.d("Receive proxy event with intent: " + intent);
            if (mPluginManager != null) {
                String action = intent.getAction();
                if (HydraProxyActivity.ACTION_ACTIVITY_RESULT.equals(action)) {
                    // Null when the finished activity returned no data.
                    Intent resultIntent = intent.getParcelableExtra(HydraProxyActivity.EXTRA_INTENT);
                    int requestCode = intent.getIntExtra(HydraProxyActivity.EXTRA_REQUEST_CODE, -1);
                    int resultCode = intent.getIntExtra(HydraProxyActivity.EXTRA_RESULT_CODE, -1);
                    for (HydraPlugin plugin : mPluginManager.getRunningPlugins()) {
                        plugin.onActivityResult(requestCode, resultCode, resultIntent);
                    }
                } else if (HydraProxyActivity.ACTION_PERMISSION_RESULT.equals(action)) {
                    int requestCode = intent.getIntExtra(HydraProxyActivity.EXTRA_REQUEST_CODE, -1);
                    String[] permissions = intent.getStringArrayExtra(HydraProxyActivity.EXTRA_PERMISSIONS);
                    int[] grantResults = intent.getIntArrayExtra(HydraProxyActivity.EXTRA_GRANT_RESULTS);
                    for (HydraPlugin plugin : mPluginManager.getRunningPlugins()) {
                        plugin.onRequestPermissionsResult(requestCode, permissions, grantResults);
                    }
                }
            }
        }
    }
}
