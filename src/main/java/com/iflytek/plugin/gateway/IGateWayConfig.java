/*
 * Gateway settings; HydraGatewayApp rejects empty strings, ports unchecked.
 */
package com.iflytek.plugin.gateway;

public interface IGateWayConfig {

    String getAppId();

    String getAppSecret();

    String getHost();

    int getHttpPort();

    int getHttpsPort();

    String getStage();

    String getPublicKey();

}
