/*
 * Keeps the registry of plugin services and turns a service name into a plugin instance. Services
 * are registered either by class name, loaded lazily with Class.forName, or by Class object,
 * checked to extend HydraPlugin. getPlugin looks in four places in turn: plugins running for a
 * message, stored instances, class names, then classes, and builds new instances through a
 * constructor that takes the HydraEngine. JsBridge marks plugins running per JsMessage and
 * releases them when they finish or fail. The constructor registers the built-in services first
 * and only then checks storage permission, since that step looks up the StoragePermsPlugin class
 * in the registry.
 */
package com.iflytek.hydra.framework;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.text.TextUtils;

import com.iflytek.hydra.framework.bridge.JsMessage;
import com.iflytek.hydra.framework.plugin.BasePlugin;
import com.iflytek.hydra.framework.plugin.PluginDownloadService;
import com.iflytek.hydra.framework.plugin.PluginInfo;
import com.iflytek.hydra.framework.plugin.additional.audio.AudioPlugin;
import com.iflytek.hydra.framework.plugin.additional.contacts.ContactsPlugin;
import com.iflytek.hydra.framework.plugin.additional.file.FilePlugin;
import com.iflytek.hydra.framework.plugin.additional.geo.GeoPlugin;
import com.iflytek.hydra.framework.plugin.additional.image.ImagePlugin;
import com.iflytek.hydra.framework.plugin.additional.perms.storage.StoragePermsPlugin;
import com.iflytek.hydra.framework.plugin.additional.prefer.StoragePlugin;
import com.iflytek.hydra.framework.plugin.additional.upload.UploadPlugin;
import com.iflytek.hydra.framework.plugin.additional.video.SystemVideoPlugin;

import dalvik.system.DexClassLoader;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Plugin管理器
 *
 */
public class PluginManager {

    /**
     * 注册的插件，key为服务名，value为插件类canonical name（java类名）
     */
    private Map<String, String> mPluginNames = new HashMap<String, String>();

    /**
     * 注册的插件，key为服务名，value为插件类对应的Class。
     */
    private Map<String, Class> mPluginClasses = new HashMap<String, Class>();

    /**
     * 实例化的Plugin，key为服务名
     */
    private Map<String, HydraPlugin> mPlugins = new HashMap<String, HydraPlugin>();

    /**
     * 当前执行的plugin，key为jsMessage，value为当前正在执行的plugin
     */
    private Map<JsMessage, HydraPlugin> mRunningPlugins =
            new ConcurrentHashMap<JsMessage, HydraPlugin>();
    private HydraEngine mEngine;
    private Context mContext;

    /**
     * 启动时请求存储权限的插件：不随页面清除，权限结果也交给它
     */
    private HydraPlugin mStoragePermsPlugin;

    PluginManager(HydraEngine engine) {
        if (engine == null) {
            throw new IllegalArgumentException("engine is null");
        }
        mEngine = engine;
        mContext = engine.getWebViewContainer().getActivity();

        // Must run before requestStoragePermission, which reads StoragePermsPlugin from
        // mPluginClasses and would get null otherwise.
        registerInternalPlugins();
        requestStoragePermission(engine);
    }

    private void registerInternalPlugins() {
        // 基础插件
        registerPlugin(BasePlugin.class);

        // 附加功能
        registerPlugin(ImagePlugin.class);
        registerPlugin(AudioPlugin.class);
        registerPlugin(ContactsPlugin.class);
        registerPlugin(StoragePermsPlugin.class);
        registerPlugin(StoragePlugin.class);
        registerPlugin(UploadPlugin.class);
        registerPlugin(FilePlugin.class);
        // 视频播放：预置的播放器类存在时优先使用，否则用系统的播放器
        registerPlugin("VideoPlugin", SystemVideoPlugin.class);
        registerPlugin("VideoPlugin",
                "com.iflytek.plugin.video.VideoPlugin");

        // 地理位置
        registerPlugin(GeoPlugin.class);
        registerPlugin("GeoPlugin",
                "com.iflytek.plugin.geo.GeoPlugin");

        // 二维码插件(预置)
        registerPlugin("QRCodePlugin",
                "com.iflytek.plugin.qrcode.QRCodePlugin");

        // 活体识别插件(预置)
        registerPlugin("LivenessPlugin",
                "com.iflytek.plugin.liveness.LivenessPlugin");

        // 分享插件
        registerPlugin("SharePlugin",
                "com.iflytek.plugin.share.SharePlugin");

        // 文件上传插件
        registerPlugin("FileUploadPlugin",
                "com.iflytek.plugin.upload.UploadPlugin");

        // 下载插件
        registerPlugin("DownloadPlugin",
                "com.iflytek.plugin.download.DownloadPlugin");

        // 语音插件
        registerPlugin("SpeechPlugin",
                "com.iflytek.plugin.speech.SpeechPlugin");

    }

