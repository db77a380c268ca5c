// Stand-in for the video cache library's CacheListener (no registry serves it): called members only.
package com.danikula.videocache;

import java.io.File;

public interface CacheListener {
    void onCacheAvailable(File cacheFile, String url, int percentsAvailable);
}
