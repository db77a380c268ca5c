// Stand-in for the Sonic web-acceleration SDK's engine (no registry serves it): called members only;
// it creates the sessions that load pages into their bound clients.
package com.tencent.sonic.sdk;

public class SonicEngine {

    private static SonicEngine sInstance;

    private final SonicRuntime runtime;
    private final SonicConfig config;

    private SonicEngine(SonicRuntime runtime, SonicConfig config) {
        this.runtime = runtime;
        this.config = config;
    }

    public static synchronized boolean isGetInstanceAllowed() {
        return sInstance != null;
    }

    public static synchronized SonicEngine createInstance(SonicRuntime runtime, SonicConfig config) {
        if (sInstance == null) {
            sInstance = new SonicEngine(runtime, config);
        }
        return sInstance;
    }

    public static synchronized SonicEngine getInstance() {
        if (sInstance == null) {
            throw new IllegalStateException("SonicEngine::createInstance() needs to be called before SonicEngine::getInstance()!");
        }
        return sInstance;
    }

    public SonicSession createSession(String url, SonicSessionConfig sessionConfig) {
        return new SonicSession(url, sessionConfig);
    }
}