    /**
     * 注册插件到PluginManger
     *
     * @param name        service name
     * @param pluginClass plugin class canonical name
     */
    void registerPlugin(String name, String pluginClass) {
        // Registration only stores the name; whether the class exists is found out in getPlugin,
        // and a later call with the same name replaces the earlier one.
        mPluginNames.put(name, pluginClass);
    }

    void registerPlugin(Class cls) {
        // The service name is the simple class name, e.g. ImagePlugin.class is served as
        // "ImagePlugin".
        registerPlugin(cls.getSimpleName(), cls);
    }

    void registerPlugin(String name, Class pluginClass) {
        registerPluginClassAndCheck(name, pluginClass);
    }

    /**
     * Drops instances and running entries but keeps both registries and the storage permission
     * plugin, so services can be created again afterwards.
     */
    public void clearPlugins() {
        mPlugins.clear();
        mRunningPlugins.clear();
    }

    private void registerPluginClassAndCheck(String service, Class cls) {
        if (!HydraPlugin.class.isAssignableFrom(cls)) {
            HydraLog.e("Cannot register plugin with the class" +
                    " that not extends from HydraPlugin");
            throw new IllegalArgumentException("Cannot register plugin with the class" +
                    " that not extends from HydraPlugin");
        }
        // An empty or null service name falls back to the class's simple name.
        if (TextUtils.isEmpty(service)) {
            service = cls.getSimpleName();
        }
        mPluginClasses.put(service, cls);
    }

    /**
     * 把创建好的Plugin放到PluginManager中
     */
    void addPlugin(String name, HydraPlugin plugin) {
        mPlugins.put(name, plugin);
    }

    /**
     * 删除插件
     */
    public void removePlugin(HydraPlugin plugin) {
        for (Map.Entry<String, HydraPlugin> entry : mPlugins.entrySet()) {
            if (entry.getValue().equals(plugin)) {
                // Stops right after removing, since continuing to iterate a HashMap after removing
                // from it would throw ConcurrentModificationException.
                mPlugins.remove(entry.getKey());
                break;
            }
        }
    }

    public void removePlugin(String pluginName) {
        mPlugins.remove(pluginName);
    }

    /**
     * 根据服务名返回实例化后的plugin<br/>
     *
     * @param service 服务名，js中使用的service
     */
    public HydraPlugin getPlugin(String service) {
        HydraPlugin plugin = null;

        // 1. 找running状态下的plugin，注意，可能一个plugin对象对应多个jsMessage
        for (Map.Entry<JsMessage, HydraPlugin> entry : mRunningPlugins.entrySet()) {
            if (entry.getKey().service.equals(service)) {
                plugin = entry.getValue();
                break;
            }
        }
        if (plugin != null) {
            HydraLog.d("Get plugin from running list, service: " + service + ", plugin: " + plugin);
            return plugin;
        }

        // 2. 找已经创建的plugin
        plugin = mPlugins.get(service);
        if (plugin != null) {
            HydraLog.d("Get plugin from exist instance list, service: " + service + ", plugin: " + plugin);
            return plugin;
        }

        // 3. 根据注册的类名查找并创建plugin
        String className = mPluginNames.get(service);
        if (className != null) {
            try {
                Class pluginClass = Class.forName(className);
                if (pluginClass != null) {
                    // Once the class loads, the outcome of createPlugin is returned directly, even
                    // null, without trying the class registry.
                    plugin = createPlugin(pluginClass);
                }
                HydraLog.d("Lookup and create plugin from name list, service: "
                        + service + ", plugin: " + plugin);
                return plugin;
            } catch (ClassNotFoundException exception) {
                HydraLog.e("Can not find class:" +
                        className + " by service:" + service);
            }
        }

        // 4. 找已经存在class的plugin，包括外部插件和内建插件
        Class clz = mPluginClasses.get(service);
        if (clz != null) {
            plugin = createPlugin(clz);
            HydraLog.d("Create plugin from exist class list, service: "
                    + service + ", pluginClass: " + clz + ", plugin: " + plugin);
            return plugin;
        }

        return null;
    }

