/*
 * Checks the bridge's message layer with no page open. JsMessage parses the page's JSON call,
 * JsResult turns an answer into the JSON the page reads, and JsResult.error and ErrorMessage map
 * codes to resource text. HydraVersion compares dotted versions. Each test builds its input
 * inline, so a failure points to one piece.
 */
package com.iflytek.hydra.framework.bridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import com.iflytek.hydra.framework.HydraVersion;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BridgeMessageTest {

    @Test
    public void pageMessageParsesAndMalformedOneIsRefused() {
        JsMessage msg = JsMessage.parseFromMessage(
                "{\"service\":\"StoragePlugin\",\"action\":\"get\",\"callback\":\"cb1\",\"version\":\"2.1.0\",\"params\":{\"key\":\"k\"}}",
                null);
        assertEquals("StoragePlugin", msg.service);
        assertEquals("get", msg.action);
        assertEquals("cb1", msg.callbackId);
        assertEquals("2.1.0", msg.version);
        assertEquals("k", msg.parameters.optString("key"));

        // With no "version" key, the second argument becomes the version. With no "callback" the
        // id stays null, and with no "params" the parameters are an empty object rather than null.
        JsMessage bare = JsMessage.parseFromMessage("{\"service\":\"s\",\"action\":\"a\"}", "2.0.0");
        assertNull(bare.callbackId);
        assertEquals("2.0.0", bare.version);
        assertEquals(0, bare.parameters.length());

        // Text that is not JSON and JSON lacking "action" both give null instead of a message, so
        // callers must check for null.
        assertNull(JsMessage.parseFromMessage("not json", null));
        assertNull(JsMessage.parseFromMessage("{\"service\":\"s\"}", null));
    }

    @Test
    public void resultSerialisesForThePage() throws Exception {
        // JsResult.OK serialises as code 10000, and its message is kept as the raw JSON text
        // given.
        JSONObject ok = new JSONObject(new JsResult(JsResult.OK, "{\"a\":1}").toJSONStr());
        assertEquals(10000, ok.getInt("code"));
        assertEquals("{\"a\":1}", ok.getString("message"));
        assertEquals("{}", new JSONObject(JsResult.running().toJSONStr()).getString("message"));
        // An OK result refuses a message that is not JSON, and it throws when serialised, not in
        // the constructor.
        try {
            new JsResult(JsResult.OK, "plain text").toJSONStr();
            fail("OK must carry JSON");
        } catch (IllegalArgumentException expected) {
        }
        // Error codes carry plain text, so the JSON rule holds for OK only. IO_ERROR comes out as
        // 30001.
        JSONObject err = new JSONObject(new JsResult(JsResult.IO_ERROR, "broken").toJSONStr());
        assertEquals(30001, err.getInt("code"));
        assertEquals("broken", err.getString("message"));
    }

    @Test
    public void errorTextComesFromResourcesWithItsArgument() {
        Context context = RuntimeEnvironment.getApplication();
        JsResult result = JsResult.error(context, JsResult.ARGUMENT_MISSING, "url");
        assertEquals(JsResult.ARGUMENT_MISSING, result.code);
        // The trailing argument is put into the resource text, so "url" shows in the message. A
        // code with no argument still gets non-empty text.
        assertTrue(result.msg, result.msg.contains("url"));
        assertFalse(JsResult.error(context, JsResult.CANCEL).msg.isEmpty());
    }

    @Test
    public void codeMappedTwiceIsRefused() {
        // ErrorMessage refuses to remap a built-in code. It also refuses a second mapping of a
        // custom one: 88801 is mapped once, then the second add throws.
        try {
            ErrorMessage.add(JsResult.CANCEL, android.R.string.ok);
            fail("a built-in code cannot be replaced");
        } catch (IllegalArgumentException expected) {
        }
        ErrorMessage.add(88801, android.R.string.ok);
        assertEquals(android.R.string.ok, ErrorMessage.get(88801));
        try {
            ErrorMessage.add(88801, android.R.string.cancel);
            fail("a custom code is mapped once");
        } catch (IllegalArgumentException expected) {
        }
    }

    @Test
    public void versionComparison() {
        assertEquals(0, HydraVersion.compareVersion("2.1.0", "2.1.0"));
        assertEquals(0, HydraVersion.compareVersion("2.1", "2.1.0"));
        assertEquals(1, HydraVersion.compareVersion("2.1.0.1", "2.1"));
        assertEquals(-1, HydraVersion.compareVersion("2.0", "2.0.3"));
        assertEquals(1, HydraVersion.compareVersion("10.0", "9.9.9"));
        assertTrue(HydraVersion.isCross("1.9.9"));
        assertFalse(HydraVersion.isCross("2.0.0"));
        assertTrue(HydraVersion.isHydra("2.0"));
        assertTrue(HydraVersion.isBeforeVersionControl("2.0.5"));
        assertFalse(HydraVersion.isBeforeVersionControl("2.1.0"));
    }
}
