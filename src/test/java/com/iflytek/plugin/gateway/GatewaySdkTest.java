/*
 * Drives the gateway SDK as HydraGatewayApp does, through BaseApp.asyncInvoke with an ApiRequest
 * and through BaseWsApp. It runs against GatewayHandler, which StandInServer serves and which
 * echoes back as JSON what it received. app() configures a BaseApp by setting its fields in an
 * instance initializer. call() sends a request and waits until a Recorder sees a final callback,
 * and echo() parses the response body. A fresh HTTP server is started before each test and stopped
 * after it.
 */
package com.iflytek.plugin.gateway;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.iflytek.fsp.shield.android.sdk.enums.Method;
import com.iflytek.fsp.shield.android.sdk.enums.ParamPosition;
import com.iflytek.fsp.shield.android.sdk.exception.SdkClientException;
import com.iflytek.fsp.shield.android.sdk.http.ApiCallback;
import com.iflytek.fsp.shield.android.sdk.http.ApiClient;
import com.iflytek.fsp.shield.android.sdk.http.ApiProgress;
import com.iflytek.fsp.shield.android.sdk.http.ApiRequest;
import com.iflytek.fsp.shield.android.sdk.http.ApiResponse;
import com.iflytek.fsp.shield.android.sdk.http.BaseApp;
import com.iflytek.fsp.shield.android.sdk.websocket.ApiWsRequestInfo;
import com.iflytek.fsp.shield.android.sdk.websocket.BaseWsApp;
import com.iflytek.fsp.shield.android.sdk.websocket.WebSocketCallback;
import com.iflytek.hydra.framework.bridge.ErrorMessage;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsServer;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.cert.CertificateFactory;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import okhttp3.OkHttpClient;
import okhttp3.Response;

import okio.ByteString;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import standin.GatewayHandler;
import standin.StandInServer;
import standin.WebSocketGateway;

/**
 * The gateway SDK as HydraGatewayApp drives it (BaseApp.asyncInvoke with an ApiRequest), against the stand-in gateway.
 */
@RunWith(RobolectricTestRunner.class)
public class GatewaySdkTest {

    private HttpServer http;

    @Before
    public void startGateway() throws Exception {
        http = StandInServer.start(0);
    }

    @After
    public void stopGateway() {
        http.stop(0);
    }

    @Test
    public void signedRequestCarriesEachParameterWhereItBelongs() throws Exception {
        // The [id] placeholder in the path is filled by the PATH parameter, giving
        // /gateway/users/7.
        ApiRequest form = new ApiRequest("HTTP", Method.POST, "/gateway/users/[id]", 0, "g1");
        form.addParam("id", "7", ParamPosition.PATH, true);
        // The space is encoded for the URL and arrives decoded as "a b".
        form.addParam("q", "a b", ParamPosition.QUERY, false);
        form.addParam("X-Token", "令牌", ParamPosition.HEADER, false);
        form.addParam("name", "张三", ParamPosition.FORM, false);
        // An optional parameter with a null value is left out, so the echoed form holds only name.
        form.addParam("absent", null, ParamPosition.FORM, false);
        JSONObject echo = echo(call(app(GatewayHandler.APP_SECRET, null), form, 200));
        assertEquals("POST", echo.getString("method"));
        assertEquals("/gateway/users/7", echo.getString("path"));
        assertEquals("a b", echo.getJSONObject("query").getString("q"));
        JSONObject headers = echo.getJSONObject("headers");
        // The non-ASCII header value arrives as Unicode escape sequences instead of raw
        // characters.
        assertEquals("\\u4ee4\\u724c", headers.getString("x-token"));
        // The group id from the constructor and the app's stage travel as signed headers.
        assertEquals("g1", headers.getString("s-auth-groupid"));
        assertEquals("test", headers.getString("s-auth-stage"));
        assertEquals("{\"name\":\"张三\"}", echo.getJSONObject("form").toJSONString());

        ApiRequest body = new ApiRequest("HTTP", Method.PUT, "/gateway/doc", 0, "g1");
        // A BODY parameter's name is not sent; its value becomes the raw request body, and an MD5
        // header of it is added.
        body.addParam("ignored", "{\"k\":1}", ParamPosition.BODY, true);
        echo = echo(call(app(GatewayHandler.APP_SECRET, null), body, 200));
        assertEquals("{\"k\":1}", echo.getString("body"));
        assertNotNull(echo.getJSONObject("headers").getString("s-content-md5"));

        try {
            // A required parameter with a null value is refused by addParam itself, before any
            // request exists.
            new ApiRequest("HTTP", Method.GET, "/gateway/x", 0, "g1").addParam("id", null, ParamPosition.QUERY, true);
            fail("a missing required parameter must be refused");
        } catch (SdkClientException expected) {
        }
    }

