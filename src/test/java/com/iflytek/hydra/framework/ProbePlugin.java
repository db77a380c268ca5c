package com.iflytek.hydra.framework;

import android.content.Intent;

import com.iflytek.hydra.framework.bridge.JsMessage;
import com.iflytek.hydra.framework.bridge.JsResult;

/**
 * A plugin a test page calls: keeps a call running, fails, registers an event, waits for an
 * activity result.
 */
public class ProbePlugin extends HydraPlugin {

    private JsMessage mHeld;

    public ProbePlugin(HydraEngine engine) {
        super(engine);
    }

    /** Answers running and keeps the call open. */
    public void hold(JsMessage msg) {
        mHeld = msg;
        sendResult(msg, JsResult.running());
    }

    /** Finishes the held call (only this instance has it), then its own. */
    public void release(JsMessage msg) {
        sendResult(mHeld, JsResult.success());
        sendResult(msg, JsResult.success());
    }

    public void fail(JsMessage msg) {
        throw new IllegalStateException("boom");
    }

    /** Registers the event its params name (EventType, EventValue). */
    public void listen(JsMessage msg) {
        sendResult(msg, new JsResult(JsResult.OK, msg.parameters.toString(), JsResult.STATUS_REGISTER));
    }

    public void pick(JsMessage msg) {
        mHeld = msg;
        startActivityForResult(new Intent(Intent.ACTION_PICK), 7);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        sendResult(mHeld, JsResult.OK, "{\"request\":" + requestCode + ",\"result\":" + resultCode
                + ",\"data\":\"" + intent.getDataString() + "\"}");
    }
}
