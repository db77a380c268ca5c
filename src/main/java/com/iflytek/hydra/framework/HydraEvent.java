/*
 * Immutable value object with three strings that are set once in the constructor and read through
 * getters; nothing here checks them, so any of them may be null.
 */
package com.iflytek.hydra.framework;

/**
 * 发送到Web端的事件：页面以 type 和 eventCode 注册，收到 eventName
 */
public class HydraEvent {

    private final String type;
    private final String eventCode;
    private final String eventName;

    public HydraEvent(String type, String eventCode, String eventName) {
        this.type = type;
        this.eventCode = eventCode;
        this.eventName = eventName;
    }

    public String getType() {
        return type;
    }

    public String getEventCode() {
        return eventCode;
    }

    public String getEventName() {
        return eventName;
    }
}
