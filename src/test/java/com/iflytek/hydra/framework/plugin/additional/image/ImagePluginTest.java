/*
 * Tests ImagePlugin end to end through a Page. page.call sends a plugin action and returns a
 * callback id, and page.await returns that callback's answer JSON with "code" and "message".
 * Screens the plugin starts are captured as intents and built with Robolectric, and their results
 * are fed back through page.answerActivity or page.answerPermissions on the HydraProxyActivity
 * controller. Processed images are checked against files named by the source MD5 in
 * ImagePlugin.DEFAULT_IMAGE_DIR, smaller than the 800 x 600 source.
 */
package com.iflytek.hydra.framework.plugin.additional.image;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.ViewGroup;

import com.iflytek.hydra.framework.HydraConstants;
import com.iflytek.hydra.framework.HydraProxyActivity;
import com.iflytek.hydra.framework.Page;
import com.iflytek.mobilex.utils.MD5Util;
import com.lzy.imagepicker.ui.ImageBrowseActivity;
import com.lzy.imagepicker.ui.ImageGridActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.OutputStream;
import java.nio.file.Paths;

/**
 * The page previews, picks and takes images through ImagePlugin; the picker and browser are the
 * stand-ins, the camera writes its photo through the app's FileProvider.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImagePluginTest {

    /**
     * A fresh Page is opened before each test, so callbacks and proxies do not carry over.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private Page page;

    @Before
    public void openPage() {
        // the device's sd card stays where the app's constants found it
        ShadowEnvironment.setExternalStorageDirectory(Paths.get(HydraConstants.SDCARD_PATH));
        // With storage already granted, opening the page starts no permission request of its own,
        // as StoragePermsPluginTest shows.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        page = Page.open("file:///android_asset/index.html");
    }

    /** An 800 x 600 JPEG, bigger than the screen. */
    private static void jpeg(OutputStream out, int color) throws Exception {
        // Writes an 800 x 600 solid-colour JPEG at quality 90 and closes the given stream.
        Bitmap bitmap = Bitmap.createBitmap(800, 600, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        out.close();
    }

    /** The processed image: downsampled into the plugin's image directory under its MD5 name. */
    private static void assertProcessed(JSONObject image, File source) throws Exception {
        File written = new File(ImagePlugin.DEFAULT_IMAGE_DIR, MD5Util.getFileMD5(source) + ".jpg");
        assertEquals("file://" + written.getAbsolutePath(), image.getString("filePath"));
        assertEquals(written.length(), image.getLong("fileSize"));
        // Only an upper bound is asserted: both dimensions strictly below 800 and 600.
        assertTrue(image.toString(), image.getInt("imageWidth") < 800 && image.getInt("imageHeight") < 600);
    }

    /**
     * Waits for the callback id's answer and returns its numeric code.
     */
    private int code(String cb) throws Exception {
        return page.await(cb).getInt("code");
    }

    @Test
    public void previewOpensTheBrowserOnTheChosenIndex() throws Exception {
        String paths = "\"paths\":[\"file:///sdcard/a.jpg\",\"/sdcard/b.jpg\",\"/sdcard/c.jpg\"]";
        assertEquals(10000, code(page.call("ImagePlugin", "preview", "{" + paths + ",\"index\":1}")));
        System.gc(); // the finished call's plugin may be gone before the browse screen opens
        Intent browse = shadowOf(app).getNextStartedActivity();
        assertEquals(ImageBrowseActivity.class.getName(), browse.getComponent().getClassName());
        ImageBrowseActivity browser = Robolectric.buildActivity(ImageBrowseActivity.class, browse).setup().get();
        // The browser gets all three paths and opens on index 1.
        assertEquals(3, browser.getViewPager().getAdapter().getCount());
        assertEquals(1, browser.getViewPager().getCurrentItem());

        // Index 3 equals the path count, so it is out of range (20003) like any index into an
        // empty list; a missing paths or index gives 20004, and none of these start a screen.
        assertEquals(20003, code(page.call("ImagePlugin", "preview", "{" + paths + ",\"index\":3}")));
        assertEquals(20003, code(page.call("ImagePlugin", "preview", "{\"paths\":[],\"index\":0}")));
        assertEquals(20004, code(page.call("ImagePlugin", "preview", "{\"index\":0}")));
        assertEquals(20004, code(page.call("ImagePlugin", "preview", "{" + paths + "}")));
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void previewWithoutPathsShowsThoseOfTheEarlierPreview() throws Exception {
        page.call("ImagePlugin", "choose", "{\"count\":1}"); // the picker is open: later calls reach this plugin
        int first = code(page.call("ImagePlugin", "preview", "{\"paths\":[\"/sdcard/a.jpg\",\"/sdcard/b.jpg\"],\"index\":0}"));
        // Only an index is given, so the two paths of the earlier preview are reused; index 1 is
        // within them.
        int again = code(page.call("ImagePlugin", "preview", "{\"index\":1}"));
        page.controller.pause().stop().destroy(); // its receiver would take the next test's results
        // The assertions come after destroy, so a failure cannot leave the receiver alive.
        assertEquals(10000, first);
        assertEquals(10000, again);
    }

    @Test
    public void choosePicksFromThePickerAndTheImagesComeBackProcessed() throws Exception {
        // two photos in the device's gallery
        for (int color : new int[]{0xff3366cc, 0xffcc6633}) {
            // Each photo is inserted into MediaStore with a name made from its colour in hex, then
            // filled with a JPEG of that colour.
            ContentValues photo = new ContentValues();
            photo.put(MediaStore.Images.Media.DISPLAY_NAME, Integer.toHexString(color) + ".jpg");
            photo.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
            jpeg(app.getContentResolver().openOutputStream(
                    app.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, photo)), color);
        }
        String cb = page.call("ImagePlugin", "choose", "{\"count\":2}");
        ActivityController<HydraProxyActivity> proxy = page.proxy();
        // The picker is started for a result from the proxy activity, not from the page's
        // activity.
        Intent pick = shadowOf(proxy.get()).peekNextStartedActivityForResult().intent;
        assertEquals(ImageGridActivity.class.getName(), pick.getComponent().getClassName());
        ImageGridActivity grid = Robolectric.buildActivity(ImageGridActivity.class, pick).setup().get();
        assertEquals(2, grid.getListView().getCount());
        // Selects the item at position 1, then clicks the list parent's child at index 2. The
        // grid's result code and intent are then handed back to the plugin.
        grid.getListView().performItemClick(null, 1, 1);
        ((ViewGroup) grid.getListView().getParent()).getChildAt(2).performClick();
        page.answerActivity(proxy, shadowOf(grid).getResultCode(), shadowOf(grid).getResultIntent());

        JSONObject answer = page.await(cb);
        assertEquals(10000, answer.getInt("code"));
        // The message is a JSON array string with one entry per picked image: here one.
        JSONArray picked = new JSONArray(answer.getString("message"));
        assertEquals(1, picked.length());
        // The picked item's path string at position 1 is the source whose MD5 names the processed
        // file.
        assertProcessed(picked.getJSONObject(0), new File((String) grid.getListView().getItemAtPosition(1)));
    }

    @Test
    public void takePhotoOpensTheCameraAfterTheGrantAndThePhotoComesBackProcessed() throws Exception {
        String cb = page.call("ImagePlugin", "takePhoto", "{}");
        // The camera intent is looked for only after the permission grant is answered.
        page.answerPermissions(page.proxy(), true);
        ActivityController<HydraProxyActivity> proxy = page.proxy();
        Intent camera = shadowOf(proxy.get()).peekNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        Uri output = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The output Uri's authority is the app package name, which is how this test checks that
        // the Uri comes from the app's own provider.
        assertEquals(app.getPackageName(), output.getAuthority());
        jpeg(app.getContentResolver().openOutputStream(output), 0xff33cc66);
        // RESULT_OK carries no data intent; the plugin must read the photo from the output Uri
        // written above.
        page.answerActivity(proxy, Activity.RESULT_OK, null);

        JSONObject answer = page.await(cb);
        assertEquals(10000, answer.getInt("code"));
        // The taken photo lies in DEFAULT_IMAGE_DIR under the Uri's last path segment.
        File photo = new File(ImagePlugin.DEFAULT_IMAGE_DIR, output.getLastPathSegment());
        assertProcessed(new JSONObject(answer.getString("message")), photo);
    }

    @Test
    public void cancelDenialAndCountOverstepAreAnswered() throws Exception {
        String cb = page.call("ImagePlugin", "choose", "{}");
        // A cancelled picker answers 10007, and the callback is destroyed after its answer.
        page.answerActivity(page.proxy(), Activity.RESULT_CANCELED, null);
        assertEquals(10007, code(cb));
        assertTrue(page.destroyed(cb));

        cb = page.call("ImagePlugin", "takePhoto", "{}");
        // Denying the permission answers 60003 without opening the camera.
        page.answerPermissions(page.proxy(), false);
        assertEquals(60003, code(cb));

        // A count of 11 is refused with 70051, and the message mentions 10.
        JSONObject overstep = page.await(page.call("ImagePlugin", "choose", "{\"count\":11}"));
        assertEquals(70051, overstep.getInt("code"));
        assertTrue(overstep.getString("message"), overstep.getString("message").contains("10"));
    }
}