    @Test
    public void wrongSecretIsRefusedAndUnreachableGatewayIsAnException() throws Exception {
        ApiRequest request = new ApiRequest("HTTP", Method.POST, "/gateway/users", 0, "g1");
        request.addParam("name", "n", ParamPosition.FORM, false);
        // A request signed with the wrong secret is answered 401 through onFailed, with the
        // handler's error body.
        assertEquals("{\"error\":\"signature refused\"}",
                new String(call(app("wrong-secret", null), request, 401).response.getBody(), StandardCharsets.UTF_8));

        // With the server stopped the connection fails, so the result is onException with no
        // response.
        http.stop(0);
        Recorder recorder = call(app(GatewayHandler.APP_SECRET, null),
                new ApiRequest("HTTP", Method.GET, "/gateway/users", 0, "g1"), 0);
        assertNotNull(recorder.exception);
        // Restarted so that stopGateway has a running server to stop.
        http = StandInServer.start(0);
    }

    @Test
    public void encryptedRequestArrivesEncryptedAndDecryptsToItsParameters() throws Exception {
        // CRYPT_TYPE_ENCRYPT with a public key makes the SDK move the form parameters into an
        // encrypted body.
        ApiRequest request = new ApiRequest("HTTP", Method.POST, "/gateway/secure", ApiRequest.CRYPT_TYPE_ENCRYPT, "g1");
        request.addParam("a", "1", ParamPosition.FORM, false);
        request.addParam("b", "x y", ParamPosition.FORM, false);
        JSONObject echo = echo(call(app(GatewayHandler.APP_SECRET, GatewayHandler.publicKey()), request, 200));
        // After the call the form parameters are cleared and the body is no longer the plain form
        // encoding.
        assertNull(request.getFormParams());
        assertNotEquals("a=1&b=x+y", new String(request.getBody(), StandardCharsets.UTF_8));
        assertTrue(echo.getBooleanValue("encrypted"));
        // The handler decrypts back to the form encoding, with the space written as "+".
        assertEquals("a=1&b=x+y", echo.getString("body"));

        ApiRequest badKey = new ApiRequest("HTTP", Method.POST, "/gateway/secure", ApiRequest.CRYPT_TYPE_ENCRYPT, "g1");
        badKey.addParam("a", "1", ParamPosition.FORM, false);
        try {
            // A key that cannot be parsed fails synchronously inside asyncInvoke, before any
            // callback runs.
            app(GatewayHandler.APP_SECRET, "not-a-key").asyncInvoke(badKey, new Recorder(), "t");
            fail("a bad public key must fail the encryption");
        } catch (SdkClientException expected) {
        }
    }

