/*
 * Gives Hydra code access to the Activity that hosts it.
 */
package com.iflytek.hydra.framework;

import android.app.Activity;

/**
 * 承载Hydra的容器（Activity或Fragment）
 */
public interface HydraContainer {

    Activity getActivity();
}
