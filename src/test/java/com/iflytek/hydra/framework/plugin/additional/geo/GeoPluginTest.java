/*
 * Tests GeoPlugin registered by class name under a service name of its own. Robolectric's location
 * and connectivity managers and a Geocoder shadow act as the device. The tests cover open sending
 * fixes until close, and refusals for no permission, no location service or no source. They also
 * cover address lookups allowed one at a time, and a host-added plugin instance that keeps working
 * after the page starts loading again.
 */
package com.iflytek.hydra.framework.plugin.additional.geo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.webkit.WebView;

import com.iflytek.hydra.framework.HydraProxyActivity;
import com.iflytek.hydra.framework.Page;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The built-in GeoPlugin, registered under a service name of this test's own as a host app would.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = GeoPluginTest.ShadowAddressBook.class)
public class GeoPluginTest {

    /**
     * The service name the plugin is registered under in openPage; each call below addresses it.
     */
    private static final String GEO = "ExamGeo";

    /**
     * Every Geocoder answers one address (ShadowGeocoder keeps its list per instance, and the plugin's is its own);
     * a closed gate holds the lookup, as a slow geocoder would.
     */
    @Implements(Geocoder.class)
    public static class ShadowAddressBook {
        static CountDownLatch sGate;

        @Implementation
        protected List<Address> getFromLocation(double lat, double lng, int max) throws InterruptedException {
            if (sGate != null) {
                sGate.await(10, TimeUnit.SECONDS);
            }
            // The answer's city and street come from setLocality and setThoroughfare.
            Address addr = new Address(Locale.CHINA);
            addr.setLocality("合肥市");
            addr.setThoroughfare("望江西路");
            return Collections.singletonList(addr);
        }
    }

    private Page mPage;

