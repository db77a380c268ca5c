/*
 * Forwards Activity and Fragment lifecycle events to the plugin manager's running plugins. It acts
 * only when the event's activity or fragment is the engine's container, compared by reference, so
 * events from other screens are ignored. On destroy, plugins are told first and then the engine is
 * destroyed. Configuration changes reach the plugins without any container check, because
 * ComponentCallbacks do not name a source.
 */
package com.iflytek.hydra.framework;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentCallbacks2;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

import java.util.Collection;
import java.util.HashSet;

/**
 * Desc: lifecycle callback will be dispatched to all running plugins.
 */

public class HydraContainerLifecycleCallbacks extends FragmentManager.FragmentLifecycleCallbacks
        implements Application.ActivityLifecycleCallbacks, ComponentCallbacks2 {

    /**
     * The shared engine; its container decides which events count and its plugin manager supplies
     * the plugins.
     */
    private HydraEngine mEngine;

    /**
     * Constructor.
     *
     * @param hydraEngine hybrid web engine.
     */
    public HydraContainerLifecycleCallbacks(HydraEngine hydraEngine) {

        this.mEngine = hydraEngine;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle bundle) {
        // Only the activity that is the engine's container triggers plugin callbacks.
        if (checkContainer(activity)) {
            for (HydraPlugin plugin : this.getRunningPlugins()) {
                plugin.onContainerCreated();
            }
        }
    }

    @Override
    public void onActivityStarted(Activity activity) {
        if (checkContainer(activity)) {
            for (HydraPlugin plugin : this.getRunningPlugins()) {
                plugin.onContainerStarted();
            }
        }
    }

    @Override
    public void onActivityResumed(Activity activity) {
        if (checkContainer(activity)) {
            for (HydraPlugin plugin : this.getRunningPlugins()) {
                plugin.onContainerResumed();
            }
        }
    }

    @Override
    public void onActivityPaused(Activity activity) {
        if (checkContainer(activity)) {
            for (HydraPlugin plugin : this.getRunningPlugins()) {
                plugin.onContainerPaused();
            }
        }
    }

    @Override
    public void onActivityStopped(Activity activity) {
        if (checkContainer(activity)) {
            for (HydraPlugin plugin : this.getRunningPlugins()) {
                plugin.onContainerStopped();
            }
        }
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {

    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        if (checkContainer(activity)) {
            for (HydraPlugin plugin : this.getRunningPlugins()) {
                plugin.onContainerDestroyed();
            }

            // Runs after the plugin loop, so plugins still see a live engine inside
            // onContainerDestroyed.
            mEngine.onDestroy();
        }
    }

    @Override
    public void onTrimMemory(int level) {

    }

    /**
     * Sent to the running plugins on any configuration change, whether or not the container is
     * showing.
     */
    @Override
    public void onConfigurationChanged(Configuration configuration) {
        for (HydraPlugin plugin : this.getRunningPlugins()) {
            plugin.onContainerConfigurationChanged(configuration);
        }
    }

    @Override
    public void onLowMemory() {

    }

    @Override
    public void onFragmentActivityCreated(FragmentManager fm, Fragment f, Bundle savedInstanceState) {
        // A fragment container's creation is signalled when its host activity is created, and
        // plugins receive it as onContainerCreated.
        super.onFragmentActivityCreated(fm, f, savedInstanceState);
        if (checkContainer(f)) {
            for (HydraPlugin plugin : this.getRunningPlugins()) {
                plugin.onContainerCreated();
            }
        }
    }

    @Override
    public void onFragmentStarted(FragmentManager fm, Fragment f) {
        super.onFragmentStarted(fm, f);
        if (checkContainer(f)) {

            for (HydraPlugin plugin : this.getRunningPlugins()) {
                plugin.onContainerStarted();
            }
        }
    }

    @Override
    public void onFragmentResumed(FragmentManager fm, Fragment f) {
        super.onFragmentResumed(fm, f);
        if (checkContainer(f)) {

            for (HydraPlugin plugin : this.getRunningPlugins()) {
                plugin.onContainerResumed();
            }
        }
    }

    @Override
    public void onFragmentPaused(FragmentManager fm, Fragment f) {
        super.onFragmentPaused(fm, f);
        if (checkContainer(f)) {
            for (HydraPlugin plugin : this.getRunningPlugins()) {
                plugin.onContainerPaused();
            }
        }
    }

    @Override
    public void onFragmentStopped(FragmentManager fm, Fragment f) {
        super.onFragmentStopped(fm, f);
        if (checkContainer(f)) {

            for (HydraPlugin plugin : this.getRunningPlugins()) {
                plugin.onContainerStopped();
            }
        }
    }

    @Override
    public void onFragmentDestroyed(FragmentManager fm, Fragment f) {
        super.onFragmentDestroyed(fm, f);
        if (checkContainer(f)) {

            for (HydraPlugin plugin : this.getRunningPlugins()) {
                plugin.onContainerDestroyed();
            }

            // The fragment path ends the engine the same way the activity path does.
            mEngine.onDestroy();
        }
    }

    /**
     * Reference equality: only the exact fragment instance the engine holds matches.
     */
    private boolean checkContainer(Fragment fragment) {
        return this.mEngine.getWebViewContainer() == fragment;
    }

    private boolean checkContainer(Activity activity) {
        return this.mEngine.getWebViewContainer() == activity;
    }

    /**
     * Falls back to a new empty set when the engine, manager or plugin collection is null, so
     * callers can loop without null checks.
     */
    private Collection<HydraPlugin> getRunningPlugins() {
        return mEngine != null
                && mEngine.getPluginManager() != null
                && mEngine.getPluginManager().getRunningPlugins() != null
                ? mEngine.getPluginManager().getRunningPlugins() : new HashSet<HydraPlugin>();
    }
}
