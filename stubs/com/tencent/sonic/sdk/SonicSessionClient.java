// Stand-in for the Sonic SDK's session client base class (no registry serves it): the client a
// session loads its page through once the client is ready.
package com.tencent.sonic.sdk;

import android.os.Bundle;

public abstract class SonicSessionClient {

    private SonicSession session;

    void bindSession(SonicSession session) {
        this.session = session;
    }

    /**
     * The client (its WebView) is ready: the session loads its page through it.
     */
    public boolean clientReady() {
        return session != null && session.onClientReady();
    }

    public abstract void loadUrl(String url, Bundle extraData);
}
