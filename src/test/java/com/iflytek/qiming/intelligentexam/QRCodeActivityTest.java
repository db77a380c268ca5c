/*
 * Checks that the QR scan page returns the text of a code in its camera preview. The ScreenShadows
 * shadows record the camera the page opens and make the preview TextureView return whatever bitmap
 * FrameTextureView.frame holds. The test fires the surface callback itself, shows a blank frame
 * for a while and checks that the page keeps scanning. It then shows a frame with a rendered QR
 * code and waits until the page finishes with the decoded text as its result.
 */
package com.iflytek.qiming.intelligentexam;

import static com.iflytek.qiming.intelligentexam.ScreenShadows.device;
import static com.iflytek.qiming.intelligentexam.ScreenShadows.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.SurfaceTexture;
import android.os.Looper;
import android.view.TextureView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.iflytek.qiming.intelligentexam.ui.QRCodeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.concurrent.Callable;

/** The scan page answers the text of the QR code the camera sees. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ScreenShadows.RecordingCamera.class, ScreenShadows.FrameTextureView.class})
public class QRCodeActivityTest {

    @Test
    public void frameWithQrCodeAnswersItsText() throws Exception {
        // Grants the camera and clears the recorded camera and frame left from earlier tests.
        device(true);
        final QRCodeActivity activity = Robolectric.buildActivity(QRCodeActivity.class).setup().get();
        TextureView preview = activity.findViewById(R.id.texture_qr);
        // Calls the listener by hand; opening the camera and starting the preview follow from
        // this, and RecordingCamera.opened records the camera.
        preview.getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(0), 300, 300);
        assertTrue(shadowOf(ScreenShadows.RecordingCamera.opened).isPreviewing());

        // a frame without a code: the page keeps scanning
        ScreenShadows.FrameTextureView.frame = Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888);
        ScreenShadows.FrameTextureView.frame.eraseColor(Color.WHITE);
        // Five rounds of 300 ms on the main clock plus short real sleeps give the scan loop time
        // to try and fail on the white frame.
        for (int i = 0; i < 5; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
            Thread.sleep(50);
        }
        assertFalse(activity.isFinishing());

        BitMatrix code = new QRCodeWriter().encode("EXAM-2024-0042", BarcodeFormat.QR_CODE, 300, 300);
        Bitmap frame = Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888);
        for (int y = 0; y < 300; y++) {
            for (int x = 0; x < 300; x++) {
                // Each set bit of the 300×300 matrix becomes a black pixel, and each clear bit a
                // white one.
                frame.setPixel(x, y, code.get(x, y) ? Color.BLACK : Color.WHITE);
            }
        }
        ScreenShadows.FrameTextureView.frame = frame;
        // Decoding happens away from the test thread, so the test polls until the page finishes.
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return activity.isFinishing();
            }
        });
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals("EXAM-2024-0042", shadowOf(activity).getResultIntent().getStringExtra(QRCodeActivity.RESULT));
    }
}
