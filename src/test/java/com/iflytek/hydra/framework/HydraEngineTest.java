package com.iflytek.hydra.framework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HydraEngineTest {

    @Test
    public void loadUrlOpensTheWebContainerOnThatUrl() {
        Hydra.loadUrl(RuntimeEnvironment.getApplication(), "file:///android_asset/index.html");
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        HydraWebActivity activity = Robolectric.buildActivity(HydraWebActivity.class, started).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("file:///android_asset/index.html", shadowOf(activity.mHydra.getView()).getLastLoadedUrl());
    }

    @Test
    public void pageCallReachesBasePlugin() throws Exception {
        Page page = Page.open("file:///android_asset/index.html");
        String cb = page.call("BasePlugin", "getNetworkType", "{}");
        JSONObject answer = page.await(cb);
        assertEquals(answer.toString(), 10000, answer.getInt("code"));
        assertEquals("{\"network\":\"mobile\"}", answer.getString("message"));
        assertTrue(page.destroyed(cb));
    }
}
