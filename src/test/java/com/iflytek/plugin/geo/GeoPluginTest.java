/*
 * Drives GeoPlugin's open, close and getLocation through a page. setUp wires two local HTTP
 * servers: StandInServer, whose address goes into the plugin.geo.geocoder.url system property, and
 * mStuck, which holds each request until mRelease is counted down and then replies with HTML. fix
 * pushes location fixes through the shadow LocationManager, and idle advances the main looper's
 * clock; both then drain the page so queued answers reach it. The two latches are shared between
 * the test thread and mStuck's handler thread: mArrived tells a test a request is in flight, and
 * mRelease lets that request finish. tearDown counts mRelease down first, so a held handler does
 * not sit out its ten-second wait.
 */
package com.iflytek.plugin.geo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.os.Looper;

import com.iflytek.hydra.framework.HydraProxyActivity;
import com.iflytek.hydra.framework.Page;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import standin.StandInServer;

/**
 * The preset GeoPlugin as a page uses it through the bridge's "GeoPlugin" service.
 */
@RunWith(RobolectricTestRunner.class)
public class GeoPluginTest {

    /**
     * Tests switch the geocoder by changing this system property partway through. tearDown clears
     * it so the change cannot carry into later tests.
     */
    private static final String URL_PROPERTY = "plugin.geo.geocoder.url";
    private static final String HEFEI = "{\"lat\":31.83,\"lng\":117.23}";

    private HttpServer mStandIn;
    private HttpServer mStuck;
    /**
     * New latches for each test instance. Counting down an already-open latch does nothing, so the
     * countDown in tearDown is harmless after a test has released mStuck.
     */
    private final CountDownLatch mArrived = new CountDownLatch(1);
    private final CountDownLatch mRelease = new CountDownLatch(1);
    private LocationManager mLocationManager;
    private Page mPage;

