/*
 * Tests the storage-permission check run when a page opens. Without WRITE_EXTERNAL_STORAGE the
 * page's activity starts HydraProxyActivity with ACTION_PERMISSION_RESULT and the permission
 * array. The test answers that request with a grant (no toast) and then a denial (a toast). When
 * the permission is granted beforehand, no activity is started at all.
 */
package com.iflytek.hydra.framework.plugin.additional.perms.storage;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.webkit.WebView;

import com.iflytek.hydra.framework.HydraProxyActivity;
import com.iflytek.hydra.framework.Page;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class StoragePermsPluginTest {

    private static final String URL = "file:///android_asset/index.html";
    private static final String[] STORAGE = {Manifest.permission.WRITE_EXTERNAL_STORAGE};

    @Test
    public void engineWithoutStorageAsksThroughTheProxyAndADenialShowsTheToast() {
        Page page = Page.open(URL);
        // The first started activity is the permission request, sent at open.
        Intent ask = shadowOf(page.activity).getNextStartedActivity();
        assertEquals(HydraProxyActivity.ACTION_PERMISSION_RESULT, ask.getAction());
        assertArrayEquals(STORAGE, ask.getStringArrayExtra(HydraProxyActivity.EXTRA_PERMISSIONS));
        // the page starts loading while the user is still asked
        WebView view = page.hydra().getView();
        shadowOf(view).getWebViewClient().onPageStarted(view, URL, null);

        ActivityController<HydraProxyActivity> proxy = Robolectric.buildActivity(HydraProxyActivity.class, ask).setup();
        // The proxy requests with code 9527; the same code must be passed back for the result to
        // be matched.
        assertEquals(9527, shadowOf(proxy.get()).getLastRequestedPermission().requestCode);
        proxy.get().onRequestPermissionsResult(9527, STORAGE, new int[]{PackageManager.PERMISSION_GRANTED});
        // Draining delivers the forwarded result to the page before the toast is checked.
        page.drain();
        assertNull(ShadowToast.getLatestToast());
        proxy.destroy();

        // A second proxy is built from the same intent to answer with a denial; each proxy is
        // destroyed after use.
        proxy = Robolectric.buildActivity(HydraProxyActivity.class, ask).setup();
        proxy.get().onRequestPermissionsResult(9527, STORAGE, new int[]{PackageManager.PERMISSION_DENIED});
        page.drain();
        assertEquals("You denied sdcard permission", ShadowToast.getTextOfLatestToast());
        proxy.destroy();
    }

    @Test
    public void engineWithStorageAsksNothing() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(STORAGE);
        Page page = Page.open(URL);
        assertNull(shadowOf(page.activity).getNextStartedActivity());
    }
}
