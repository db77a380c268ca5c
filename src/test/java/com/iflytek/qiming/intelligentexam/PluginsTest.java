/*
 * Drives the web page inside HydraActivity through Page, calling plugin actions by service and
 * action name and checking the JSON answers. Each test opens the host with or without the camera
 * permission, and a successful answer has code 10000 and a JSON object encoded as a string in
 * "message". Permission requests and opened screens go through HydraProxyActivity, which the
 * helpers play by hand. They build the proxy from the host's last started intent, feed it a
 * result, and drain the page before the test reads the callback's answer. The upload test points
 * the app config at the local server of the StandIn rule for both the token and the storage paths.
 */
package com.iflytek.qiming.intelligentexam;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.util.Base64;
import android.webkit.WebView;

import com.iflytek.hydra.framework.HydraProxyActivity;
import com.iflytek.hydra.framework.Page;
import com.iflytek.qiming.intelligentexam.ui.AnotherTakePhotoActivity;
import com.iflytek.qiming.intelligentexam.ui.CropActivity;
import com.iflytek.qiming.intelligentexam.ui.HydraActivity;
import com.iflytek.qiming.intelligentexam.ui.PreviewForH5Activity;
import com.iflytek.qiming.intelligentexam.ui.QRCodeActivity;
import com.iflytek.qiming.intelligentexam.widget.imageselector.entry.Image;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.security.KeyFactory;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** The page calls CommonPlugin and PhonePlugin in HydraActivity. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PluginsTest {

    /**
     * Supplies the local HTTP server whose port the upload test puts into the app config.
     */
    @Rule
    public final HydraActivityTest.StandIn standIn = new HydraActivityTest.StandIn();

    /**
     * Set by open; both answer helpers read the host's started activities, so open must run before
     * them.
     */
    private HydraActivity host;

    private Page open(boolean cameraGranted) {
        host = HydraActivityTest.start(cameraGranted);
        // The WebView is taken as the first child of the host's frame; the page is attached to
        // that view.
        return Page.attach((WebView) HydraActivityTest.frame(host).getChildAt(0));
    }

    /**
     * Waits for the call's answer and fails the test unless its code is 10000, then parses the
     * message string as JSON.
     */
    private static JSONObject message(Page page, String service, String action, String params) throws Exception {
        JSONObject answer = page.await(page.call(service, action, params));
        assertEquals(10000, answer.getInt("code"));
        return new JSONObject(answer.getString("message"));
    }

    @Test
    public void commonPluginAnswersTypeEntryRecordAndKeyThenExits() throws Exception {
        Page page = open(true);
        assertEquals("android", message(page, "CommonPlugin", "getClientType", "{}").getString("clientType"));
        // These four calls must run in this order: isFirstEntry is true only until saveEntryRecord
        // has been called, and then it is false.
        assertTrue(message(page, "CommonPlugin", "isFirstEntry", "{}").getBoolean("isFirstEntry"));
        assertEquals("成功", message(page, "CommonPlugin", "saveEntryRecord", "{}").getString("data"));
        assertFalse(message(page, "CommonPlugin", "isFirstEntry", "{}").getBoolean("isFirstEntry"));

        // The key comes back as Base64 of an X.509 SubjectPublicKeyInfo, so it decodes straight
        // into an RSA public key.
        String key = message(page, "CommonPlugin", "getPublicKey", "{}").getString("data");
        RSAPublicKey rsa = (RSAPublicKey) KeyFactory.getInstance("RSA")
                .generatePublic(new X509EncodedKeySpec(Base64.decode(key, Base64.DEFAULT)));
        assertEquals(512, rsa.getModulus().bitLength());

        // The answer is not awaited, because the call finishes the host and kills the process.
        page.call("CommonPlugin", "exitApplication", "{}");
        assertTrue(host.isFinishing());
        assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
    }

    /** Plays HydraProxyActivity for what the plugin started last: grants or refuses the permissions asked. */
    private void answerPermissions(Page page, boolean grant) {
        // The proxy is built from whatever the host started most recently, so this must follow
        // directly after the call that asks for permissions.
        ActivityController<HydraProxyActivity> proxy = Robolectric.buildActivity(HydraProxyActivity.class,
                shadowOf(host).getNextStartedActivity()).setup();
        shadowOf(proxy.get()).getNextStartedActivity(); // the system's permission dialog
        String[] perms = proxy.getIntent().getStringArrayExtra(HydraProxyActivity.EXTRA_PERMISSIONS);
        int[] results = new int[perms.length];
        // Every requested permission gets the same result, for example two permissions refused
        // give {DENIED, DENIED}.
        Arrays.fill(results, grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        // On grant, the shadow application also records the permissions, so later permission
        // checks agree with the result delivered here.
        if (grant) {
            shadowOf(host.getApplication()).grantPermissions(perms);
        }
        // The request code is read back from the proxy's intent, so the result matches the request
        // the plugin made.
        proxy.get().onRequestPermissionsResult(proxy.getIntent().getIntExtra(HydraProxyActivity.EXTRA_REQUEST_CODE, -1), perms, results);
        proxy.destroy();
        page.drain();
    }

    /** Plays HydraProxyActivity for the screen the plugin opened: the screen answers; returns its intent. */
    private Intent answerScreen(Page page, int resultCode, Intent data) {
        ActivityController<HydraProxyActivity> proxy = Robolectric.buildActivity(HydraProxyActivity.class,
                shadowOf(host).getNextStartedActivity()).setup();
        // The screen the proxy started for a result receives the given code and data, standing in
        // for that screen finishing.
        Intent screen = shadowOf(proxy.get()).getNextStartedActivityForResult().intent;
        shadowOf(proxy.get()).receiveResult(screen, resultCode, data);
        proxy.destroy();
        page.drain();
        return screen;
    }

    @Test
    public void goToCameraAsksPermissionsThenCameraGreyCopyAndCropAnswerUrlAndPath() throws Exception {
        // The host starts without the camera permission, so goToCamera must ask for it before the
        // camera screen opens.
        Page page = open(false);
        String cb = page.call("PhonePlugin", "goToCamera", "{\"url\":\"answers/q1.jpg\"}");
        answerPermissions(page, true);

        // A solid red 40×30 JPEG becomes the photo the camera returns.
        File photo = ScreenShadows.jpeg(new File(host.getCacheDir(), "photo.jpg"), 40, 30, Color.RED);
        // The camera's result lists the photo under the key that the plugin passed as the "pic"
        // extra, which is "Hydra" here.
        Intent camera = answerScreen(page, Activity.RESULT_OK, new Intent().putStringArrayListExtra("Hydra",
                new ArrayList<>(Collections.singletonList(photo.getPath()))));
        assertEquals(AnotherTakePhotoActivity.class.getName(), camera.getComponent().getClassName());
        assertEquals("Hydra", camera.getStringExtra("pic"));

        File cropped = new File(host.getCacheDir(), "crop.jpg");
        // The crop screen hands back only its output path, and the plugin reports that path as the
        // local path.
        Intent crop = answerScreen(page, Activity.RESULT_OK, new Intent().putExtra(CropActivity.OUTPUT_PATH, cropped.getPath()));
        assertEquals(CropActivity.class.getName(), crop.getComponent().getClassName());
        // The crop's input is the plugin's copy of the photo. Its centre pixel (20,15) has red,
        // green and blue within 2 of each other, so the red photo was turned grey.
        Bitmap grey = BitmapFactory.decodeFile(crop.getStringExtra(CropActivity.INPUT_PATH));
        int pixel = grey.getPixel(20, 15);
        assertEquals(Color.red(pixel), Color.green(pixel), 2);
        assertEquals(Color.red(pixel), Color.blue(pixel), 2);

        JSONObject answer = page.await(cb);
        assertEquals(10000, answer.getInt("code"));
        JSONObject result = new JSONObject(answer.getString("message"));
        // The answer carries the url passed to goToCamera unchanged, together with the cropped
        // file's path.
        assertEquals("answers/q1.jpg", result.getString("url"));
        assertEquals(cropped.getPath(), result.getString("localpath"));
    }

    @Test
    public void goToQrRefusedToastsThenScannedTextComesBackAndPreviewOpens() throws Exception {
        Page page = open(false);
        String cb = page.call("PhonePlugin", "goToQR", "{}");
        // A refusal shows the permission toast, starts no screen and sends no answer on that
        // callback.
        answerPermissions(page, false);
        assertEquals("权限被禁止，请在应用设置中打开相关权限", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(host).getNextStartedActivity());
        assertTrue(page.answers(cb).isEmpty());

        // A second goToQR starts a fresh request, and this time it is granted.
        cb = page.call("PhonePlugin", "goToQR", "{}");
        answerPermissions(page, true);
        Intent scan = answerScreen(page, Activity.RESULT_OK, new Intent().putExtra(QRCodeActivity.RESULT, "EXAM-0042"));
        assertEquals(QRCodeActivity.class.getName(), scan.getComponent().getClassName());
        assertEquals("EXAM-0042", new JSONObject(page.await(cb).getString("message")).getString("result"));

        // With index 1 the preview opens on the second entry, and the list goes over as
        // serializable Image objects.
        page.call("PhonePlugin", "goToPreviewImage", "{\"list\":[\"/p/a.jpg\",\"/p/b.jpg\"],\"index\":1}");
        Intent preview = shadowOf(host).getNextStartedActivity();
        assertEquals(PreviewForH5Activity.class.getName(), preview.getComponent().getClassName());
        assertEquals(1, preview.getIntExtra("index", -1));
        @SuppressWarnings("unchecked")
        List<Image> images = (List<Image>) preview.getSerializableExtra("images");
        assertEquals("/p/b.jpg", images.get(1).getPath());
    }

    @Test
    public void uploadFileReachesObjectStorageWithTokenOrAnswers20004() throws Exception {
        Page page = open(true);
        String server = "http://127.0.0.1:" + standIn.server.getAddress().getPort();
        // Endpoint and token server both point at the local server, with "/oss" and "/sts/token"
        // as their paths.
        page.call("CommonPlugin", "saveAppConfigInfo", "{\"endpoint\":\"" + server + "/oss\",\"bucket\":\"exam\","
                + "\"tokenServer\":\"" + server + "/sts/token\"}");
        File file = ScreenShadows.jpeg(new File(host.getCacheDir(), "a1.jpg"), 20, 20, Color.BLUE);

        // The key arrives percent-encoded. It is stored as answers/2024/a1.jpg, so the plugin
        // decodes "%2F" to "/" before uploading.
        JSONObject answer = page.await(page.call("PhonePlugin", "uploadFile",
                "{\"url\":\"answers%2F2024%2Fa1.jpg\",\"localpath\":\"" + file.getPath() + "\"}"));
        assertEquals(10000, answer.getInt("code"));
        String url = new JSONObject(answer.getString("message")).getString("url");
        assertEquals(server + "/oss/exam/answers/2024/a1.jpg", url);
        // The file is read back from the returned url, so the test checks the stored bytes and not
        // just the address.
        try (InputStream in = new URL(url).openStream()) {
            byte[] stored = new byte[(int) file.length() + 1];
            int n = in.read(stored);
            assertArrayEquals(Files.readAllBytes(file.toPath()), Arrays.copyOf(stored, n));
        }

        answer = page.await(page.call("PhonePlugin", "uploadFile",
                "{\"url\":\"answers/gone.jpg\",\"localpath\":\"/no/such/gone.jpg\"}"));
        // A missing local file gives code 20004. The message ends with the failure text that
        // OSSClient raises when the upload path is not a file.
        assertEquals(20004, answer.getInt("code"));
        assertEquals("缺少参数：file not found: /no/such/gone.jpg", answer.getString("message"));
    }
}
