/*
 * Checks what the application sets up at start. It confirms the built application is
 * ExamApplication, that it is the static context, that an RxJava 1 onError hook exists and that
 * xutils holds it. It then drives NetStateReceiver with two connectivity broadcasts: first the
 * shadow ConnectivityManager reports a connected WiFi network, then no active network. A
 * registered observer records each callback as a string. The observer is removed in finally,
 * because registration is static and would otherwise outlive the test if a broadcast step threw.
 */
package com.iflytek.qiming.intelligentexam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.iflytek.qiming.intelligentexam.global.ExamApplication;
import com.iflytek.qiming.intelligentexam.receiver.NetChangeObserver;
import com.iflytek.qiming.intelligentexam.receiver.NetStateReceiver;
import com.iflytek.qiming.intelligentexam.utils.NetUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.xutils.x;

import java.util.ArrayList;
import java.util.List;

import rx.plugins.RxJavaHooks;

/** The application's start and the network-state receiver. */
@RunWith(RobolectricTestRunner.class)
public class ExamApplicationTest {

    @Test
    public void startSetsUpHooksAndReportsConnectivityChanges() {
        Application app = RuntimeEnvironment.getApplication();
        assertTrue(app instanceof ExamApplication);
        assertSame(app, ExamApplication.getContext());
        assertNotNull(RxJavaHooks.getOnError());
        // xutils keeps the first application it is given for the whole process
        assertTrue(x.app() instanceof ExamApplication);

        final List<String> seen = new ArrayList<>();
        NetChangeObserver observer = new NetChangeObserver() {
            @Override
            public void onNetConnected(NetUtils.NetType type) {
                // The enum constant's name is recorded, so a WiFi connection shows up as WIFI.
                seen.add(type.name());
            }

            @Override
            public void onNetDisConnect() {
                seen.add("none");
            }
        };
        NetStateReceiver.registerObserver(observer);
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        try {
            shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                    ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
            // Each broadcast is followed by idling the main looper, so the receiver handles it
            // before the next network state is set. This is what keeps the recorded order WIFI
            // then none.
            app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
            shadowOf(Looper.getMainLooper()).idle();
            // With no active network info, the receiver is expected to call onNetDisConnect, which
            // records none.
            shadowOf(cm).setActiveNetworkInfo(null);
            app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
            shadowOf(Looper.getMainLooper()).idle();
        } finally {
            NetStateReceiver.removeRegisterObserver(observer);
        }
        // The list must hold exactly two entries, so a repeated or missing callback for either
        // broadcast fails the test.
        assertEquals("[WIFI, none]", seen.toString());
    }
}
