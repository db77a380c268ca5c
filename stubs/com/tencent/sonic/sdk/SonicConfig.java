// Stand-in for the Sonic SDK's engine settings (no registry serves it): the builder its callers use.
package com.tencent.sonic.sdk;

public class SonicConfig {

    public static class Builder {
        public SonicConfig build() {
            return new SonicConfig();
        }
    }
}
