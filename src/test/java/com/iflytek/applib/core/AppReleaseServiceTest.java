/*
 * Runs the update library under Robolectric against a StandInServer started on a free local port,
 * which publishes version 2.0.0 with its release notes and APK bytes before each test. The tests
 * then cover four things: the update dialog's content, the DownloadIntentService download with its
 * MD5 check, the install intent that follows, and progress and cancel reporting from downloadApk.
 * Setup and teardown set and then clear system properties and stop the server, so one test's
 * configuration does not carry into the next. Answers come back on OkHttp's threads, so results
 * are collected by polling while idling the main looper.
 */
package com.iflytek.applib.core;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.iflytek.applib.R;
import com.iflytek.applib.config.EnvironmentType;
import com.iflytek.applib.service.DownloadIntentService;
import com.iflytek.applib.view.UpdateDialog;
import com.okhttplib.HttpInfo;
import com.okhttplib.callback.ProgressCallback;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Supplier;

import standin.StandInServer;

/**
 * The update library against the stand-in update server: the check's release address is the setting
 * applib.release.url; the APK's fixed http address reaches it through the JVM's http.proxyHost/http.proxyPort.
 */
@RunWith(RobolectricTestRunner.class)
public class AppReleaseServiceTest {

    /**
     * The bytes published as the 2.0.0 APK: downloads are compared to them byte for byte, and
     * their length of 12 is the expected byte count in the progress test.
     */
    private static final byte[] APK = "APK of 2.0.0".getBytes(StandardCharsets.UTF_8);