    @Before
    public void openPage() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The gate is static, so it is cleared before each page opens. Otherwise one test's gate
        // would hold the next test's lookups.
        ShadowAddressBook.sGate = null;
        mPage = Page.open("file:///android_asset/index.html");
        mPage.hydra().registerPlugin(GEO, GeoPlugin.class.getName());
    }

    @After
    public void closePage() {
        // the engine's receiver of permission results lives in a process-wide LocalBroadcastManager
        mPage.controller.pause().stop().destroy();
    }

    private LocationManager locationManager() {
        return (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
    }

    private void networkOff() {
        ConnectivityManager cm = (ConnectivityManager) mPage.activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Leaves no active network, which the tests below turn into refusals.
        shadowOf(cm).setActiveNetworkInfo(null);
    }

    @Test
    public void openSendsFixesUntilCloseEndsIt() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // open stays open and answers with each fix that arrives.
        String open = mPage.call(GEO, "open", "{\"interval\":1000}");
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(31.82);
        fix.setLongitude(117.22);
        shadowOf(locationManager()).simulateLocation(fix);
        JSONObject answer = mPage.await(open);
        // The first answer carries the simulated fix's coordinates as lat and lng.
        assertEquals(answer.toString(), 10000, answer.getInt("code"));
        JSONObject loc = new JSONObject(answer.getString("message"));
        assertEquals(31.82, loc.getDouble("lat"), 1e-9);
        assertEquals(117.22, loc.getDouble("lng"), 1e-9);

        String close = mPage.call(GEO, "close", "{}");
        // close answers exactly code 10000 with "{}". It also gives the open call a second, final
        // "{}" answer that frees it, and no location listener stays registered.
        assertEquals("{\"code\":10000,\"message\":\"{}\"}", mPage.await(close).toString());
        assertEquals("{}", mPage.await(open, 2).getString("message"));
        assertTrue(mPage.destroyed(open));
        assertTrue(shadowOf(locationManager()).getLocationUpdateListeners().isEmpty());
    }

    @Test
    public void openRefusesWithoutSourceServiceOrPermission() throws Exception {
        // close with nothing open is refused with 70019.
        assertEquals(70019, mPage.await(mPage.call(GEO, "close", "{}")).getInt("code"));

        // no permission: the prompt goes through HydraProxyActivity and the denial comes back
        String open = mPage.call(GEO, "open", "{}");
        Intent prompt = shadowOf(mPage.activity).getNextStartedActivity();
        assertEquals(HydraProxyActivity.ACTION_PERMISSION_RESULT, prompt.getAction());
        ActivityController<HydraProxyActivity> proxy = Robolectric.buildActivity(HydraProxyActivity.class, prompt).setup();
        // The proxy activity is built from the prompt intent. It is handed the denial with the
        // request code the prompt carried, as the system would pass it.
        proxy.get().onRequestPermissionsResult(prompt.getIntExtra(HydraProxyActivity.EXTRA_REQUEST_CODE, -1),
                new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, new int[]{PackageManager.PERMISSION_DENIED});
        proxy.pause().stop().destroy();
        // The denial reaches the open call as 60002.
        assertEquals(60002, mPage.await(open).getInt("code"));

        LocationManager lm = (LocationManager) mPage.activity.getSystemService(Context.LOCATION_SERVICE);
        // With location turned off, open answers 70033 with a non-empty message.
        shadowOf(lm).setLocationEnabled(false);
        JSONObject answer = mPage.await(mPage.call(GEO, "open", "{}"));
        assertEquals(70033, answer.getInt("code"));
        assertTrue(answer.getString("message"), !answer.getString("message").isEmpty());

        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        networkOff();
        // With the GPS provider off and no network, no source is left, and open answers 70016.
        assertEquals(70016, mPage.await(mPage.call(GEO, "open", "{}")).getInt("code"));
    }

    @Test
    public void getLocationAnswersTheAddressOneLookupAtATime() throws Exception {
        JSONObject answer = mPage.await(mPage.call(GEO, "getLocation", "{\"lat\":31.82,\"lng\":117.22}"));
        assertEquals(answer.toString(), 10000, answer.getInt("code"));
        JSONObject addr = new JSONObject(answer.getString("message"));
        assertEquals("合肥市", addr.getString("city"));
        assertEquals("望江西路", addr.getString("street"));

        ShadowAddressBook.sGate = new CountDownLatch(1);
        // The gate holds this lookup inside the geocoder, so the next call finds one running and
        // is refused with 70018.
        String running = mPage.call(GEO, "getLocation", "{\"lat\":31.82,\"lng\":117.22}");
        String busy = mPage.call(GEO, "getLocation", "{\"lat\":31.83,\"lng\":117.23}");
        assertEquals(70018, mPage.await(busy).getInt("code"));
        ShadowAddressBook.sGate.countDown();
        // the running lookup answers its own call; the refused one gets nothing more
        assertEquals(10000, mPage.await(running).getInt("code"));
        assertEquals(1, mPage.answers(busy).size());

        // A missing lng answers 20004 with a message ending in the missing key.
        answer = mPage.await(mPage.call(GEO, "getLocation", "{\"lat\":31.82}"));
        assertEquals(20004, answer.getInt("code"));
        assertEquals("缺少参数：lng", answer.getString("message"));
        networkOff();
        // With no network, the lookup is refused with 70002.
        assertEquals(70002, mPage.await(mPage.call(GEO, "getLocation", "{\"lat\":31.82,\"lng\":117.22}")).getInt("code"));
    }

    @Test
    public void theSamePluginLocatesAgainAfterThePageChanges() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // a host app adds its plugin instance; it serves every page
        mPage.hydra().addPlugin(new GeoPlugin(mPage.engine()));
        // open is left running. onPageStarted tells the plugin a page is loading, as a navigation
        // or reload would.
        mPage.call("GeoPlugin", "open", "{}");
        WebView view = mPage.hydra().getView();
        shadowOf(view).getWebViewClient().onPageStarted(view, "file:///android_asset/index.html", null);

        // After the page change, the same instance still answers a lookup with 10000.
        JSONObject answer = mPage.await(mPage.call("GeoPlugin", "getLocation", "{\"lat\":31.82,\"lng\":117.22}"));
        assertEquals(answer.toString(), 10000, answer.getInt("code"));
    }
}