    @Test
    public void httpsRequestTrustsOnlyTheShippedCertificate() throws Exception {
        HttpsServer https = StandInServer.startHttps(0);
        try {
            CertificateFactory factory = CertificateFactory.getInstance("X.509");
            KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
            // Loading with null makes an empty keystore, which then holds only the certificate
            // shipped in assets.
            keyStore.load(null);
            try (InputStream in = RuntimeEnvironment.getApplication().getAssets().open("gateway.cer")) {
                keyStore.setCertificateEntry("0", factory.generateCertificate(in));
            }
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            tmf.init(keyStore);
            SSLContext ssl = SSLContext.getInstance("TLS");
            ssl.init(null, tmf.getTrustManagers(), null);
            // An OkHttp client whose TLS trusts only that certificate.
            OkHttpClient trusting = new OkHttpClient.Builder()
                    .sslSocketFactory(ssl.getSocketFactory(), (X509TrustManager) tmf.getTrustManagers()[0]).build();

            // Built without the trusting client, so this app uses the default OkHttp setup and is
            // kept for the refused request below.
            BaseApp app = app(GatewayHandler.APP_SECRET, null, https.getAddress().getPort(), null);
            ApiRequest request = new ApiRequest("HTTPS", Method.POST, "/gateway/login", 0, "hydra_default_group_id");
            request.addParam("user", "u1", ParamPosition.FORM, false);
            Recorder recorder = call(app(GatewayHandler.APP_SECRET, null, https.getAddress().getPort(), trusting), request, 200);
            assertEquals("u1", echo(recorder).getJSONObject("form").getString("user"));
            // The body was read through the SDK's download progress callback.
            assertTrue(recorder.progress > 0);

            ApiRequest untrusted = new ApiRequest("HTTPS", Method.POST, "/gateway/login", 0, "hydra_default_group_id");
            // Without the shipped certificate in its trust store, the TLS handshake fails and the
            // call ends in an exception.
            assertNotNull(call(app, untrusted, 0).exception);
        } finally {
            https.stop(0);
        }
    }

    @Test
    public void webSocketSendsSignedFramesReceivesAnswersAndCloses() throws Exception {
        WebSocketGateway gateway = WebSocketGateway.start(0);
        // Configured through setters; the path template, its room value and the query are signed
        // when the socket connects.
        BaseWsApp app = new BaseWsApp();
        app.setHost("127.0.0.1");
        app.setWebSocketPort(gateway.getPort());
        app.setAppId(GatewayHandler.APP_ID);
        app.setAppSecret(GatewayHandler.APP_SECRET);
        app.setStage("test");
        // Records, in order, the open status, each text message parsed as JSON, each binary
        // message, and failures.
        final List<Object> got = new ArrayList<>();
        ApiWsRequestInfo info = new ApiWsRequestInfo("/gateway/chat/[room]", 0, "g1");
        info.addPathParams("room", "9");
        info.addQuery("u", "1");
        WebSocketCallback callback = new WebSocketCallback() {
            @Override
            public void onOpen(Response response) {
                got.add(response.code());
            }

            @Override
            public void onMessage(String text) {
                got.add(JSON.parseObject(text));
            }

            @Override
            public void onMessage(ByteString bytes) {
                got.add(bytes);
            }

            @Override
            public void onClosing(int code, String reason) {
            }

            @Override
            public void onClosed(int code, String reason) {
            }

            @Override
            public void onFailure(Throwable t, Response response) {
                got.add(t);
            }
        };
        app.connect(info, callback, "ws");
        await(() -> !got.isEmpty());
        // 101 is the HTTP status for a completed WebSocket upgrade.
        assertEquals(101, got.get(0));
        assertTrue(app.send("hello"));
        assertTrue(app.send("raw".getBytes(StandardCharsets.UTF_8)));
        assertTrue(app.send(ByteString.encodeUtf8("binary")));
        // Changing the secret after connecting affects later frames, so each frame is signed as it
        // is sent.
        app.setAppSecret("wrong-secret");
        assertTrue(app.send("forged"));
        // Five entries: the open status followed by one answer for each of the four frames.
        await(() -> got.size() == 5);

        JSONObject text = (JSONObject) got.get(1);
        assertTrue(text.getBooleanValue("accepted"));
        assertEquals("/gateway/chat/9?u=1", text.getString("path"));
        assertEquals("hello", text.getString("body"));
        // A byte array is answered as text, while a ByteString below is answered as a binary
        // frame.
        assertEquals("raw", ((JSONObject) got.get(2)).getString("body"));
        JSONObject binary = JSON.parseObject(((ByteString) got.get(3)).utf8());
        assertTrue(binary.getBooleanValue("accepted"));
        assertEquals("binary", binary.getString("body"));
        // The frame signed with the wrong secret is answered but not accepted.
        assertFalse(((JSONObject) got.get(4)).getBooleanValue("accepted"));

        app.close();
        assertFalse(app.isConnected());
        assertFalse(app.send("after close"));
        // The close adds one entry, since onClosing and onClosed record nothing.
        await(() -> got.size() == 6);

        // Closed before or just after the handshake ends: the socket is released, not kept open, and
        // a failure comes last, whether or not an open (101) came first
        app.connect(info, callback, "ws");
        app.close();
        await(() -> got.size() > 6 && got.get(got.size() - 1) instanceof Throwable && !app.isConnected());
        // The gateway goes away: the app no longer reports a connection
        app.connect(info, callback, "ws");
        // Connects a third time and waits for the connection before stopping the gateway under it.
        await(app::isConnected);
        gateway.stop();
        await(() -> !app.isConnected());
    }

