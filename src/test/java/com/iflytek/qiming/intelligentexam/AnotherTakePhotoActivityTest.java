/*
 * Drives AnotherTakePhotoActivity under Robolectric, using shadows from ScreenShadows that record
 * the opened Camera and supply TextureView frames. start builds each activity with setup and
 * records its controller, so leave can run every one of them to destroyed. The page takes its
 * result key from the pic extra. Saved pictures are seeded in the pics preferences as a count
 * under nums and a path under pic_0, and the result list returns them ahead of new pictures. Tests
 * then click views and check the result intent, toasts and camera state.
 */
package com.iflytek.qiming.intelligentexam;

import static com.iflytek.qiming.intelligentexam.ScreenShadows.device;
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
import android.graphics.SurfaceTexture;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.net.ConnectivityManager;
import android.view.TextureView;
import android.view.View;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.iflytek.qiming.intelligentexam.ui.AnotherTakePhotoActivity;
import com.iflytek.qiming.intelligentexam.widget.imageselector.ImageSelectorActivity;
import com.iflytek.qiming.intelligentexam.widget.imageselector.constant.Constants;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

/** The camera page. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ScreenShadows.RecordingCamera.class, ScreenShadows.FrameTextureView.class})
public class AnotherTakePhotoActivityTest {

    // Holds every controller a test started, including the second activity some tests open, so
    // leave can destroy them all.
    private final List<ActivityController<?>> started = new ArrayList<>();

    private ActivityController<AnotherTakePhotoActivity> start(Intent intent) {
        // setup carries the activity through create, start, resume and visible, so views exist and
        // onCreate's checks have run when get returns.
        ActivityController<AnotherTakePhotoActivity> controller =
                Robolectric.buildActivity(AnotherTakePhotoActivity.class, intent).setup();
        started.add(controller);
        return controller;
    }

    private ActivityController<AnotherTakePhotoActivity> start(String key) {
        return start(new Intent(device(true), AnotherTakePhotoActivity.class).putExtra("pic", key));
    }

    /** Leaving the page releases the camera, which CameraManager keeps for the whole process. */
    @After
    public void leave() {
        for (ActivityController<?> controller : started) {
            controller.pause().stop().destroy();
        }
    }

    /** One picture kept from an earlier visit, as the page stores them. */
    private static Context savedPicture(Context app) {
        // commit writes the values synchronously, so they are stored before the activity is
        // started.
        app.getSharedPreferences("pics", Context.MODE_PRIVATE).edit()
                .putInt("nums", 1).putString("pic_0", "/saved/old.jpg").commit();
        return app;
    }

    /** Plays the system handing the preview its surface. */
    private static void surfaceReady(Activity activity) {
        ViewGroup preview = activity.findViewById(R.id.preview_view);
        // The page's TextureView is the first child of preview_view. Handing it a 40 by 30 surface
        // is what starts the camera preview, as the assertion after the call shows.
        TextureView texture = (TextureView) preview.getChildAt(0);
        texture.getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(0), 40, 30);
    }

    @Test
    public void shutterSavesJpegAndReturnsItWithSavedPictures() throws Exception {
        savedPicture(device(true));
        final AnotherTakePhotoActivity activity = start("k").get();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.rl_bottom).getVisibility());
        surfaceReady(activity);
        assertTrue(shadowOf(ScreenShadows.RecordingCamera.opened).isPreviewing());

        // no frame to grab yet: the page says so and stays
        activity.findViewById(R.id.iv_take_photo).performClick();
        // Advancing the looper 600 ms lets the failed attempt finish and show its toast.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertEquals("拍照生成图片发生异常，请重试哦", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());

        // Once the shadow TextureView has a 40 by 30 frame, the shutter can save it, and waitFor
        // polls until the page finishes.
        ScreenShadows.FrameTextureView.frame = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        activity.findViewById(R.id.iv_take_photo).performClick();
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return activity.isFinishing();
            }
        });
        Intent data = shadowOf(activity).getResultIntent();
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        // The result list sits under the key passed as pic. The saved picture comes first, then
        // the new shot: a file under take_pics in the external files dir whose width, 40, matches
        // the frame.
        ArrayList<String> pics = data.getStringArrayListExtra("k");
        assertEquals("/saved/old.jpg", pics.get(0));
        File shot = new File(pics.get(1));
        assertEquals(new File(activity.getExternalFilesDir(null), "take_pics"), shot.getParentFile());
        assertEquals(40, BitmapFactory.decodeFile(shot.getPath()).getWidth());
    }

    @Test
    public void albumOpensSelectorAndChosenPathsComeBack() {
        savedPicture(device(true));
        AnotherTakePhotoActivity activity = start("k").get();
        activity.findViewById(R.id.tv_album).performClick();
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(ImageSelectorActivity.class.getName(), picker.getComponent().getClassName());
        // The selector opens in multi-select mode but with a limit of 1.
        assertFalse(picker.getBooleanExtra(Constants.IS_SINGLE, true));
        assertEquals(1, picker.getIntExtra(Constants.MAX_SELECT_COUNT, 0));

        // The chosen path is appended after the saved one, and the page finishes with that list.
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent()
                .putStringArrayListExtra("select_result", new ArrayList<>(Arrays.asList("/album/a.jpg"))));
        assertTrue(activity.isFinishing());
        assertEquals(Arrays.asList("/saved/old.jpg", "/album/a.jpg"),
                shadowOf(activity).getResultIntent().getStringArrayListExtra("k"));

        // an empty choice closes the page without an answer
        activity = start("k").get();
        activity.findViewById(R.id.tv_album).performClick();
        picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent()
                .putStringArrayListExtra("select_result", new ArrayList<String>()));
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
    }

    @Test
    public void deleteClearsSavedList() throws Exception {
        final Context app = savedPicture(device(true));
        AnotherTakePhotoActivity activity = start("k").get();
        // Delete hides the bottom bar at once, but nums leaves the preferences later, hence the
        // polling. tv_explain then returns an empty list.
        activity.findViewById(R.id.ll_delete).performClick();
        assertEquals(View.GONE, activity.findViewById(R.id.rl_bottom).getVisibility());
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !app.getSharedPreferences("pics", Context.MODE_PRIVATE).contains("nums");
            }
        });
        activity.findViewById(R.id.tv_explain).performClick();
        assertTrue(shadowOf(activity).getResultIntent().getStringArrayListExtra("k").isEmpty());
    }

    @Test
    public void flashTogglesTorchAndSwapsIcon() {
        AnotherTakePhotoActivity activity = start("k").get();
        surfaceReady(activity);
        Camera camera = ScreenShadows.RecordingCamera.opened;
        Camera.Parameters params = camera.getParameters();
        // Only off and torch are supported, so the flash button alternates between those two.
        shadowOf(params).setSupportedFlashModes(Camera.Parameters.FLASH_MODE_OFF, Camera.Parameters.FLASH_MODE_TORCH);
        camera.setParameters(params);
        ImageView flash = activity.findViewById(R.id.iv_flash);

        flash.performClick();
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, camera.getParameters().getFlashMode());
        // Torch on tints the icon (255, 214, 0) and off tints it (117, 117, 117).
        assertEquals(Color.rgb(255, 214, 0), iconColor(flash));
        flash.performClick();
        assertEquals(Camera.Parameters.FLASH_MODE_OFF, camera.getParameters().getFlashMode());
        assertEquals(Color.rgb(117, 117, 117), iconColor(flash));
    }

    private static int iconColor(ImageView view) {
        // Samples the top-left pixel. The cast requires the drawable to be a BitmapDrawable; any
        // other type throws ClassCastException.
        return ((BitmapDrawable) view.getDrawable()).getBitmap().getPixel(0, 0);
    }

    @Test
    public void withoutKeyBarAndButtonsHide() {
        device(true);
        // A plain activity launches the page through AnotherTakePhotoActivity.start, which
        // supplies no pic key. The intent it started is then run here.
        Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
        AnotherTakePhotoActivity.start(caller);
        Activity activity = start(shadowOf(caller).getNextStartedActivity()).get();
        // Without a key, the bottom bar and all three capture buttons are gone, yet the page stays
        // open.
        for (int id : new int[]{R.id.rl_bottom, R.id.iv_take_photo, R.id.tv_album, R.id.iv_flash}) {
            assertEquals(View.GONE, activity.findViewById(id).getVisibility());
        }
        assertFalse(activity.isFinishing());
    }

    @Test
    public void missingPermissionOrNetworkClosesWithToast() {
        // With device(false), the page finishes at once with the permission toast. Next,
        // device(true) with no active network finishes it with the network toast.
        Activity activity = start(new Intent(device(false), AnotherTakePhotoActivity.class).putExtra("pic", "k")).get();
        assertTrue(activity.isFinishing());
        assertTrue(ShadowToast.showedToast("权限被禁止，影响功能使用哦"));

        ConnectivityManager cm = (ConnectivityManager) device(true).getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);
        activity = start("k").get();
        assertTrue(activity.isFinishing());
        assertEquals("网络连接不可用，请检查网络设置", ShadowToast.getTextOfLatestToast());
    }
}
