package com.iflytek.hydra.framework;

import android.content.Context;
import android.content.Intent;
import android.webkit.WebView;

/**
 * Desc: A view wrapper which load a hybrid web app.
 */

public class Hydra {

    private HydraEngine mHydraEngine;

    /**
     * Uses the default config, with Sonic off and JS injection on.
     */
    public Hydra(HydraContainer container, String url) {
        mHydraEngine = new HydraEngine(container, url, HydraConfig.getDefaultConfig());
    }

    public Hydra(HydraContainer container, String url, HydraConfig config) {
        mHydraEngine = new HydraEngine(container, url, config);
    }

    /**
     * Register a plugin with the plugin class name.
     * @param service The service name.
     * @param pluginClass The plugin class name.
     */
    public void registerPlugin(String service, String pluginClass) {
        PluginManager pluginManager = mHydraEngine.getPluginManager();
        pluginManager.registerPlugin(service, pluginClass);
    }

    /**
     * Register a plugin with the plugin class.
     * @param clazz The class of plugin.
     */
    public void registerPlugin(Class clazz) {
        mHydraEngine.getPluginManager().registerPlugin(clazz);
    }

    /**
     * Add a plugin instance into hydra instance.
     */
    public void addPlugin(HydraPlugin plugin) {
        // A null plugin is ignored. The engine is set before registration, so the plugin already
        // holds it when the manager sees it. Plugins are keyed by simple class name, so two with
        // the same simple name in different packages share one key.
        if (plugin != null) {
            plugin.setEngine(mHydraEngine);
            mHydraEngine.getPluginManager().addPlugin(plugin.getClass().getSimpleName(), plugin);
        }
    }

    /**
     * Get the hybrid web view.
     */
    public WebView getView() {
        return mHydraEngine.getWebView();
    }

    /**
     * Load a hybrid web app.
     */
    public static void loadUrl(Context context, String url) {
        loadUrl(context, url, HydraConfig.getDefaultConfig());
    }

    /**
     * Load a hybrid web app.
     */
    public static void loadUrl(Context context, String url, HydraConfig config) {
        Intent intent = new Intent();
        intent.setClass(context, HydraWebActivity.class);
        // Needed when context is not an Activity, since starting an activity from another context
        // without it throws.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("url", url);
        intent.putExtra("config", config);
        context.startActivity(intent);
    }

}