    @Test
    public void gatewayErrorCodesHaveTheirMessages() {
        Context context = RuntimeEnvironment.getApplication();
        // ErrorMessage maps a gateway error code to a string resource.
        assertEquals("网关配置不完整", context.getString(ErrorMessage.get(GatewayException.createIncompleteConfigException().errorCode)));
        assertEquals("未找到网关证书 gateway.cer", context.getString(ErrorMessage.get(GatewayException.createNoCertificationException().errorCode)));
        assertEquals(20004, GatewayException.createMissParamException().errorCode);
    }

    /** Configured as HydraGatewayApp configures itself. */
    private BaseApp app(String secret, String publicKey) {
        return app(secret, publicKey, 0, null);
    }

    private BaseApp app(final String secret, final String key, final int tlsPort, final OkHttpClient client) {
        final int plainPort = http.getAddress().getPort();
        return new BaseApp() {
            {
                host = "127.0.0.1";
                httpPort = plainPort;
                // 0 when the test uses no HTTPS server.
                httpsPort = tlsPort;
                appId = GatewayHandler.APP_ID;
                appSecret = secret;
                stage = "test";
                publicKey = key;
                // A new ApiClient for each app, so a custom OkHttp client set on one app does not
                // affect the others.
                apiClient = new ApiClient();
                if (client != null) {
                    apiClient.setOkHttpClient(client);
                }
            }
        };
    }

    /** Sends the request and waits for its answer; status 0 expects an exception. */
    private Recorder call(BaseApp app, ApiRequest request, int status) throws Exception {
        final Recorder recorder = new Recorder();
        app.asyncInvoke(request, recorder, "tag");
        await(() -> recorder.done);
        assertTrue(recorder.httpDone);
        // Status 0 means the call must end in onException with no response.
        if (status == 0) {
            assertNull(recorder.response);
        } else {
            assertEquals(status, recorder.response.getStatusCode());
            // Only a 200 counts as success, and any other status must come through onFailed.
            assertEquals(status == 200, recorder.success);
        }
        return recorder;
    }

    private static JSONObject echo(Recorder recorder) {
        // The body is decoded with the charset that the response declares.
        return JSON.parseObject(new String(recorder.response.getBody(), recorder.response.getCharset()));
    }

    private static void await(Callable<Boolean> condition) throws Exception {
        long deadline = System.currentTimeMillis() + 10000;
        // The condition is checked before each sleep, so one that already holds returns at once.
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            Thread.sleep(10);
            // Idling the main looper runs any callbacks the SDK posted to the main thread.
            ShadowLooper.idleMainLooper();
        }
    }

    /**
     * Keeps what the callbacks received; done is set last in each final callback, after the fields
     * the test then reads.
     */
    private static class Recorder implements ApiCallback<Object> {
        /**
         * Written by the SDK's callback and polled from the test thread in await.
         */
        volatile boolean done;
        boolean httpDone;
        boolean success;
        /**
         * Holds the byte count from the most recent progress report.
         */
        long progress;
        ApiResponse response;
        Exception exception;

        @Override
        public void onSuccess(ApiResponse apiResponse, Object o) {
            response = apiResponse;
            success = true;
            done = true;
        }

        @Override
        public void onFailed(ApiResponse apiResponse) {
            response = apiResponse;
            done = true;
        }

        @Override
        public void onDownloadProgress(ApiProgress apiProgress) {
            progress = apiProgress.currentBytes;
        }

        @Override
        public void onHttpDone() {
            httpDone = true;
        }

        @Override
        public void onException(Exception e) {
            exception = e;
            done = true;
        }
    }
}
