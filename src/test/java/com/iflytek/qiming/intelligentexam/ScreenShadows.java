package com.iflytek.qiming.intelligentexam;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.os.Environment;
import android.os.Looper;
import android.view.TextureView;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowTextureView;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.concurrent.Callable;

/**
 * The device pieces the screens need under Robolectric: a camera whose opened instance the test
 * can reach, and a preview TextureView that shows {@link FrameTextureView#frame}.
 */
public class ScreenShadows {

    @Implements(Camera.class)
    public static class RecordingCamera extends ShadowCamera {
        public static Camera opened;

        @Implementation
        protected static Camera open() {
            return opened = ShadowCamera.open(0);
        }
    }

    @Implements(TextureView.class)
    public static class FrameTextureView extends ShadowTextureView {
        public static Bitmap frame;

        @Implementation
        protected Bitmap getBitmap() {
            return frame == null ? null : frame.copy(Bitmap.Config.ARGB_8888, true);
        }
    }

    /** A device with a camera and mounted storage, granted (or not) the storage and camera permissions. */
    public static Application device(boolean granted) {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, true);
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        RecordingCamera.opened = null;
        FrameTextureView.frame = null;
        if (granted) {
            shadowOf(app).grantPermissions(Manifest.permission.CAMERA,
                    Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
        return app;
    }

    /** Runs the main looper (and its clock) until the condition holds, for work done on other threads. */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 2000 && !condition.call(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(5);
        }
        if (!condition.call()) {
            throw new AssertionError("condition not reached");
        }
    }

    /** Writes a solid-colour JPEG of the given size. */
    public static File jpeg(File file, int width, int height, int color) throws Exception {
        file.getParentFile().mkdirs();
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return file;
    }
}
