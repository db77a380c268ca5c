/*
 * Drives BasePlugin through a page opened by Page. Each call sends a JSON call under a new
 * callback id. The Page helpers await answers, list them, and tell whether a callback was
 * destroyed. The tests cover finishing the activity, history navigation, app and device info, the
 * clipboard, and binding the back key so presses reach the page.
 */
package com.iflytek.hydra.framework.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;

import com.iflytek.hydra.framework.Page;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class BasePluginTest {

    private static final String URL = "file:///android_asset/index.html";

    @Test
    public void closeWithCallbackSetsResultOkThenFinishes() throws Exception {
        Page page = Page.open(URL);
        // With a callback, the activity finishes with RESULT_OK and an intent carrying "callback"
        // and "arguments". The second page shows that without them it finishes cancelled and sets
        // no result intent.
        page.call("BasePlugin", "close", "{\"callback\":\"onClosed\",\"arguments\":\"a=1\"}");
        assertTrue(page.activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(page.activity).getResultCode());
        Intent result = shadowOf(page.activity).getResultIntent();
        assertEquals("onClosed", result.getStringExtra("callback"));
        assertEquals("a=1", result.getStringExtra("arguments"));

        Page plain = Page.open(URL);
        plain.call("BasePlugin", "close", "{}");
        assertTrue(plain.activity.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(plain.activity).getResultCode());
        assertNull(shadowOf(plain.activity).getResultIntent());
    }

    @Test
    public void goBackAnswersOnlyWithHistory() throws Exception {
        Page page = Page.open(URL);
        String none = page.call("BasePlugin", "goBack", "{}");
        // With no history, goBack sends no answer at all rather than an error.
        assertTrue(page.answers(none).isEmpty());

        ShadowWebView web = shadowOf(page.hydra().getView());
        // Two entries let the view go back once, to URL. The call then answers 10000 and frees its
        // callback.
        web.pushEntryToHistory(URL);
        web.pushEntryToHistory("file:///android_asset/second.html");
        String cb = page.call("BasePlugin", "goBack", "{}");
        assertEquals(10000, page.await(cb).getInt("code"));
        assertTrue(page.destroyed(cb));
        assertEquals(URL, page.hydra().getView().getUrl());
    }

    @Test
    public void appAndDeviceInfo() throws Exception {
        Page page = Page.open(URL);
        JSONObject app = new JSONObject(page.await(page.call("BasePlugin", "getAppInfo", "{}")).getString("message"));
        assertEquals("com.iflytek.qiming.intelligentexam", app.getString("packageName"));
        assertEquals("2.1.0", app.getString("hydraVersion"));

        JSONObject device = new JSONObject(page.await(page.call("BasePlugin", "getDeviceInfo", "{}")).getString("message"));
        assertEquals("A", device.getString("os"));
        assertTrue(Integer.parseInt(device.getString("screenWidth")) > 0);
        // 36 is the length of a UUID in its hyphenated text form. screenWidth arrives as a string,
        // hence the parse.
        assertEquals(36, device.getString("uuid").length());
    }

    @Test
    public void copyPutsContentOnClipboardAndWithoutContentAnswers20004() throws Exception {
        Page page = Page.open(URL);
        String cb = page.call("BasePlugin", "copy", "{\"content\":\"hello\"}");
        assertEquals(10000, page.await(cb).getInt("code"));
        ClipboardManager cm = (ClipboardManager) page.activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("hello", cm.getPrimaryClip().getItemAt(0).getText().toString());

        // Without "content", copy answers 20004 with a message that ends in the missing key's
        // name.
        JSONObject missing = page.await(page.call("BasePlugin", "copy", "{}"));
        assertEquals(20004, missing.getInt("code"));
        assertEquals("缺少参数：content", missing.getString("message"));
    }

    @Test
    public void boundBackKeyReachesThePageUntilUnbound() throws Exception {
        Page page = Page.open(URL);
        String bind = page.call("BasePlugin", "bindButton", "{\"keycode\":[\"backbutton\"]}");
        // bindButton keeps its callback open with no answer yet. Each bound key press is answered
        // on that same callback, and the press counts as handled.
        assertTrue(page.answers(bind).isEmpty());
        assertTrue(pressBack(page));
        assertEquals("{\"action\":\"backbutton\"}", page.await(bind).getString("message"));

        String unbind = page.call("BasePlugin", "unbindButton", "{\"keycode\":[\"backbutton\"]}");
        assertEquals(10000, page.await(unbind).getInt("code"));
        // Unbinding frees the bind callback too. The next back press is then not handled, and the
        // bind call keeps its single answer.
        assertTrue(page.destroyed(unbind));
        assertTrue(page.destroyed(bind));
        assertFalse(pressBack(page));
        assertEquals(1, page.answers(bind).size());

        String empty = page.call("BasePlugin", "bindButton", "{\"keycode\":[]}");
        // An empty key list is refused with 20003.
        assertEquals(20003, page.await(empty).getInt("code"));
    }

    /** The back key as the focused web view gets it. */
    private static boolean pressBack(Page page) {
        // onKeyUp returns whether the view took the key. drain runs the queued work so the answer
        // a press causes is in place before the caller checks it.
        boolean used = page.hydra().getView().onKeyUp(KeyEvent.KEYCODE_BACK,
                new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        page.drain();
        return used;
    }
}
