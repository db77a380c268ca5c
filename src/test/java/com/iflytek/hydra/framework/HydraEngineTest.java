/*
 * Drives the Hydra web framework under Robolectric, mostly through the Page helper. loadUrl starts
 * HydraWebActivity on the given URL, and with Sonic enabled an http page goes through a Sonic
 * session. A plugin's activity result travels through HydraProxyActivity back to its callback, a
 * BasePlugin call answers and then destroys its callback, and closing the activity ends the
 * engine's thread. Private fields are read by reflection where the code under test offers no
 * getter.
 */
package com.iflytek.hydra.framework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.webkit.WebView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class HydraEngineTest {

    @Test
    public void loadUrlOpensTheWebContainerOnThatUrl() {
        Hydra.loadUrl(RuntimeEnvironment.getApplication(), "file:///android_asset/index.html");
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        HydraWebActivity activity = Robolectric.buildActivity(HydraWebActivity.class, started).setup().get();
        // Idling runs the activity's queued work so the WebView has loaded the page before its
        // last URL is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("file:///android_asset/index.html", shadowOf(activity.mHydra.getView()).getLastLoadedUrl());
    }

    @Test
    public void withSonicAnHttpPageLoadsThroughTheSonicSession() throws Exception {
        HydraConfig sonic = new HydraConfig.Builder().enableSonic(true).build();
        Hydra.loadUrl(RuntimeEnvironment.getApplication(), "http://example.com/exam.html", sonic);
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        HydraWebActivity activity = Robolectric.buildActivity(HydraWebActivity.class, started).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        WebView view = activity.mHydra.getView();
        assertEquals("http://example.com/exam.html", shadowOf(view).getLastLoadedUrl());
        // HydraWebViewClient keeps its Sonic session in a private field, and a non-null value
        // there shows the page went through Sonic.
        Field session = HydraWebViewClient.class.getDeclaredField("mSonicSession");
        session.setAccessible(true);
        assertNotNull(session.get(shadowOf(view).getWebViewClient()));
    }

    @Test
    public void activityResultTravelsThroughTheProxyToTheRunningPlugin() throws Exception {
        // With storage permission granted first, the next started activity is the plugin's own
        // proxy request, not a permission request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Page page = Page.open("file:///android_asset/index.html");
        page.hydra().registerPlugin(ProbePlugin.class);
        String cb = page.call("ProbePlugin", "pick", "{}");

        Intent proxyIntent = shadowOf(page.activity).getNextStartedActivity();
        assertEquals(HydraProxyActivity.ACTION_ACTIVITY_RESULT, proxyIntent.getAction());
        // The proxy starts ACTION_PICK for a result, and receiveResult plays the picker answering
        // OK with a content address.
        ActivityController<HydraProxyActivity> proxy = Robolectric.buildActivity(HydraProxyActivity.class, proxyIntent).setup();
        Intent pick = shadowOf(proxy.get()).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        shadowOf(proxy.get()).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://picked/1")));
        // The proxy finishes itself once it has passed the result on.
        assertTrue(proxy.get().isFinishing());
        proxy.destroy();

        // The plugin's answer is a JSON string inside message, carrying the request code, result
        // code and data address the proxy received.
        JSONObject answer = new JSONObject(page.await(cb).getString("message"));
        assertEquals(7, answer.getInt("request"));
        assertEquals(Activity.RESULT_OK, answer.getInt("result"));
        assertEquals("content://picked/1", answer.getString("data"));
    }

    @Test
    public void pageCallReachesBasePlugin() throws Exception {
        Page page = Page.open("file:///android_asset/index.html");
        String cb = page.call("BasePlugin", "getNetworkType", "{}");
        JSONObject answer = page.await(cb);
        // Passing the whole answer as the assertion message shows what came back if the code is
        // not the success code 10000.
        assertEquals(answer.toString(), 10000, answer.getInt("code"));
        assertEquals("{\"network\":\"mobile\"}", answer.getString("message"));
        // A one-shot call's callback is destroyed after its single answer.
        assertTrue(page.destroyed(cb));
    }

    @Test
    public void closingTheScreenEndsTheEngineThread() throws Exception {
        Page page = Page.open("file:///android_asset/index.html");
        Field handler = HydraEngine.class.getDeclaredField("mHandler");
        handler.setAccessible(true);
        // The engine's Handler runs on a looper thread of its own, reached through the private
        // mHandler field.
        Thread thread = ((Handler) handler.get(page.engine())).getLooper().getThread();
        assertTrue(thread.isAlive());
        // Pausing, stopping and destroying the activity in order must end that looper thread
        // within the 5-second join.
        page.controller.pause().stop().destroy();
        thread.join(5000);
        assertFalse(thread.isAlive());
    }
}
