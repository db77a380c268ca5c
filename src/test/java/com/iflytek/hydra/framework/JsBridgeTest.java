/*
 * Checks how croodsBridge dispatches page calls, through Page and the ProbePlugin's hold, release,
 * listen and fail actions. Calls reach a plugin by its class or by a name it was registered under,
 * and a held callback stays open until released. Unknown services, unknown actions and throwing
 * actions answer error codes and destroy their callback. Events reach only a listener registered
 * for the matching type and value, and a removed plugin is no longer found.
 */
package com.iflytek.hydra.framework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class JsBridgeTest {

    private static final String URL = "file:///android_asset/index.html";

    @Test
    public void callWhileRunningReachesThePluginFoundByRegisteredName() throws Exception {
        Page page = Page.open(URL);
        page.hydra().registerPlugin("Probe", ProbePlugin.class.getName());
        // hold answers at once but leaves its callback open, so it can answer again later.
        String held = page.call("Probe", "hold", "{}");
        assertEquals("{\"code\":10000,\"message\":\"{}\"}", page.await(held).toString());
        assertFalse(page.destroyed(held));

        String release = page.call("Probe", "release", "{}");
        // The held callback's second answer arrives only after release is called, and then both
        // callbacks are destroyed.
        assertEquals(10000, page.await(held, 2).getInt("code"));
        assertEquals(10000, page.await(release).getInt("code"));
        assertTrue(page.destroyed(held));
        assertTrue(page.destroyed(release));
    }

    @Test
    public void unknownServiceActionAndThrowingActionAnswerErrorsAndDestroy() throws Exception {
        Page page = Page.open(URL);
        page.hydra().registerPlugin(ProbePlugin.class);

        String noService = page.call("Nowhere", "go", "{}");
        JSONObject answer = page.await(noService);
        // The three failures answer distinct codes: 50001 for no such service, 50002 for no such
        // action, and 99999 for an action that threw.
        assertEquals(50001, answer.getInt("code"));
        assertEquals("插件不存在：Nowhere", answer.getString("message"));
        assertTrue(page.destroyed(noService));

        String noAction = page.call("ProbePlugin", "nope", "{}");
        answer = page.await(noAction);
        assertEquals(50002, answer.getInt("code"));
        assertTrue(answer.getString("message").startsWith("方法不存在：nope"));
        assertTrue(page.destroyed(noAction));

        String throwing = page.call("ProbePlugin", "fail", "{}");
        answer = page.await(throwing);
        assertEquals(99999, answer.getInt("code"));
        assertTrue(page.destroyed(throwing));
    }

    @Test
    public void sendEventReachesOnlyTheRegisteredEvent() throws Exception {
        Page page = Page.open(URL);
        // The instance is built with null and added directly, and its mEngine is used after
        // addPlugin to send events.
        ProbePlugin probe = new ProbePlugin(null);
        page.hydra().addPlugin(probe);
        String cb = page.call("ProbePlugin", "listen", "{\"EventType\":\"Custom\",\"EventValue\":[\"7\"]}");
        // Registering the listener sends no answer yet.
        assertTrue(page.answers(cb).isEmpty());

        // Value 8 does not match the registered value 7, so only the refresh event reaches the
        // callback, which stays open for later events.
        probe.mEngine.sendEvent(new HydraEvent("Custom", "8", "other"));
        probe.mEngine.sendEvent(new HydraEvent("Custom", "7", "refresh"));
        assertEquals("{\"action\":\"refresh\"}", page.await(cb).getString("message"));
        assertEquals(1, page.answers(cb).size());
        assertFalse(page.destroyed(cb));
    }

    @Test
    public void aRemovedPluginIsNoLongerFound() throws Exception {
        Page page = Page.open(URL);
        ProbePlugin probe = new ProbePlugin(null);
        page.hydra().addPlugin(probe);
        // After removal the service name answers 50001, the same as a name never registered.
        probe.mEngine.getPluginManager().removePlugin(probe);
        assertEquals(50001, page.await(page.call("ProbePlugin", "hold", "{}")).getInt("code"));
    }
}