    private HttpServer server;
    private Application app;
    private String dir;

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the server take any free port, which is read back through getAddress for
        // both the release address and the proxy port.
        server = StandInServer.start(0);
        System.setProperty("applib.release.url", "http://127.0.0.1:" + server.getAddress().getPort());
        // With the JVM http proxy set to the same server, requests to other http hosts, such as
        // the published apkUrl or the unknown host in the failed-download test, are answered by it
        // too.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
        // The notes are separated by ';' here and come back in the dialog as lines joined by \r\n,
        // as the first test checks.
        StandInServer.UPDATE.publish("2.0.0", "新增扫码;修复闪退", 20, APK);
        app = RuntimeEnvironment.getApplication();
        // Downloads go under the app cache's apk directory, named intelligentexam-<version>.apk,
        // which is what the file and install checks look for.
        dir = app.getCacheDir().getPath() + "/apk";
    }

    @After
    public void stopServer() {
        System.clearProperty("applib.release.url");
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        // A delay of 0 stops the server without waiting for exchanges still in progress.
        server.stop(0);
    }

    @Test
    public void checkShowsDialogAndUpdateNowDownloadsChecksMd5AndInstalls() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        AppReleaseService.getInstance().init(activity);
        AppReleaseService.getInstance().checkUpdateWithUI(activity, EnvironmentType.RELEASE, "", null, dir);
        // The check answers off the main thread, so the dialog shows only once await has idled the
        // looper after the response arrives.
        Dialog dialog = await(ShadowDialog::getLatestDialog);
        assertEquals("(2.0.0)", ((TextView) dialog.findViewById(R.id.tv_new_verdion)).getText().toString());
        assertEquals("新增扫码\r\n修复闪退", ((TextView) dialog.findViewById(R.id.dialog_update_content)).getText().toString());

        dialog.findViewById(R.id.dialog_btn_update_now).performClick();
        // Clicking update now dismisses the dialog and hands the download to DownloadIntentService
        // instead of doing it in the activity.
        assertFalse(dialog.isShowing());
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(DownloadIntentService.class.getName(), service.getComponent().getClassName());
        // Robolectric does not run started services by itself, so the captured intent is handled
        // by a built service on this thread; idling the looper then runs the main-thread work that
        // starts the install.
        Robolectric.buildIntentService(DownloadIntentService.class, service).create().handleIntent();
        shadowOf(Looper.getMainLooper()).idle();
        assertArrayEquals(APK, Files.readAllBytes(new File(dir, "intelligentexam-2.0.0.apk").toPath()));
        assertInstallStarted();

        // 再次检查：已下载的apk正是最新的，直接安装而不再下载
        AppReleaseService.getInstance().checkUpdateWithUI(activity, EnvironmentType.RELEASE, "", null, dir);
        // The first dialog stays the latest until the second check answers, so the supplier
        // returns null until a different dialog appears.
        Dialog again = await(() -> ShadowDialog.getLatestDialog() != dialog ? ShadowDialog.getLatestDialog() : null);
        again.findViewById(R.id.dialog_btn_update_now).performClick();
        // No service start shows that the already downloaded 2.0.0 APK, matching the latest
        // release, was installed directly.
        assertNull(shadowOf(app).getNextStartedService());
        assertInstallStarted();
    }

    @Test
    public void wrongMd5OrFailedDownloadShowsToastAndNoInstall() {
        // An MD5 that cannot match the published bytes makes the service reject the downloaded
        // file with the incomplete-file toast and start no install.
        Intent service = new Intent(app, DownloadIntentService.class)
                .putExtra(DownloadIntentService.INTENT_VERSION_NAME, "2.0.0")
                .putExtra(DownloadIntentService.INTENT_DOWNLOAD_URL, StandInServer.UPDATE.apkUrl)
                .putExtra(DownloadIntentService.INTENT_DOWNLOAD_Dir, dir)
                .putExtra(DownloadIntentService.INTENT_DOWNLOAD_APK_MD5, "0123456789abcdef0123456789abcdef");
        Robolectric.buildIntentService(DownloadIntentService.class, service).create().handleIntent();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("apk文件不完整", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(app).getNextStartedActivity());

        // The same intent pointed at a file the server does not serve ends as a download failure
        // instead.
        service.putExtra(DownloadIntentService.INTENT_DOWNLOAD_URL, "http://release.example/sdk-release/apk/gone.apk");
        Robolectric.buildIntentService(DownloadIntentService.class, service).create().handleIntent();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("下载失败", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void updateWithoutChecksumDownloadsAndRefusesToInstall() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The dialog is given no MD5, so the downloaded file is refused with the same toast as a
        // mismatch.
        new UpdateDialog(activity).addVersionContent("x").addVersion("2.0.0").addDownloadUrl(StandInServer.UPDATE.apkUrl).show();
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_btn_update_now).performClick();
        Intent service = shadowOf(app).getNextStartedService();
        Robolectric.buildIntentService(DownloadIntentService.class, service).create().handleIntent();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("apk文件不完整", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void downloadApkReportsProgressAndCancelRequestStopsIt() throws Exception {
        AppReleaseService service = AppReleaseService.getInstance();
        service.init(app);
        final AtomicReference<long[]> last = new AtomicReference<>();
        final AtomicReference<HttpInfo> ended = new AtomicReference<>();
        // The Main callbacks run on the main thread, so they fire only while await idles the
        // looper; last ends holding 100 percent with 12 of 12 bytes.
        service.downloadApk(StandInServer.UPDATE.apkUrl, dir, new ProgressCallback() {
            @Override
            public void onProgressMain(int percent, long bytesWritten, long contentLength, boolean done) {
                last.set(new long[]{percent, bytesWritten, contentLength});
            }

            @Override
            public void onResponseMain(String filePath, HttpInfo info) {
                ended.set(info);
            }
        });
        assertEquals(HttpInfo.SUCCESS, await(ended::get).getRetCode());
        assertArrayEquals(new long[]{100, APK.length, APK.length}, last.get());
        assertArrayEquals(APK, Files.readAllBytes(new File(dir, "intelligentexam-2.0.0.apk").toPath()));

        // Republishing a 4 MiB 2.1.0 package gives the download progress reports during which the
        // cancel can take effect before it completes.
        StandInServer.UPDATE.publish("2.1.0", "大包", 20, new byte[4 * 1024 * 1024]);
        ended.set(null);
        service.downloadApk(StandInServer.UPDATE.apkUrl, dir, new ProgressCallback() {
            // onProgressAsync runs off the main thread, so cancelRequest is called at the first
            // progress report without waiting for the looper.
            @Override
            public void onProgressAsync(int percent, long bytesWritten, long contentLength, boolean done) {
                AppReleaseService.getInstance().cancelRequest();
            }

            @Override
            public void onResponseMain(String filePath, HttpInfo info) {
                ended.set(info);
            }
        });
        // The cancelled download ends with a non-success code and leaves no 2.1.0 file behind.
        assertNotEquals(HttpInfo.SUCCESS, await(ended::get).getRetCode());
        assertFalse(new File(dir, "intelligentexam-2.1.0.apk").exists());
    }

    /**
     * Each call takes one started activity off Robolectric's queue, so two installs need two
     * calls.
     */
    private void assertInstallStarted() {
        Intent install = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertTrue(install.getData().toString().endsWith("/apk/intelligentexam-2.0.0.apk"));
    }

    /** Runs the main looper until the value is there (the answers come from OkHttp's threads). */
    private static <T> T await(Supplier<T> value) {
        // Polls for up to 10 seconds, idling the main looper before each read so callbacks posted
        // from OkHttp's threads run; the 10 ms sleep gives those threads time between polls.
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            T v = value.get();
            if (v != null) {
                return v;
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        // fail always throws, so this return is never reached.
        fail("timed out");
        return null;
    }
}
