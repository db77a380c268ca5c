/*
 * Tests HydraActivity, whose content frame holds a WebView, a splash and a no-network view as its
 * first three children, together with its update check. A JUnit rule starts StandInServer on a
 * free port and points applib.release.url and the JVM http proxy at it. The rule also publishes
 * 1.0.0 as the current version and clears FileProvider's path cache before and after each test.
 * Tests start the activity, switch the shadow ConnectivityManager's active network, call
 * WebViewClient callbacks directly, and publish other versions. They then poll with
 * ScreenShadows.waitFor for the update dialog, toasts or a started install intent.
 */
package com.iflytek.qiming.intelligentexam;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.FileProvider;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.widget.TextView;

import com.iflytek.qiming.intelligentexam.ui.HydraActivity;
import com.sun.net.httpserver.HttpServer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import java.util.concurrent.Callable;

import standin.StandInServer;

/**
 * The H5 host (page, splash, no-network view) and its update check against the
 * stand-in update server, reached through the setting applib.release.url.
 */
@RunWith(RobolectricTestRunner.class)
public class HydraActivityTest {

    /**
     * These are the bytes published as the package. The install test compares the downloaded file
     * to them byte for byte.
     */
    private static final byte[] APK = "APK of 1.2.0".getBytes(StandardCharsets.UTF_8);

    /**
     * The stand-in server, with the update check's address and the JVM's http proxy pointed at it and no newer version published.
     * FileProvider's static cache of folders, which change from test to test, is emptied around.
     */
    static class StandIn extends ExternalResource {
        HttpServer server;

        /**
         * This reaches FileProvider's private static sCache map by reflection and clears it, since
         * cached roots could still point at an earlier test's folders. A missing or inaccessible
         * field becomes an AssertionError, so the test fails instead of running on with stale
         * roots.
         */
        private static void forgetFileProviderRoots() {
            try {
                Field cache = FileProvider.class.getDeclaredField("sCache");
                cache.setAccessible(true);
                ((Map<?, ?>) cache.get(null)).clear();
            } catch (ReflectiveOperationException e) {
                throw new AssertionError(e);
            }
        }

        @Override
        protected void before() throws Exception {
            forgetFileProviderRoots();
            // Port 0 lets the operating system choose a free port, which is read back from the
            // server's address.
            server = StandInServer.start(0);
            System.setProperty("applib.release.url", "http://127.0.0.1:" + server.getAddress().getPort());
            // With the JDK's http proxy properties set, plain-HTTP requests through URL
            // connections to other hosts are routed to this same server.
            System.setProperty("http.proxyHost", "127.0.0.1");
            System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
            // Each test starts with the server answering 1.0.0, so no update dialog appears unless
            // the test publishes a newer version.
            StandInServer.UPDATE.publish("1.0.0", "当前版本", 20, APK);
        }

        @Override
        protected void after() {
            // System properties are JVM-wide, so they are cleared to keep later test classes from
            // being routed to a server that has stopped.
            System.clearProperty("applib.release.url");
            System.clearProperty("http.proxyHost");
            System.clearProperty("http.proxyPort");
            server.stop(0);
            forgetFileProviderRoots();
        }
    }

    @Rule
    public final StandIn standIn = new StandIn();

