/*
 * Implements HydraLifecycle with no behaviour: each container and page callback does nothing, and
 * onBackClicked returns false. The activity-result and permission-result hooks are empty too. A
 * plugin can extend this and override only the events it needs.
 */
package com.iflytek.hydra.framework;

import android.content.Intent;
import android.content.res.Configuration;

/**
 * Desc: 插件默认生命周期Stub
 */

public class DefaultPluginLifecycle implements HydraLifecycle {
    @Override
    public void onContainerCreated() {

    }

    @Override
    public void onContainerStarted() {

    }

    @Override
    public void onContainerResumed() {

    }

    @Override
    public void onContainerPaused() {

    }

    @Override
    public void onContainerStopped() {

    }

    @Override
    public void onContainerDestroyed() {

    }

    @Override
    public void onContainerConfigurationChanged(Configuration configuration) {

    }

    @Override
    public void onPageChanged(String url) {

    }

    public void onActivityResult(int requestCode, int resultCode, Intent intent) {

    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

    }

    public boolean onBackClicked() {
        return false;
    }

}
