/*
 * Tests ImageDisposer on an 800 x 600 solid-colour JPEG written to the activity's cache directory
 * before each test. The listener stores the last callback as "code:data" in a one-slot array. The
 * run helper runs the disposer on the test thread, drains the main looper, requires code 10000 and
 * parses the rest as the JSON array of processed images.
 */
package com.iflytek.hydra.framework.plugin.additional.image;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Looper;

import com.iflytek.mobilex.utils.MD5Util;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImageDisposerTest {

    private Activity activity;
    private File source;
    /**
     * A one-element array lets the anonymous listener write its answer; each callback overwrites
     * the previous one.
     */
    private final String[] answer = new String[1];
    private final ImageDisposer.CallbackListener listener = new ImageDisposer.CallbackListener() {
        @Override
        public void callback(int code, String data) {
            answer[0] = code + ":" + data;
        }
    };

    @Before
    public void setUp() throws Exception {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        source = new File(activity.getCacheDir(), "big.jpg");
        Bitmap bitmap = Bitmap.createBitmap(800, 600, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xff3366cc);
        FileOutputStream out = new FileOutputStream(source);
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        out.close();
    }

    private JSONArray run(ImageDisposer.DisposeInfo info) throws Exception {
        new ImageDisposer(activity, info).run();
        // Idling the main looper delivers any callback posted there before answer is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(answer[0], answer[0].startsWith("10000:"));
        // substring(6) skips the six characters of "10000:", leaving the JSON array.
        return new JSONArray(answer[0].substring(6));
    }

    @Test
    public void largeJpegIsDownsampledUnderItsMd5Name() throws Exception {
        File dest = new File(activity.getCacheDir(), "out");
        // The second path points at a file that does not exist, so it must be dropped from the
        // result rather than fail the whole run.
        ImageDisposer.DisposeInfo info = new ImageDisposer.DisposeInfo(dest.getAbsolutePath(), false,
                new ArrayList<String>(Arrays.asList(source.getAbsolutePath(),
                        new File(dest, "missing.jpg").getAbsolutePath())), listener);
        // 200 x 150 is exactly a quarter of 800 x 600 in each dimension, with the same aspect
        // ratio, and the result reports exactly 200 and 150.
        info.setTargetWidth(200);
        info.setTargetHeight(150);
        JSONArray list = run(info);
        assertEquals("the missing file is dropped", 1, list.length());
        JSONObject result = list.getJSONObject(0);
        File written = new File(dest, MD5Util.getFileMD5(source) + ".jpg");
        assertTrue(written.exists());
        assertEquals("file://" + written.getAbsolutePath(), result.getString("filePath"));
        assertEquals(written.length(), result.getLong("fileSize"));
        assertEquals(200, result.getInt("imageWidth"));
        assertEquals(150, result.getInt("imageHeight"));
    }

    @Test
    public void originalModeReportsTheFileAsItIs() throws Exception {
        // With no destination and original mode on, the source's own size and its 800 x 600
        // dimensions are reported unchanged.
        ImageDisposer.DisposeInfo info = new ImageDisposer.DisposeInfo(null, true,
                new ArrayList<String>(Arrays.asList(source.getAbsolutePath())), listener);
        JSONObject result = run(info).getJSONObject(0);
        assertEquals(source.length(), result.getLong("fileSize"));
        assertEquals(800, result.getInt("imageWidth"));
        assertEquals(600, result.getInt("imageHeight"));
    }
}