    @Before
    public void setUp() throws Exception {
        mStandIn = StandInServer.start(0);
        System.setProperty(URL_PROPERTY, "http://127.0.0.1:" + mStandIn.getAddress().getPort() + "/geocoder/v2/");
        // A geocoder that holds each request until released, then answers no JSON.
        mStuck = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        mStuck.createContext("/", ex -> {
            mArrived.countDown();
            try {
                // The wait is bounded: if nothing releases the latch, the handler still answers
                // after ten seconds. The interrupt is swallowed so it answers either way.
                mRelease.await(10, TimeUnit.SECONDS);
            } catch (InterruptedException ignored) {
            }
            // HTML with status 200, so the plugin gets a successful response whose body is not
            // JSON.
            byte[] body = "<html>busy</html>".getBytes("UTF-8");
            ex.sendResponseHeaders(200, body.length);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(body);
            }
        });
        mStuck.start();
        mLocationManager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        // The permission is granted by default. openRefusesWithoutSourceServiceOrPermission denies
        // it to reach the permission request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // The app is signed, as on a device; SendAddrTask sends the certificate's SHA-1.
        PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
        shadowOf(pm).getInternalMutablePackageInfo(RuntimeEnvironment.getApplication().getPackageName()).signatures =
                new Signature[]{new Signature("30820122")};
        mPage = Page.open("file:///android_asset/index.html");
    }

    @After
    public void tearDown() {
        mRelease.countDown();
        // Runs the page's activity through to destroyed before the servers are stopped.
        mPage.controller.pause().stop().destroy();
        System.clearProperty(URL_PROPERTY);
        mStuck.stop(0);
        mStandIn.stop(0);
    }

    /**
     * Builds a GPS fix with 10 m accuracy and the current time and delivers it to the registered
     * listeners. It then drains so any answer the fix triggers reaches the page.
     */
    private void fix(double lat, double lng) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lng);
        location.setAccuracy(10f);
        location.setTime(System.currentTimeMillis());
        shadowOf(mLocationManager).simulateLocation(location);
        mPage.drain();
    }

    private void idle(long millis) {
        // Runs whatever the main looper has scheduled within millis of simulated time, so interval
        // timers fire without real waiting.
        shadowOf(Looper.getMainLooper()).idleFor(millis, TimeUnit.MILLISECONDS);
        mPage.drain();
    }

    private static JSONObject message(JSONObject answer) throws Exception {
        // Requires success code 10000 and returns the JSON carried as text in message.
        assertEquals(answer.toString(), 10000, answer.getInt("code"));
        return new JSONObject(answer.getString("message"));
    }

    @Test
    public void openSendsTheLatestFixEachIntervalUntilClosed() throws Exception {
        // With an interval of 2000, the first fix is answered at once with lat 31.82. A second fix
        // inside the interval is held, so there is still one answer. After 2000 ms the latest fix
        // (39.90, 116.40, acc 10) goes out as answer 2. Another 2000 ms with no new fix still
        // sends answer 3.
        String open = mPage.call("GeoPlugin", "open", "{\"interval\":2000}");
        fix(31.82, 117.22);
        assertEquals(31.82, message(mPage.await(open)).getDouble("lat"), 1e-9);
        fix(39.90, 116.40);
        assertEquals(1, mPage.answers(open).size());
        idle(2000);
        JSONObject second = message(mPage.await(open, 2));
        assertEquals(116.40, second.getDouble("lng"), 1e-9);
        assertEquals(10.0, second.getDouble("acc"), 1e-6);
        idle(2000);
        assertEquals(3, mPage.answers(open).size());

        // Closing answers the close call and also sends a fourth answer, {}, on the open callback,
        // which is then destroyed. After that, 4000 ms add no answers and no location listener is
        // left.
        String close = mPage.call("GeoPlugin", "close", "{}");
        assertEquals(10000, mPage.await(close).getInt("code"));
        assertEquals("{}", mPage.await(open, 4).getString("message"));
        assertTrue(mPage.destroyed(open));
        idle(4000);
        assertEquals(4, mPage.answers(open).size());
        assertTrue(shadowOf(mLocationManager).getLocationUpdateListeners().isEmpty());

        // A second close, with nothing open, answers 70019.
        assertEquals(70019, mPage.await(mPage.call("GeoPlugin", "close", "{}")).getInt("code"));
    }

    @Test
    public void openRefusesWithoutSourceServiceOrPermission() throws Exception {
        // Three refusals in turn. Location switched off answers 70033. Location on but GPS off and
        // no active network answers 70016. With the permission denied, the plugin starts
        // HydraProxyActivity to ask, and answering that request with PERMISSION_DENIED gives
        // 60002.
        shadowOf(mLocationManager).setLocationEnabled(false);
        assertEquals(70033, mPage.await(mPage.call("GeoPlugin", "open", "{}")).getInt("code"));

        shadowOf(mLocationManager).setLocationEnabled(true);
        shadowOf(mLocationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        ConnectivityManager cm = (ConnectivityManager) mPage.activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);
        assertEquals(70016, mPage.await(mPage.call("GeoPlugin", "open", "{}")).getInt("code"));

        shadowOf(mLocationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        String open = mPage.call("GeoPlugin", "open", "{}");
        Intent ask = shadowOf(mPage.activity).getNextStartedActivity();
        // The proxy is built from the intent the page started. Its request code and permissions
        // are passed back so the result matches the pending request.
        ActivityController<HydraProxyActivity> proxy = Robolectric.buildActivity(HydraProxyActivity.class, ask).create();
        proxy.get().onRequestPermissionsResult(ask.getIntExtra(HydraProxyActivity.EXTRA_REQUEST_CODE, -1),
                ask.getStringArrayExtra(HydraProxyActivity.EXTRA_PERMISSIONS), new int[]{PackageManager.PERMISSION_DENIED});
        proxy.destroy();
        assertEquals(60002, mPage.await(open).getInt("code"));
    }

    @Test
    public void getLocationAnswersTheStandInGeocodersAddress() throws Exception {
        // HEFEI goes to the geocoder at the URL set in setUp, and each address field is read from
        // the parsed message.
        JSONObject address = message(mPage.await(mPage.call("GeoPlugin", "getLocation", HEFEI)));
        assertEquals("中国", address.getString("nation"));
        assertEquals("安徽省", address.getString("province"));
        assertEquals("合肥市", address.getString("city"));
        assertEquals("蜀山区", address.getString("district"));
        assertEquals("望江西路", address.getString("street"));
        assertEquals("666号", address.getString("streetNum"));
    }

    @Test
    public void getLocationErrors() throws Exception {
        // lat is missing here, which answers 20004.
        assertEquals(20004, mPage.await(mPage.call("GeoPlugin", "getLocation", "{\"lng\":117.23}")).getInt("code"));
        // No place of the stand-in's list lies near 0,0: non-zero status.
        assertEquals(50006, mPage.await(mPage.call("GeoPlugin", "getLocation", "{\"lat\":0,\"lng\":0}")).getInt("code"));

        // first is held by mStuck, and a second getLocation while it is pending answers 70018.
        // Releasing mStuck lets first finish with the HTML body, which answers 20005.
        System.setProperty(URL_PROPERTY, "http://127.0.0.1:" + mStuck.getAddress().getPort() + "/");
        String first = mPage.call("GeoPlugin", "getLocation", HEFEI);
        assertEquals(70018, mPage.await(mPage.call("GeoPlugin", "getLocation", HEFEI)).getInt("code"));
        mRelease.countDown();
        assertEquals(20005, mPage.await(first).getInt("code"));

        ConnectivityManager cm = (ConnectivityManager) mPage.activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, getLocation answers 70002.
        shadowOf(cm).setActiveNetworkInfo(null);
        assertEquals(70002, mPage.await(mPage.call("GeoPlugin", "getLocation", HEFEI)).getInt("code"));
    }

    @Test
    public void leavingThePageStopsBothTasks() throws Exception {
        // An open with interval 1000 and a getLocation held by mStuck are both live when the view
        // loads another page. mArrived ensures the geocoder request is really in flight first.
        String open = mPage.call("GeoPlugin", "open", "{\"interval\":1000}");
        fix(31.82, 117.22);
        System.setProperty(URL_PROPERTY, "http://127.0.0.1:" + mStuck.getAddress().getPort() + "/");
        String address = mPage.call("GeoPlugin", "getLocation", HEFEI);
        assertTrue(mArrived.await(10, TimeUnit.SECONDS));

        shadowOf(mPage.hydra().getView()).performSuccessfulPageLoadClientCallbacks();
        mPage.hydra().getView().loadUrl("file:///android_asset/other.html");
        mPage.drain();
        // After the page change, the held reply is released and a new fix plus 3000 ms follow. The
        // open callback still has only its first fix and the closing {}, and no listener remains.
        mRelease.countDown();
        fix(39.90, 116.40);
        idle(3000);
        assertEquals(2, mPage.answers(open).size());
        assertEquals("{}", mPage.answers(open).get(1).getString("message"));
        assertTrue(shadowOf(mLocationManager).getLocationUpdateListeners().isEmpty());

        // The old page's request gets no answer, and the next page's requests are still served.
        System.setProperty(URL_PROPERTY, "http://127.0.0.1:" + mStandIn.getAddress().getPort() + "/geocoder/v2/");
        // The request goes back to the working geocoder, and the new page's call succeeds.
        // Meanwhile, the request released from mStuck has put nothing on the old callback.
        message(mPage.await(mPage.call("GeoPlugin", "getLocation", HEFEI)));
        assertTrue(mPage.answers(address).isEmpty());
    }

    @Test
    public void aPluginKeptAcrossPagesServesTheNextPage() throws Exception {
        // This GeoPlugin instance is added before the page changes. After loadUrl it still answers
        // getLocation, and a fresh open gets its first fix.
        mPage.hydra().addPlugin(new GeoPlugin(mPage.engine()));
        mPage.call("GeoPlugin", "open", "{}");
        shadowOf(mPage.hydra().getView()).performSuccessfulPageLoadClientCallbacks();
        mPage.hydra().getView().loadUrl("file:///android_asset/other.html");
        mPage.drain();

        message(mPage.await(mPage.call("GeoPlugin", "getLocation", HEFEI)));
        String open = mPage.call("GeoPlugin", "open", "{}");
        fix(31.82, 117.22);
        assertEquals(31.82, message(mPage.await(open)).getDouble("lat"), 1e-9);
    }
}
