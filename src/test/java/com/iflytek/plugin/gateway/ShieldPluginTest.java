/*
 * Runs a page's GatewayPlugin.request calls end to end. setUp starts an HTTP and an HTTPS server
 * on free ports, stores their ports and the app id in static fields, opens a page and registers
 * TestGateway under the service name "GatewayPlugin", so the bridge builds the plugin itself and
 * its getters read those statics. Each test sends a bridge message through call, which waits on
 * the page for that message's callback id. request also requires code 10000 and parses the
 * gateway's reply out of the message string. The server echoes back what it received, so tests can
 * check the method, path, query, headers and form the plugin actually sent.
 */
package com.iflytek.plugin.gateway;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetManager;
import android.view.ContextThemeWrapper;

import com.iflytek.hydra.framework.CroodsBridge;
import com.iflytek.hydra.framework.HydraEngine;
import com.iflytek.hydra.framework.Page;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsServer;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextThemeWrapper;

import standin.GatewayHandler;
import standin.StandInServer;

/**
 * A page calls GatewayPlugin.request, served by a subclass of AbsShieldPlugin registered with the bridge,
 * against the stand-in gateway over HTTP and HTTPS.
 */
@RunWith(RobolectricTestRunner.class)
public class ShieldPluginTest {

    /** The settings TestGateway reads when the bridge creates it. */
    static String appId;
    /**
     * These are static because the bridge creates TestGateway from its class name and the test
     * never holds that instance. setUp rewrites them from the ports the servers were given.
     */
    static int httpPort;
    static int httpsPort;

    /**
     * Kept so tearDown can stop both servers. errorsReachThePage also stops http partway through
     * to make a request fail.
     */
    private HttpServer http;
    private HttpsServer https;
    private Page page;

    /** An app's gateway plugin: AbsShieldPlugin with its settings. */
    public static class TestGateway extends AbsShieldPlugin {

        /**
         * Only passes the engine on to AbsShieldPlugin; every setting comes from the getters
         * below.
         */
        public TestGateway(HydraEngine engine) {
            super(engine);
        }

        @Override
        public String getAppId() {
            // Returns the static field as it is at call time, so errorsReachThePage can blank
            // appId after setUp and the next call sees the change.
            return appId;
        }

        @Override
        public String getAppSecret() {
            return GatewayHandler.APP_SECRET;
        }

        @Override
        public String getHost() {
            // Loopback, because setUp starts both servers on this machine.
            return "127.0.0.1";
        }

        @Override
        public int getHttpPort() {
            return httpPort;
        }

        @Override
        public int getHttpsPort() {
            return httpsPort;
        }

        @Override
        public String getStage() {
            return "test";
        }

        @Override
        public String getPublicKey() {
            // Taken from GatewayHandler, like the app secret, so the plugin's settings match the
            // ones the server side uses.
            return GatewayHandler.publicKey();
        }
    }

