/*
 * Wraps a View so that its clicks reach a listener at most once per two seconds. The constructor
 * builds an RxJava Flowable whose source puts a click listener on the view that emits each clicked
 * view. throttleFirst drops the clicks that follow inside each two-second window, and the consumer
 * forwards what remains on the main thread to mOnClickListener. The constructor then finds the
 * hosting Activity from the view's Context and adds an empty Fragment to it. For any other Context
 * it replaces the throttled listener with a direct one.
 */
package com.iflytek.qiming.intelligentexam.widget;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.support.v7.widget.TintContextWrapper;
import android.util.Log;
import android.view.View;

import io.reactivex.BackpressureStrategy;
import io.reactivex.Flowable;
import io.reactivex.FlowableEmitter;
import io.reactivex.FlowableOnSubscribe;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;

import java.util.concurrent.TimeUnit;

public class AntiShakeView {
    private static final String TAG = "Anti-Shake";
    private View mView;
    /**
     * A single Fragment per wrapper, added by attachFragment under the tag mView.toString().
     */
    private Fragment mFragment = new Fragment(); // 接收返回的fragment
    private View.OnClickListener mOnClickListener;

    /**
     * The field is read at each forwarded click rather than captured, so the listener may be set
     * or replaced after construction.
     */
    public void setOnClickListener(View.OnClickListener onClickListener){
        this.mOnClickListener = onClickListener;
    }

    public AntiShakeView(View v) {
        this.mView = v;

        // 两秒内只响应第一次点击
        Flowable
                .create(new FlowableOnSubscribe<View>() {
                    @Override
                    public void subscribe(final FlowableEmitter<View> emitter) throws Exception {
                        // With no subscribeOn, this runs synchronously inside subscribe(), so the
                        // view already has this listener when the Context check below runs.
                        mView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                emitter.onNext(v);
                            }
                        });
                    }
                }, BackpressureStrategy.BUFFER)
                .throttleFirst(2, TimeUnit.SECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<View>() {
                    @Override
                    public void accept(View view) throws Exception {
                        // 响应点击事件！
                        Log.d(TAG, "accept: 响应点击事件");
                        mOnClickListener.onClick(view);
                    }
                });

        Context context = this.mView.getContext();
        if (context instanceof Activity) {
            Activity activity = (Activity) context;
            attachFragment(activity);
        } else if (TintContextWrapper.class.isInstance(context)) { // 当view的Context是TintContextWrapper的时候
            // Unwraps the TintContextWrapper and treats its base context as the hosting Activity.
            Activity activity = (Activity) ((TintContextWrapper) context).getBaseContext();
            attachFragment(activity);
        } else {
            // Replaces the throttled listener set above with one that passes each click straight to
            // mOnClickListener as it is at that click, so clicks here are not throttled.
            v.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (mOnClickListener != null) {
                        mOnClickListener.onClick(view);
                    }
                }
            });
        }
    }

    private void attachFragment(Activity activity) {
        android.app.FragmentManager fm = activity.getFragmentManager();
        android.app.FragmentTransaction transaction = fm.beginTransaction();
        // Added without a container view, so no layout is touched; commitAllowingStateLoss lets
        // the commit proceed even after the Activity's state was saved, and the transaction is
        // applied asynchronously.
        transaction.add(mFragment, mView.toString());
        transaction.commitAllowingStateLoss();

    }

}
