/*
 * Watches for a given activity to come to the foreground and calls a listener when it does.
 * waitActivityCreate starts a single worker thread that checks the top activity of the most recent
 * running task every 10 ms. It stops when the activity's short class name matches, or when the
 * time spent sleeping reaches the timeout. The listener runs on that worker thread, not on the
 * caller's thread, and the method itself returns at once.
 */
package com.iflytek.hydra.framework.utils;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;

import com.iflytek.hydra.framework.HydraLog;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class PerformanceUtil {

    /**
     * Used only to look up the ActivityManager system service inside the worker thread.
     */
    Context context;

    public interface ActivityCreateListener {
        void onActivityCreated();
    }


    public PerformanceUtil(Context context) {
        this.context = context;
    }


    /**
     * Example: with timeout 25, the loop checks at executeTime 0, 10 and 20, then stops at 30 with
     * no callback. activityName must use the form getShortClassName returns, which can start with
     * a dot when the class sits inside the app package.
     */
    public void waitActivityCreate(final String activityName, final long timeout, final ActivityCreateListener listener) {
        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.submit(new Runnable() {
            @Override
            public void run() {
                long executeTime = 0;
                ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
                while (executeTime < timeout) {
                    ActivityManager.RunningTaskInfo info = am.getRunningTasks(1).get(0);
                    ComponentName cn = info.topActivity;
                    if (cn.getShortClassName().equals(activityName)) {
                        listener.onActivityCreated();
                        break;
                    } else {
                        try {
                            Thread.sleep(10);
                        } catch (InterruptedException e) {
                            HydraLog.e(e);
                        }
                        // Only sleep time is counted, so time spent in getRunningTasks is not
                        // included and the real wait can run longer than timeout.
                        executeTime += 10;
                    }
                }
            }
        });
        // The worker ends once the poll is done.
        executor.shutdown();
    }


}