    /** A container whose assets are only the system's: the app ships no gateway.cer. */
    @Implements(ContextThemeWrapper.class)
    public static class ShadowNoCertificate extends ShadowContextThemeWrapper {
        @Implementation
        protected static AssetManager getAssets() {
            return AssetManager.getSystem();
        }
    }

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the OS pick a free port; the real ports are read back from getAddress below.
        http = StandInServer.start(0);
        https = StandInServer.startHttps(0);
        // Reset before every test, because a static field outlives one test and errorsReachThePage
        // overwrites it.
        appId = GatewayHandler.APP_ID;
        httpPort = http.getAddress().getPort();
        httpsPort = https.getAddress().getPort();
        page = Page.open("file:///android_asset/index.html");
        // From here on, the bridge's "GatewayPlugin" service resolves to TestGateway.
        page.hydra().registerPlugin("GatewayPlugin", TestGateway.class.getName());
    }

    @After
    public void tearDown() {
        http.stop(0);
        https.stop(0);
    }

    @Test
    public void oldFormatPostsSignedFormOverHttps() throws Exception {
        // A null version sends no version field, so this takes the old format: parameter is an
        // object and no scheme or method is given. The echo shows the request went out as a POST
        // with a form.
        JSONObject answer = request(null, "{\"path\":\"/gateway/login\",\"parameter\":{\"user\":\"张三\",\"n\":1}}");
        assertEquals(200, answer.getInt("statusCode"));
        assertEquals("dict", answer.getString("bodyType"));
        assertTrue(answer.getJSONObject("headers").has("content-type"));
        JSONObject echo = answer.getJSONObject("body");
        assertEquals("POST", echo.getString("method"));
        assertEquals("/gateway/login", echo.getString("path"));
        // The number 1 in the parameter comes back as the string "1", so form fields travel as
        // text.
        assertEquals("{\"user\":\"张三\",\"n\":\"1\"}", echo.getJSONObject("form").toString());
        // No groupId was given, so the header carries the default group id.
        assertEquals("hydra_default_group_id", echo.getJSONObject("headers").getString("s-auth-groupid"));

        // A path the gateway does not serve: its 404 page comes back as text
        answer = request(null, "{\"path\":\"/elsewhere\",\"parameter\":{}}");
        assertEquals(404, answer.getInt("statusCode"));
        assertEquals("string", answer.getString("bodyType"));
        assertTrue(answer.getString("body").contains("404"));
    }

    @Test
    public void newFormatPutsEachParameterInItsPlaceAndEncrypts() throws Exception {
        // Version 2.1.0 selects the list format, where each entry names its position. Traced
        // through: id fills [id] to give /gateway/users/7; q goes to the query even though it is
        // written QUERY; X-Token becomes a header; name has no position and lands in the form;
        // absent has no value and is not sent. The method put arrives as PUT.
        JSONObject echo = request("2.1.0", "{\"path\":\"/gateway/users/[id]\",\"scheme\":\"http\",\"method\":\"put\","
                + "\"groupId\":\"g7\",\"parameter\":[{\"name\":\"id\",\"value\":\"7\",\"position\":\"path\",\"required\":true},"
                + "{\"name\":\"q\",\"value\":\"a b\",\"position\":\"QUERY\"},{\"name\":\"X-Token\",\"value\":\"t1\",\"position\":\"header\"},"
                + "{\"name\":\"name\",\"value\":\"n1\"},{\"name\":\"absent\"}]}").getJSONObject("body");
        assertEquals("PUT", echo.getString("method"));
        assertEquals("/gateway/users/7", echo.getString("path"));
        assertEquals("a b", echo.getJSONObject("query").getString("q"));
        assertEquals("t1", echo.getJSONObject("headers").getString("x-token"));
        assertEquals("g7", echo.getJSONObject("headers").getString("s-auth-groupid"));
        assertEquals("{\"name\":\"n1\"}", echo.getJSONObject("form").toString());

        // Default scheme HTTPS and method POST; the body goes encrypted
        String body = "{\"k\":\"值\"}";
        // With no scheme or method given, the defaults apply. The single body entry is sent whole
        // as the request body, with encrypt set.
        echo = request("2.1.0", "{\"path\":\"/gateway/doc\",\"encrypt\":true,\"parameter\":"
                + "[{\"name\":\"doc\",\"value\":" + JSONObject.quote(body) + ",\"position\":\"body\"}]}").getJSONObject("body");
        assertEquals("POST", echo.getString("method"));
        assertTrue(echo.getBoolean("encrypted"));
        assertEquals(body, echo.getString("body"));
        // The MD5 of the plain text must differ from the s-content-md5 header, while the echoed
        // body matches the plain text and encrypted is true.
        String plainMd5 = Base64.getEncoder().encodeToString(
                MessageDigest.getInstance("MD5").digest(body.getBytes(StandardCharsets.UTF_8)));
        assertNotEquals(plainMd5, echo.getJSONObject("headers").getString("s-content-md5"));
    }

    @Test
    @Config(shadows = ShadowNoCertificate.class)
    public void errorsReachThePage() throws Exception {
        // With the shadow in force no gateway.cer is found, and an old-format call answers 70100.
        assertEquals(70100, call(null, "{\"path\":\"/gateway/login\",\"parameter\":{}}").getInt("code"));
        // A list-format call without path fails with 20004 and a message naming path.
        JSONObject noPath = call("2.1.0", "{\"scheme\":\"HTTP\"}");
        assertEquals(20004, noPath.getInt("code"));
        assertEquals("缺少参数：path", noPath.getString("message"));

        // With the HTTP server stopped, the request fails and comes back as 99999 with a message
        // starting 未知错误. The message doubles as the assertion text.
        http.stop(0);
        JSONObject failed = call("2.1.0", "{\"path\":\"/gateway/x\",\"scheme\":\"HTTP\"}");
        assertEquals(99999, failed.getInt("code"));
        assertTrue(failed.getString("message"), failed.getString("message").startsWith("未知错误"));

        // With an empty app id, the next call answers 70098 with 网关配置不完整.
        appId = "";
        JSONObject incomplete = call(null, "{\"path\":\"/gateway/login\",\"parameter\":{}}");
        assertEquals(70098, incomplete.getInt("code"));
        assertEquals("网关配置不完整", incomplete.getString("message"));
    }

    /** The page's answer to request(params) sent with the page's bridge version (null: none). */
    private JSONObject call(String version, String params) throws Exception {
        // nanoTime gives each call its own callback id, so await never picks up an earlier call's
        // answer.
        String callbackId = "gw" + System.nanoTime();
        // Takes the object registered on the WebView as croodsBridge and feeds exec the same
        // iflytek:-prefixed JSON a page would send.
        CroodsBridge bridge = (CroodsBridge) shadowOf(page.hydra().getView()).getJavascriptInterface("croodsBridge");
        bridge.exec("iflytek:{\"service\":\"GatewayPlugin\",\"action\":\"request\",\"callback\":\"" + callbackId + "\","
                + (version == null ? "" : "\"version\":\"" + version + "\",") + "\"params\":" + params + "}");
        return page.await(callbackId);
    }

    /** The gateway's answer as the page receives it (code 10000). */
    private JSONObject request(String version, String params) throws Exception {
        JSONObject answer = call(version, params);
        // The whole answer serves as the assertion message, so a wrong code shows what came back.
        assertEquals(answer.toString(), 10000, answer.getInt("code"));
        // The gateway's reply is JSON text inside message, so it is parsed a second time.
        return new JSONObject(answer.getString("message"));
    }
}
