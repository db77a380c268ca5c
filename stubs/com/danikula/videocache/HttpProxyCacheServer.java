// Stand-in for the video cache library's HttpProxyCacheServer (no registry serves it): a plain
// pass-through that plays the original URL and keeps the registered listeners.
package com.danikula.videocache;

import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class HttpProxyCacheServer {

    private final Map<String, List<CacheListener>> listeners = new HashMap<String, List<CacheListener>>();

    public HttpProxyCacheServer(Context context) {
    }

    /**
     * Nothing is cached: the player reads the original URL.
     */
    public String getProxyUrl(String url) {
        return url;
    }

    public synchronized void registerCacheListener(CacheListener listener, String url) {
        List<CacheListener> list = listeners.get(url);
        if (list == null) {
            list = new ArrayList<CacheListener>();
            listeners.put(url, list);
        }
        list.add(listener);
    }

    public synchronized void unregisterCacheListener(CacheListener listener) {
        for (List<CacheListener> list : listeners.values()) {
            list.remove(listener);
        }
    }
}
