/*
 * Tests for CropActivity, always launched the way a real caller would. open builds a plain caller
 * activity, lets one of CropActivity's static starters fire its intent, and then builds
 * CropActivity from that intent. openLoaded also waits until the background decode has shown the
 * picture. The tests tap the rotate, confirm and retake views or send the back key, then read the
 * result code, the result intent and the files on disk. The context, sample JPEG files and polling
 * come from ScreenShadows.
 */
package com.iflytek.qiming.intelligentexam;

import static com.iflytek.qiming.intelligentexam.ScreenShadows.device;
import static com.iflytek.qiming.intelligentexam.ScreenShadows.jpeg;
import static com.iflytek.qiming.intelligentexam.ScreenShadows.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Looper;
import android.view.KeyEvent;

import com.iflytek.qiming.intelligentexam.ui.CropActivity;
import com.iflytek.qiming.intelligentexam.widget.crop.cropper.CropImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBitmapFactory;

import java.io.File;
import java.io.FileWriter;
import java.time.Duration;
import java.util.concurrent.Callable;

/** The crop page. */
@RunWith(RobolectricTestRunner.class)
public class CropActivityTest {

    /**
     * JUnit makes a new instance for each test method, so every test gets its own context from
     * device(true) and its own take_pics folder.
     */
    private final Context app = device(true);
    /**
     * Per the retake test, a photo in this folder is deleted on a normal retake, while a picture
     * stored elsewhere is kept.
     */
    private final File takePics = new File(app.getExternalFilesDir(null), "take_pics");

    private CropActivity open(String path, boolean direct) {
        Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
        if (direct) {
            CropActivity.startActivityForDirect(caller, path, 1);
        } else {
            CropActivity.startActivity(caller, path, 1);
        }
        // getNextStartedActivity returns the intent the static starter fired, so CropActivity
        // receives exactly the extras the caller set. Request code 1 is passed but never checked.
        return Robolectric.buildActivity(CropActivity.class, shadowOf(caller).getNextStartedActivity()).setup().get();
    }

    /** Waits for the decode thread to show the picture and for taps to be accepted. */
    private CropActivity openLoaded(String path, boolean direct) throws Exception {
        CropActivity activity = open(path, direct);
        final CropImageView cropper = activity.findViewById(R.id.cropper_view);
        // A non-null cropped image shows that the first decode has put a bitmap into the cropper.
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return cropper.getCroppedImage() != null;
            }
        });
        // onCreate and onResume each start a decode; wait until the second one has been shown too
        for (int quiet = 0; quiet < 3; ) {
            Thread.sleep(100);
            quiet = shadowOf(Looper.getMainLooper()).isIdle() ? quiet + 1 : 0;
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        }
        return activity;
    }

    @Test
    public void rotatedCropIsWrittenAndReturned() throws Exception {
        File src = jpeg(new File(app.getCacheDir(), "answer.jpg"), 200, 100, Color.RED);
        CropActivity activity = openLoaded(src.getPath(), false);
        // Rotate is tapped before OK so the saved crop reflects the quarter turn. Idling then lets
        // the result and finish take effect.
        activity.findViewById(R.id.iv_rotate).performClick();
        activity.findViewById(R.id.iv_take_ok).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        Intent data = shadowOf(activity).getResultIntent();
        assertEquals(src.getPath(), data.getStringExtra(CropActivity.INPUT_PATH));
        Bitmap crop = BitmapFactory.decodeFile(data.getStringExtra(CropActivity.OUTPUT_PATH));
        // turned a quarter, inset 1% on each side
        assertEquals(98, crop.getWidth(), 1);
        assertEquals(196, crop.getHeight(), 1);
    }

    @Test
    public void retakeDirectAndBackAnswerTheirCodes() throws Exception {
        // This photo is inside take_pics, so a normal retake is expected to delete it.
        File own = jpeg(new File(takePics, "own.jpg"), 80, 60, Color.BLUE);
        CropActivity activity = openLoaded(own.getPath(), false);
        activity.findViewById(R.id.iv_retake).performClick();
        assertEquals(CropActivity.RESULT_RETAKE_PHOTO, shadowOf(activity).getResultCode());
        assertFalse(own.exists());

        // This picture is in the cache folder, outside take_pics, so the same retake must leave it
        // in place.
        File album = jpeg(new File(app.getCacheDir(), "album.jpg"), 80, 60, Color.BLUE);
        activity = openLoaded(album.getPath(), false);
        activity.findViewById(R.id.iv_retake).performClick();
        assertEquals(CropActivity.RESULT_RETAKE_PHOTO, shadowOf(activity).getResultCode());
        assertTrue(album.exists());

        // In direct mode, retake answers RESULT_TAKE_PHOTO instead and keeps the file.
        File direct = jpeg(new File(takePics, "direct.jpg"), 80, 60, Color.BLUE);
        activity = openLoaded(direct.getPath(), true);
        activity.findViewById(R.id.iv_retake).performClick();
        assertEquals(CropActivity.RESULT_TAKE_PHOTO, shadowOf(activity).getResultCode());
        assertTrue(direct.exists());

        activity = openLoaded(direct.getPath(), true);
        // A down and up pair makes a complete back press. It ends with RESULT_CANCELED and deletes
        // nothing.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
        assertTrue(direct.exists());
    }

    @Test
    public void emptyOrUnreadablePathAnswersInvalid() throws Exception {
        // An empty path is rejected during setup itself, so the activity is already finishing
        // without any waiting.
        CropActivity activity = open("", false);
        assertTrue(activity.isFinishing());
        assertEquals(CropActivity.RESULT_INVALID_PATH, shadowOf(activity).getResultCode());

        // A path that names a directory is rejected the same way.
        assertEquals(CropActivity.RESULT_INVALID_PATH, shadowOf(open(app.getCacheDir().getPath(), false)).getResultCode());

        // a file that is not a picture: the decoder refuses it, as a device's does
        ShadowBitmapFactory.setAllowInvalidImageData(false);
        File text = new File(app.getCacheDir(), "note.jpg");
        try (FileWriter out = new FileWriter(text)) {
            out.write("not a picture");
        }
        // This file exists, so rejection only comes from the background decode. That is why the
        // test polls for finishing instead of checking right after setup.
        final CropActivity unreadable = open(text.getPath(), false);
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return unreadable.isFinishing();
            }
        });
        assertEquals(CropActivity.RESULT_INVALID_PATH, shadowOf(unreadable).getResultCode());
    }
}
