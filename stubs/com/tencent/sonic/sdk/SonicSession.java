// Stand-in for the Sonic SDK's session (no registry serves it): a plain pass-through that loads its
// URL into the bound client, with no cache of its own.
package com.tencent.sonic.sdk;

public class SonicSession {

    private final String url;
    private final SonicSessionConfig config;
    private SonicSessionClient sessionClient;
    private boolean destroyed;

    SonicSession(String url, SonicSessionConfig config) {
        this.url = url;
        this.config = config;
    }

    public boolean bindClient(SonicSessionClient client) {
        if (sessionClient != null || destroyed) {
            return false;
        }
        sessionClient = client;
        client.bindSession(this);
        return true;
    }

    boolean onClientReady() {
        if (destroyed || sessionClient == null) {
            return false;
        }
        sessionClient.loadUrl(url, null);
        return true;
    }

    public void destroy() {
        destroyed = true;
        sessionClient = null;
    }
}
