package com.iflytek.hydra.framework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.webkit.WebView;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Plays a page in HydraWebActivity: calls croodsBridge.exec as the page's script does and collects
 * the JavaScript the bridge evaluates in answer.
 */
public final class Page {

    private static final Pattern CALLBACK = Pattern.compile("try\\{(.*?)\\((.*)\\);\\}catch\\(error\\)\\{\\}", Pattern.DOTALL);

    public final ActivityController<HydraWebActivity> controller;
    public final HydraWebActivity activity;
    private final ShadowWebView webView;
    /** Each evaluated statement as "callbackId json" or "destroy callbackId". */
    private final List<String> statements = new ArrayList<String>();
    private String lastSeen;
    private int calls;

    private Page(ActivityController<HydraWebActivity> controller) {
        this.controller = controller;
        this.activity = controller.get();
        this.webView = shadowOf(activity.mHydra.getView());
    }

    private Page(WebView view) {
        this.controller = null;
        this.activity = null;
        this.webView = shadowOf(view);
    }

    /** Plays the page of any activity holding a Hydra, given the Hydra's WebView. */
    public static Page attach(WebView view) {
        Page page = new Page(view);
        page.drain();
        return page;
    }

    public static Page open(String url) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), HydraWebActivity.class);
        intent.putExtra("url", url);
        Page page = new Page(Robolectric.buildActivity(HydraWebActivity.class, intent).setup());
        page.drain();
        return page;
    }

    public Hydra hydra() {
        return activity.mHydra;
    }

    /** The Hydra's engine, which a host app's own plugin instances are made with. */
    public HydraEngine engine() throws Exception {
        Field engine = Hydra.class.getDeclaredField("mHydraEngine");
        engine.setAccessible(true);
        return (HydraEngine) engine.get(hydra());
    }

    /**
     * The page calls service.action(params); returns the callback id.
     */
    public String call(String service, String action, String params) throws Exception {
        String callbackId = "cb" + (++calls);
        String msg = "iflytek:{\"service\":\"" + service + "\",\"action\":\"" + action
                + "\",\"callback\":\"" + callbackId + "\",\"params\":" + params + "}";
        Object bridge = webView.getJavascriptInterface("croodsBridge");
        assertNotNull(bridge);
        ((CroodsBridge) bridge).exec(msg);
        drain();
        return callbackId;
    }

    /**
     * As call, but the main looper is left for answers/await to run, so the test can first set up
     * what the plugin's posted work will find (e.g. a player's media prepared).
     */
    public String send(String service, String action, String params) throws Exception {
        String callbackId = "cb" + (++calls);
        ((CroodsBridge) webView.getJavascriptInterface("croodsBridge")).exec("iflytek:{\"service\":\"" + service
                + "\",\"action\":\"" + action + "\",\"callback\":\"" + callbackId + "\",\"params\":" + params + "}");
        return callbackId;
    }

    /** Runs the main looper task by task, recording each evaluated statement. */
    public void drain() {
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        record();
        while (!looper.isIdle()) {
            looper.runOneTask();
            record();
        }
    }

    private void record() {
        String js = webView.getLastEvaluatedJavascript();
        if (js != null && js != lastSeen) {
            lastSeen = js;
            Matcher m = CALLBACK.matcher(js);
            if (m.matches()) {
                statements.add("hydra.callbackDestroy".equals(m.group(1))
                        ? "destroy " + m.group(2) : m.group(1) + " " + m.group(2));
            }
        }
    }

    /** Every answer the page's callback received, in order. */
    public List<JSONObject> answers(String callbackId) throws Exception {
        drain();
        List<JSONObject> list = new ArrayList<JSONObject>();
        for (String s : statements) {
            if (s.startsWith(callbackId + " ")) {
                list.add(new JSONObject(s.substring(callbackId.length() + 1)));
            }
        }
        return list;
    }

    public boolean destroyed(String callbackId) {
        drain();
        return statements.contains("destroy " + callbackId);
    }

    /** Waits (background plugin work included) for the callback's n-th answer (1-based). */
    public JSONObject await(String callbackId, int n) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        List<JSONObject> list = answers(callbackId);
        while (list.size() < n) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("no answer " + n + " for " + callbackId + " in " + statements);
            }
            Thread.sleep(20);
            list = answers(callbackId);
        }
        return list.get(n - 1);
    }

    /** The callback's first answer. */
    public JSONObject await(String callbackId) throws Exception {
        return await(callbackId, 1);
    }

    /**
     * The system starts the HydraProxyActivity a plugin asked for (a permission or an activity
     * result). A page opened without storage permission has already asked one for StoragePermsPlugin.
     */
    public ActivityController<HydraProxyActivity> proxy() {
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(new ComponentName(RuntimeEnvironment.getApplication(), HydraProxyActivity.class), next.getComponent());
        return Robolectric.buildActivity(HydraProxyActivity.class, next).setup();
    }

    /** The user grants (to the app) or denies the permissions the proxy asked for. */
    public void answerPermissions(ActivityController<HydraProxyActivity> proxy, boolean grant) {
        ShadowActivity.PermissionsRequest asked = shadowOf(proxy.get()).getLastRequestedPermission();
        int[] results = new int[asked.requestedPermissions.length];
        Arrays.fill(results, grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        if (grant) {
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(asked.requestedPermissions);
        }
        proxy.get().onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, results);
        finish(proxy);
    }

    /** The activity the proxy started answers it; returns the intent that started it. */
    public Intent answerActivity(ActivityController<HydraProxyActivity> proxy, int resultCode, Intent data) {
        Intent started = shadowOf(proxy.get()).getNextStartedActivityForResult().intent;
        shadowOf(proxy.get()).receiveResult(started, resultCode, data);
        finish(proxy);
        return started;
    }

    /** As on a device, the proxy's broadcast is handled before the finished proxy is destroyed. */
    private void finish(ActivityController<HydraProxyActivity> proxy) {
        drain();
        proxy.pause().stop().destroy();
        drain();
    }
}