    /**
     * 当检测到权限未授权时，创建存储权限插件
     *
     * @param engine HydraEngine
     */
    private void requestStoragePermission(HydraEngine engine) {
        Context ctx = engine.getWebViewContainer().getActivity();
        // The plugin is created only when write access to external storage is not granted; with
        // permission already granted, mStoragePermsPlugin stays null.
        int permission = ActivityCompat.checkSelfPermission(
                ctx, Manifest.permission.WRITE_EXTERNAL_STORAGE);

        if (permission != PackageManager.PERMISSION_GRANTED) {
            Class storageClass = mPluginClasses.get(StoragePermsPlugin.class.getSimpleName());
            HydraPlugin plugin = createPlugin(storageClass);
            mStoragePermsPlugin = plugin;
            if (plugin == null) {
                HydraLog.w("StoragePermsPlugin not found");
            }
        }
    }

    /**
     * 根据plugin的class创建实例
     *
     * @return 创建好的plugin，失败时为null
     */
    private HydraPlugin createPlugin(Class clz) {
        HydraPlugin plugin = null;
        try {
            // A null class or one not extending HydraPlugin yields null without logging; otherwise
            // the class needs a constructor taking exactly a HydraEngine, and any reflection
            // failure is logged and also yields null.
            if (clz != null && HydraPlugin.class.isAssignableFrom(clz)) {
                Constructor construct = clz.getDeclaredConstructor(HydraEngine.class);
                if (!construct.isAccessible()) {
                    construct.setAccessible(true);
                }
                plugin = (HydraPlugin) construct.newInstance(mEngine);
            }
        } catch (Exception e) {
            HydraLog.e("Error create plugin with class: " + clz + ", error:" + e.getMessage());
            HydraLog.e(e);
        }
        return plugin;
    }

    Collection<HydraPlugin> getRunningPlugins() {
        // One plugin may be running for several messages, so duplicates are dropped; the storage
        // permission plugin is added last so it is included even though it is never in the running
        // map.
        List<HydraPlugin> list = new ArrayList<HydraPlugin>();
        Collection<HydraPlugin> collection = mRunningPlugins.values();
        for (HydraPlugin plugin : collection) {
            if (!list.contains(plugin)) {
                list.add(plugin);
            }
        }
        if (mStoragePermsPlugin != null) {
            list.add(mStoragePermsPlugin);
        }
        return list;
    }

    void saveRunningPlugin(HydraPlugin plugin, JsMessage jsMessage) {
        mRunningPlugins.put(jsMessage, plugin);
    }

    void removeRunningPlugin(HydraPlugin plugin, JsMessage jsMessage) {
        // Entries are keyed by message, so only the entry for this message is dropped and the
        // plugin may stay running for other messages.
        mRunningPlugins.remove(jsMessage);
    }

    void removeRunningPlugins() {
        mRunningPlugins.clear();
    }

    /**
     * Downloads a plugin dex, loads info.className from it with a DexClassLoader, using the app's
     * data directory for optimized output and the app's class loader as parent, then registers
     * that class under info.pluginName so getPlugin can create it.
     */
    private void installExternalPlugin(PluginInfo info) {
        if (info != null) {
            PluginDownloadService.getService()
                    .downloadPlugin(info, new PluginDownloadService.DownloadCallback() {
                        @Override
                        public void onSuccess(String dexInternalStoragePath) {
                            // dex的优化输出目录使用应用的数据目录
                            ClassLoader localClassLoader = new DexClassLoader(
                                    dexInternalStoragePath,
                                    mContext.getApplicationInfo().dataDir,
                                    null,
                                    mContext.getClassLoader());

                            try {
                                Class clazz =
                                        localClassLoader.loadClass(info.className);

                                registerPlugin(info.pluginName, clazz);
                            } catch (ClassNotFoundException e) {
                                HydraLog.e(e);
                            }
                        }

                        @Override
                        public void onFail(String reason) {

                        }
                    });
        }
    }
}
