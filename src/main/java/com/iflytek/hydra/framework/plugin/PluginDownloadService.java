/*
 * Declares a plugin download contract that reports a local plugin path or an error through
 * DownloadCallback. getService returns a new MockService on each call, and it answers
 * synchronously: TestPlugin0 and TestPlugin1, in any letter case, resolve to jar files in external
 * storage, and every other name fails.
 */
package com.iflytek.hydra.framework.plugin;

import android.os.Environment;

import java.io.File;

public abstract class PluginDownloadService {

    public abstract void downloadPlugin(PluginInfo pluginInfo, DownloadCallback callback);

    public interface DownloadCallback {
        void onSuccess(String pluginPath);

        void onFail(String error);
    }

    public static PluginDownloadService getService() {
        return new MockService();
    }

    private static class MockService extends PluginDownloadService {
        @Override
        public void downloadPlugin(PluginInfo pluginInfo, DownloadCallback callback) {
            // With a null callback or null plugin info, the call returns without invoking either
            // callback method.
            if (callback != null && pluginInfo != null) {
                if (pluginInfo.pluginName.equalsIgnoreCase("TestPlugin0")) {
                    callback.onSuccess(Environment.getExternalStorageDirectory().toString() + File.separator + "testPlugin0.jar");
                } else if (pluginInfo.pluginName.equalsIgnoreCase("TestPlugin1")) {
                    callback.onSuccess(Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "testplugin1.jar");
                } else {
                    callback.onFail("plugin not exist");
                }
            }
        }
    }
}
