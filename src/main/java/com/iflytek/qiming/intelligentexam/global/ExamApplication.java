/*
 * Sets up process-wide state when the app starts: a global RxJava error hook, a static application
 * Context, xUtils initialisation and network-state receiver registration.
 */
package com.iflytek.qiming.intelligentexam.global;

import android.annotation.SuppressLint;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.iflytek.qiming.intelligentexam.receiver.NetStateReceiver;

import org.xutils.x;

import rx.functions.Action1;
import rx.plugins.RxJavaHooks;

public class ExamApplication extends Application {

    private static Context mContext;

    @SuppressLint("StaticFieldLeak")
    private static Intent intent;

    @Override
    public void onCreate() {
        super.onCreate();
        // Any error that reaches RxJava's global hook is logged here rather than left to the
        // default handler.
        RxJavaHooks.setOnError(new Action1<Throwable>() {
            @Override
            public void call(Throwable mThrowable) {
                Log.e("application", "", mThrowable);
            }
        });
        // Stored before x.Ext.init and receiver registration, so getContext works for them; it
        // returns null before onCreate runs.
        mContext = this;
        x.Ext.init(this);
        NetStateReceiver.registerNetworkStateReceiver(mContext);

    }

    public static Context getContext() {
        return mContext;
    }
}
