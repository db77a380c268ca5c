// Stand-in for the Sonic SDK's session settings (no registry serves it): the builder its callers use.
package com.tencent.sonic.sdk;

public class SonicSessionConfig {

    boolean supportLocalServer;
    boolean supportCacheControl;

    public static class Builder {
        private final SonicSessionConfig config = new SonicSessionConfig();

        public Builder setSupportLocalServer(boolean supportLocalServer) {
            config.supportLocalServer = supportLocalServer;
            return this;
        }

        public Builder setSupportCacheControl(boolean supportCacheControl) {
            config.supportCacheControl = supportCacheControl;
            return this;
        }

        public SonicSessionConfig build() {
            return config;
        }
    }
}
