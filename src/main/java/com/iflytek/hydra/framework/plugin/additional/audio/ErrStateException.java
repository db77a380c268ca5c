/*
 * Checked exception that carries an optional detail message.
 */
package com.iflytek.hydra.framework.plugin.additional.audio;

public class ErrStateException extends Exception {
    public ErrStateException() {
    }

    public ErrStateException(String message) {
        super(message);
    }
}
