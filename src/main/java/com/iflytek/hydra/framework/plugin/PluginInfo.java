/*
 * Immutable pair of a plugin name and the class name to load for it, both held in public final
 * fields.
 */
package com.iflytek.hydra.framework.plugin;

/**
 * 外部插件信息：服务名和插件类名
 */
public class PluginInfo {

    public final String pluginName;
    public final String className;

    public PluginInfo(String pluginName, String className) {
        this.pluginName = pluginName;
        this.className = className;
    }
}