    /** The host's frame: the bridge WebView, the splash, the no-network view. */
    static ViewGroup frame(HydraActivity activity) {
        // assertShown depends on this frame's children being, in order, the WebView, the splash
        // and the no-network view.
        return (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    /** Starts the host; storage is granted (else the bridge first asks for it), camera as told. */
    static HydraActivity start(boolean cameraGranted) {
        // Storage is granted on the device context before the activity is built, so the bridge
        // does not start by asking for it.
        shadowOf(ScreenShadows.device(cameraGranted)).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        HydraActivity activity = Robolectric.buildActivity(HydraActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private static void assertShown(ViewGroup frame, int web, int splash, int noNet) {
        // All three visibilities are compared as one array, so a failure shows the whole state at
        // once.
        assertArrayEquals(new int[]{web, splash, noNet}, new int[]{frame.getChildAt(0).getVisibility(),
                frame.getChildAt(1).getVisibility(), frame.getChildAt(2).getVisibility()});
    }

    @Test
    public void pageLoadsUnderSplashLostNetworkShowsNoNetViewAndRetryReloads() {
        HydraActivity activity = start(true);
        ViewGroup frame = frame(activity);
        WebView web = (WebView) frame.getChildAt(0);
        String url = shadowOf(web).getLastLoadedUrl();
        assertTrue(url, url.startsWith("http://app.example/app/?para="));
        assertShown(frame, View.VISIBLE, View.VISIBLE, View.GONE);
        // Robolectric's WebView loads nothing, so the test calls the client's onPageFinished
        // itself. The splash is expected to hide afterwards.
        shadowOf(web).getWebViewClient().onPageFinished(web, url);
        assertShown(frame, View.VISIBLE, View.GONE, View.GONE);
        // an image of the page that fails to load leaves the page shown
        WebResourceRequest image = (WebResourceRequest) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{WebResourceRequest.class}, new InvocationHandler() {
                    @Override
                    public Object invoke(Object proxy, Method method, Object[] args) {
                        return false; // isForMainFrame, the one question asked of it
                    }
                });
        shadowOf(web).getWebViewClient().onReceivedError(web, image, null);
        assertShown(frame, View.VISIBLE, View.GONE, View.GONE);

        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The online network info is saved so it can be restored before the retry tap.
        NetworkInfo online = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(null);
        activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        assertShown(frame, View.GONE, View.GONE, View.VISIBLE);
        assertEquals("网络连接不可用，请检查网络设置", ShadowToast.getTextOfLatestToast());

        // The network is restored before retry, so the tap reloads the page once and shows the
        // splash again over the WebView.
        shadowOf(cm).setActiveNetworkInfo(online);
        frame.findViewById(R.id.retry_view).performClick();
        assertShown(frame, View.VISIBLE, View.VISIBLE, View.GONE);
        assertEquals(1, shadowOf(web).getReloadInvocations());
    }

    @Test
    public void startedOfflineShowsNoNetViewAndRetryWaitsForNetwork() {
        // The network is removed before the activity starts, so it sees no connection from its
        // very first check.
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo online = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(null);
        HydraActivity activity = start(true);
        ViewGroup frame = frame(activity);
        assertShown(frame, View.GONE, View.GONE, View.VISIBLE);

        // Toasts are cleared first, so the assertion below can only see the toast raised by this
        // retry tap.
        ShadowToast.reset();
        frame.findViewById(R.id.retry_view).performClick();
        assertEquals("网络连接不可用，请检查网络设置", ShadowToast.getTextOfLatestToast());
        // A retry while offline must leave the WebView alone, with zero reloads.
        assertEquals(0, shadowOf((WebView) frame.getChildAt(0)).getReloadInvocations());

        shadowOf(cm).setActiveNetworkInfo(online);
        frame.findViewById(R.id.retry_view).performClick();
        assertShown(frame, View.VISIBLE, View.VISIBLE, View.GONE);
    }

    /** Waits until the update check's answer has shown the dialog. */
    private static DialogFragment updateDialog(final HydraActivity activity) throws Exception {
        // The update check answers on another thread, so the dialog's fragment is polled for by
        // its tag.
        ScreenShadows.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return activity.getSupportFragmentManager().findFragmentByTag("updatedialog") != null;
            }
        });
        return (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("updatedialog");
    }

    @Test
    public void newerVersionShowsDialogAgreeDownloadsWithProgressAndInstalls() throws Exception {
        // In the Java source, \\n is a backslash followed by n. The dialog is expected to show a
        // real line break between the two lines, so that sequence is turned into a newline before
        // it is displayed.
        StandInServer.UPDATE.publish("1.2.0", "新增扫码\\n修复闪退", 20, APK);
        final HydraActivity activity = start(true);
        DialogFragment dialog = updateDialog(activity);
        View view = dialog.getView();
        assertEquals("升级到1.2.0版本", ((TextView) view.findViewById(R.id.tv_update_title)).getText().toString());
        assertEquals("新增扫码\n修复闪退", ((TextView) view.findViewById(R.id.tv_update_content)).getText().toString());

        view.findViewById(R.id.tv_agree).performClick();
        // The install intent is only started once the download has finished, so waiting for it
        // also waits for the download.
        ScreenShadows.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return shadowOf(activity).peekNextStartedActivity() != null;
            }
        });
        assertFalse(dialog.isAdded());
        ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
        // The progress dialog must have reached 100 and been dismissed before the install starts.
        assertEquals(100, progress.getProgress());
        assertFalse(progress.isShowing());
        Intent install = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        // The package is saved in the cache folder's apk directory as
        // intelligentexam-<version>.apk. The intent's data URI ends with that same name.
        File apk = new File(activity.getCacheDir(), "apk/intelligentexam-1.2.0.apk");
        assertTrue(install.getData().toString().endsWith("/intelligentexam-1.2.0.apk"));
        assertArrayEquals(APK, Files.readAllBytes(apk.toPath()));
    }

    @Test
    public void closeDismissesForcedCloseFinishesFailedDownloadToastsNoNewerShowsNothing() throws Exception {
        // With this entry the update is optional: closing dismisses the dialog and the activity
        // keeps running.
        StandInServer.UPDATE.publish("1.2.0", "可选更新", 20, APK);
        HydraActivity activity = start(true);
        DialogFragment dialog = updateDialog(activity);
        dialog.getView().findViewById(R.id.iv_close).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isAdded());
        assertFalse(activity.isFinishing());

        // With this entry, closing the dialog is expected to finish the activity.
        StandInServer.UPDATE.publish("1.3.0", "强制更新", 10, APK);
        activity = start(true);
        updateDialog(activity).getView().findViewById(R.id.iv_close).performClick();
        assertTrue(activity.isFinishing());

        // 服务端已换了版本：提示里的下载地址失效，下载失败
        activity = start(true);
        dialog = updateDialog(activity);
        // The dialog was shown for 1.3.0, but the server now publishes 1.4.0, so the dialog's
        // download address is no longer served. The download fails with a toast and no install
        // intent is started.
        StandInServer.UPDATE.publish("1.4.0", "又一版", 10, APK);
        dialog.getView().findViewById(R.id.tv_agree).performClick();
        ScreenShadows.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return "下载失败".equals(ShadowToast.getTextOfLatestToast());
            }
        });
        assertNull(shadowOf(activity).getNextStartedActivity());

        StandInServer.UPDATE.publish("1.0.0", "当前版本", 20, APK);
        activity = start(true);
        // There is no dialog to wait for here. Twenty rounds of a 50 ms sleep plus idling give the
        // background check about a second to answer before the assertion that nothing appeared.
        for (int i = 0; i < 20; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("updatedialog"));
    }
}
