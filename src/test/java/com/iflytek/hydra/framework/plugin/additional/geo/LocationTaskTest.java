/*
 * Tests the location tasks by acting as their TaskCallback and recording each callback as a
 * resultCode, data and status triple, in call order. SendLocTask is driven by Robolectric's
 * LocationManager shadow and by advancing main-looper time. SendAddrTask is run directly on the
 * test thread against a shadowed Geocoder answer. The tests then check the recorded JSON, the
 * codes and the statuses, and a last test checks that SysCode binds a message for each
 * location-related code.
 */
package com.iflytek.hydra.framework.plugin.additional.geo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.iflytek.croods.geo.LocationClient;
import com.iflytek.hydra.framework.bridge.JsResult;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

/**
 * Drives the location tasks the way GeoPlugin does: it is the TaskCallback, it shares one LocationClient.
 */
@RunWith(RobolectricTestRunner.class)
public class LocationTaskTest implements TaskCallback {

    /**
     * Each list holds one {resultCode, data, status} array per callback, in arrival order; JUnit
     * makes a new instance per test, so index 0 is always that test's first callback.
     */
    private final List<Object[]> mOpen = new ArrayList<Object[]>();
    private final List<Object[]> mGetLoc = new ArrayList<Object[]>();

    @Override
    public void openCallback(int resultCode, String data, int status) {
        mOpen.add(new Object[]{resultCode, data, status});
    }

    @Override
    public void getLocCallback(int resultCode, String data, int status) {
        mGetLoc.add(new Object[]{resultCode, data, status});
    }

    @Test
    public void fixIsSentEachIntervalUntilStoppedThenFinalAnswerOnce() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // The third argument is the send interval in milliseconds; the 5000 here matches the
        // idleFor(5000) below that produces the second send.
        SendLocTask task = new SendLocTask(this, new LocationClient(app), 5000);
        assertTrue(task.startLoc());
        // While the task is already running, a second start is refused and returns false.
        assertFalse(task.startLoc());

        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(31.82);
        fix.setLongitude(117.22);
        fix.setAccuracy(8f);
        shadowOf(lm).simulateLocation(fix);
        // Idling runs the work the simulated fix queued on the main looper, so exactly one open
        // callback arrives: code 10000, the fix's lat, lng and acc as JSON, and status 1.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, mOpen.size());
        JSONObject json = new JSONObject((String) mOpen.get(0)[1]);
        assertEquals(10000, mOpen.get(0)[0]);
        assertEquals(31.82, json.getDouble("lat"), 1e-9);
        assertEquals(117.22, json.getDouble("lng"), 1e-9);
        assertEquals(8.0, json.getDouble("acc"), 1e-6);
        assertEquals(1, mOpen.get(0)[2]);

        // Advancing by exactly one interval yields one more status-1 send, so the fix is repeated
        // on schedule without a new simulated location.
        shadowOf(Looper.getMainLooper()).idleFor(5000, TimeUnit.MILLISECONDS);
        assertEquals(2, mOpen.size());
        assertEquals(1, mOpen.get(1)[2]);

        task.stopSendingLocation();
        task.tearDown();
        // After stop and tearDown, 20000 ms (four intervals) adds only one callback: the final
        // answer "{}" with status 0. No further periodic sends arrive, and the location listeners
        // are gone.
        shadowOf(Looper.getMainLooper()).idleFor(20000, TimeUnit.MILLISECONDS);
        assertEquals(3, mOpen.size());
        assertEquals("{}", mOpen.get(2)[1]);
        assertEquals(0, mOpen.get(2)[2]);
        assertTrue(task.isOver());
        assertTrue(shadowOf(lm).getLocationUpdateListeners().isEmpty());
    }

    @Test
    public void reverseGeocodeAnswersAddressOrNotFound() throws Exception {
        LocationClient client = new LocationClient(RuntimeEnvironment.getApplication());
        Address addr = new Address(Locale.CHINA);
        addr.setCountryName("中国");
        addr.setAdminArea("安徽省");
        addr.setLocality("合肥市");
        addr.setSubLocality("蜀山区");
        addr.setThoroughfare("望江西路");
        addr.setSubThoroughfare("666号");
        // The shadowed geocoder answers this single address for any reverse lookup.
        shadowOf(client.getGeoCoder()).setFromLocation(Collections.singletonList(addr));
        SendAddrTask task = new SendAddrTask(this, client, 31.82, 117.22);
        assertTrue(task.isAlive());
        // run is called directly, so the answer is recorded synchronously and isAlive turns false
        // once it returns.
        task.run();
        assertFalse(task.isAlive());
        assertEquals(10000, mGetLoc.get(0)[0]);
        JSONObject json = new JSONObject((String) mGetLoc.get(0)[1]);
        // The JSON takes "city" from the address locality and "streetNum" from its
        // sub-thoroughfare.
        assertEquals("合肥市", json.getString("city"));
        assertEquals("666号", json.getString("streetNum"));

        // An empty geocoder result gives code 50006 with null data.
        shadowOf(client.getGeoCoder()).setFromLocation(Collections.<Address>emptyList());
        new SendAddrTask(this, client, 0, 0).run();
        assertEquals(50006, mGetLoc.get(1)[0]);
        assertNull(mGetLoc.get(1)[1]);
    }

    /** A geocoder without a match or a backend, which may answer null. */
    @Implements(Geocoder.class)
    public static class ShadowNoMatch {
        /**
         * Returning null covers a geocoder that gives no list at all, unlike the empty list in the
         * test above.
         */
        @Implementation
        protected List<Address> getFromLocation(double lat, double lng, int max) {
            return null;
        }
    }

    /**
     * The Config applies ShadowNoMatch to this test only; a null result gives the same 50006 as an
     * empty one.
     */
    @Test
    @Config(shadows = ShadowNoMatch.class)
    public void reverseGeocodeAnswersNotFoundWhenTheGeocoderAnswersNull() {
        new SendAddrTask(this, new LocationClient(RuntimeEnvironment.getApplication()), 0, 0).run();
        assertEquals(50006, mGetLoc.get(0)[0]);
    }

    @Test
    public void noLocationSourceSendsTheErrorCoordinates() {
        Application app = RuntimeEnvironment.getApplication();
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // With both GPS and network disabled there is no source, yet a single idle still gives one
        // callback whose JSON carries SendLocTask.ERROR_LAT as lat.
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        SendLocTask task = new SendLocTask(this, new LocationClient(app), 1000);
        task.startLoc();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, mOpen.size());
        assertTrue(((String) mOpen.get(0)[1]).contains("\"lat\":" + SendLocTask.ERROR_LAT));
    }

    @Test
    public void everyLocationCodeHasAMessageAndBindingTwiceIsHarmless() {
        // Binding twice must leave every message in place; each code is passed as the assertion
        // text so a failure names the code with the empty message.
        SysCode.bindErrorMessage();
        SysCode.bindErrorMessage();
        Context context = RuntimeEnvironment.getApplication();
        int[] codes = {70016, 70018, 70019, 70033, 50006, 60002, 70002, 20004, 30001, 20005};
        for (int code : codes) {
            assertFalse(String.valueOf(code), JsResult.error(context, code, "lat").msg.isEmpty());
        }
    }
}
