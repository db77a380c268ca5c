/*
 * Unchecked exception carrying a numeric error code for the gateway plugin. Its static block
 * registers codes 70098 to 70102 with string resources in ErrorMessage when the class loads, so a
 * message lookup works once any instance exists. Instances come only from the static factory
 * methods.
 */
package com.iflytek.plugin.gateway;

import com.iflytek.hydra.framework.bridge.ErrorMessage;
import com.iflytek.hydra.framework.bridge.JsResult;

public class GatewayException extends RuntimeException {

    /**
     * Package-private so the plugin can read it for sendError and for the message lookup.
     */
    int errorCode;

    private static final int INCOMPLETE_CONFIGURE = 70098;
    private static final int INCORRECT_CONFIGURE = 70099;
    private static final int CERTIFICATION_NOT_FOUND = 70100;
    private static final int CERTIFICATION_READ_ERROR = 70101;
    private static final int SSL_INIT_FAIL = 70102;

    static {
        ErrorMessage.add(INCOMPLETE_CONFIGURE, R.string.incomplete_configure);
        ErrorMessage.add(INCORRECT_CONFIGURE, R.string.incorrect_configure);
        ErrorMessage.add(CERTIFICATION_NOT_FOUND, R.string.certification_not_found);
        ErrorMessage.add(CERTIFICATION_READ_ERROR, R.string.certification_read_error);
        ErrorMessage.add(SSL_INIT_FAIL, R.string.ssl_init_fail);
    }

    private GatewayException(int errorCode) {
        this.errorCode = errorCode;
    }

    static GatewayException createIncompleteConfigException() {
        return new GatewayException(INCOMPLETE_CONFIGURE);
    }

    static GatewayException createIncorrectConfigException() {
        return new GatewayException(INCORRECT_CONFIGURE);
    }

    static GatewayException createMissParamException() {
        // Reuses the bridge's own argument-missing code, which this class does not register.
        return new GatewayException(JsResult.ARGUMENT_MISSING);
    }

    static GatewayException createNoCertificationException() {
        return new GatewayException(CERTIFICATION_NOT_FOUND);
    }

    static GatewayException createCertificationReadException() {
        return new GatewayException(CERTIFICATION_READ_ERROR);
    }

    static GatewayException createSSLInitException() {
        return new GatewayException(SSL_INIT_FAIL);
    }

}
