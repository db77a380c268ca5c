/*
 * Tests MainActivity's three entries. H5 opens HydraActivity straight away. QR and camera first
 * request camera and storage permissions and open only when onRequestPermissionsResult reports
 * every permission granted. The camera flow is followed through ShadowActivity.receiveResult: the
 * camera's photo goes to CropActivity, a retake answer reopens the camera, and an OK answer
 * carrying an output path shows a success toast.
 */
package com.iflytek.qiming.intelligentexam;

import static com.iflytek.qiming.intelligentexam.ScreenShadows.device;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.iflytek.qiming.intelligentexam.ui.AnotherTakePhotoActivity;
import com.iflytek.qiming.intelligentexam.ui.CropActivity;
import com.iflytek.qiming.intelligentexam.ui.HydraActivity;
import com.iflytek.qiming.intelligentexam.ui.QRCodeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Collections;

/** The home screen's entries (AppStart shows the screen itself). */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * The order matters, because assertArrayEquals compares this list with the activity's request
     * element by element.
     */
    private static final String[] PERMS = {"android.permission.CAMERA",
            "android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE"};
    /**
     * 0 is PackageManager.PERMISSION_GRANTED, so these results grant all three permissions.
     */
    private static final int[] GRANTED = {0, 0, 0};

    /**
     * Clicks the view, idles the main looper so the click's work runs, then returns the intent the
     * activity started, or null if it started none.
     */
    private static Intent tap(MainActivity activity, int id) {
        activity.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(activity).getNextStartedActivity();
    }

    /** The camera answers one photo; returns the crop screen's intent. */
    private static Intent shoot(ShadowActivity shadow, Intent camera) {
        assertEquals(AnotherTakePhotoActivity.class.getName(), camera.getComponent().getClassName());
        // The camera intent's pic extra names the key under which the result must carry its list
        // of photo paths. This result holds exactly one path.
        shadow.receiveResult(camera, Activity.RESULT_OK, new Intent().putStringArrayListExtra(
                camera.getStringExtra("pic"), new ArrayList<>(Collections.singletonList("/photos/p1.jpg"))));
        Intent crop = shadow.getNextStartedActivityForResult().intent;
        assertEquals(CropActivity.class.getName(), crop.getComponent().getClassName());
        return crop;
    }

    @Test
    public void h5OpensHostScannerAndCameraAskPermissionsFirstCameraEndsInCropAndToast() {
        // Camera permission starts out not granted here, so the QR and camera taps have to ask for
        // it first.
        Application app = device(false);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowActivity shadow = shadowOf(activity);
        assertEquals(HydraActivity.class.getName(), tap(activity, R.id.tv_to_h5).getComponent().getClassName());

        // 未授权：先申请相机与存储权限，拒绝则什么也不打开
        tap(activity, R.id.tv_qr);
        assertArrayEquals(PERMS, shadow.getLastRequestedPermission().requestedPermissions);
        // One denied permission out of three is enough for nothing to open.
        activity.onRequestPermissionsResult(0, PERMS, new int[]{PackageManager.PERMISSION_DENIED, 0, 0});
        assertNull(shadow.getNextStartedActivity());
        activity.onRequestPermissionsResult(0, PERMS, GRANTED);
        assertEquals(QRCodeActivity.class.getName(), shadow.getNextStartedActivity().getComponent().getClassName());

        tap(activity, R.id.tv_camera);
        assertEquals(1, shadow.getLastRequestedPermission().requestCode);
        // Granting on the shadow application before answering means any permission checks the
        // activity makes against the context also pass.
        shadowOf(app).grantPermissions(PERMS);
        activity.onRequestPermissionsResult(1, PERMS, GRANTED);
        Intent camera = shadow.getNextStartedActivityForResult().intent;

        // 照片进入裁剪页；裁剪页要求重拍则再开相机，裁好则提示成功
        Intent crop = shoot(shadow, camera);
        assertEquals("/photos/p1.jpg", crop.getStringExtra(CropActivity.INPUT_PATH));
        // A retake answer must reopen the camera for a result. shoot checks that by confirming the
        // intent's target is the camera activity.
        shadow.receiveResult(crop, CropActivity.RESULT_RETAKE_PHOTO, null);
        crop = shoot(shadow, shadow.getNextStartedActivityForResult().intent);
        shadow.receiveResult(crop, Activity.RESULT_OK, new Intent()
                .putExtra(CropActivity.OUTPUT_PATH, "/crops/c1.jpg").putExtra(CropActivity.INPUT_PATH, "/photos/p1.jpg"));
        // Only an OK result that carries both the output and input paths is expected to end with
        // this toast.
        assertEquals("图片获取成功", ShadowToast.getTextOfLatestToast());
    }
}
