/*
 * Minimal SonicRuntime subclass that only passes the Context to the superclass.
 */
package com.iflytek.hydra.framework.sonic;

import android.content.Context;

import com.tencent.sonic.sdk.SonicRuntime;

public class SonicRuntimeImpl extends SonicRuntime {

    public SonicRuntimeImpl(Context context) {
        super(context);
    }
}
