/*
 * Scans a QR code with the back camera: the camera preview is drawn into a TextureView, and every
 * 300 ms a timer on the main thread copies the shown frame as a bitmap and hands it to a single
 * background thread for zxing to decode. The camera is opened in onResume when the texture is
 * ready, or later when onSurfaceTextureAvailable reports it, and is released in onPause or when
 * the texture goes away. The isDecoding flag, shared by both threads, keeps at most one frame in
 * decoding; the first success returns its text to the caller and finishes the page.
 */
package com.iflytek.qiming.intelligentexam.ui;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Handler;
import android.view.TextureView;
import android.view.View;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.iflytek.qiming.intelligentexam.R;
import com.iflytek.qiming.intelligentexam.utils.ToastUtils;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 二维码扫描页: shows the camera preview and decodes the frame on screen with zxing a few times a
 * second. The first code read is answered as RESULT_OK with its text under {@link #RESULT}.
 */
public class QRCodeActivity extends BaseActivity implements TextureView.SurfaceTextureListener {
    public static final String RESULT = "result";
    /**
     * Delay in milliseconds between frame grabs; it is also the first delay after onResume.
     */
    private static final long SCAN_INTERVAL = 300;
    private final Handler mHandler = new Handler();
    private final ExecutorService mDecoder = Executors.newSingleThreadExecutor();
    /**
     * Set on the main thread before a frame is handed off and cleared by the decoder thread on a
     * miss; volatile so each thread sees the other's write.
     */
    private volatile boolean isDecoding;
    private TextureView mPreview;
    private Camera mCamera;

    private final Runnable mScan = new Runnable() {
        @Override
        public void run() {
            scanFrame();
            // Re-posts itself, so scans repeat every SCAN_INTERVAL until onPause removes the
            // callback.
            mHandler.postDelayed(this, SCAN_INTERVAL);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_qrcode);
        mPreview = (TextureView) findViewById(R.id.texture_qr);
        mPreview.setSurfaceTextureListener(this);
        findViewById(R.id.iv_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // BaseActivity closes the page when a permission is missing
        if (isFinishing()) {
            return;
        }
        // If the texture is not ready yet, onSurfaceTextureAvailable opens the camera instead.
        if (mPreview.isAvailable()) {
            openCamera(mPreview.getSurfaceTexture());
        }
        mHandler.postDelayed(mScan, SCAN_INTERVAL);
    }

    @Override
    protected void onPause() {
        super.onPause();
        mHandler.removeCallbacks(mScan);
        releaseCamera();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Interrupts a decode that is still running; no new frames are queued, since onPause has
        // already stopped the timer.
        mDecoder.shutdownNow();
    }

    private void openCamera(SurfaceTexture surface) {
        // Both onResume and onSurfaceTextureAvailable may call this; the guard keeps the camera
        // from being opened twice.
        if (mCamera != null) {
            return;
        }
        try {
            // null when the device has no back camera
            mCamera = Camera.open();
            mCamera.setDisplayOrientation(90);
            mCamera.setPreviewTexture(surface);
            mCamera.startPreview();
        } catch (Exception e) {
            // A null from Camera.open fails at the next call and lands here as well, so the page
            // closes with a hint.
            releaseCamera();
            ToastUtils.showShort("相机不可用，请检查权限");
            finish();
        }
    }

    private void releaseCamera() {
        if (mCamera != null) {
            mCamera.stopPreview();
            mCamera.release();
            mCamera = null;
        }
    }

    /**
     * Hands the frame on screen to the decoder thread unless it is still busy with the last one.
     */
    private void scanFrame() {
        if (isDecoding || mCamera == null) {
            return;
        }
        // Copies what the TextureView shows right now; null when it has nothing to draw.
        final Bitmap frame = mPreview.getBitmap();
        if (frame == null) {
            return;
        }
        isDecoding = true;
        mDecoder.execute(new Runnable() {
            @Override
            public void run() {
                final String text = decode(frame);
                if (text == null) {
                    // Only a miss clears the flag; after a hit the page is finishing, so later
                    // timer ticks return early at the check above.
                    isDecoding = false;
                    return;
                }
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        setResult(RESULT_OK, new Intent().putExtra(RESULT, text));
                        finish();
                    }
                });
            }
        });
    }

    /**
     * The text of the QR code in the frame; null when none is found.
     */
    private static String decode(Bitmap frame) {
        int width = frame.getWidth(), height = frame.getHeight();
        int[] pixels = new int[width * height];
        frame.getPixels(pixels, 0, width, 0, 0, width, height);
        // The pixels are already copied, so the frame bitmap, which only this method holds, is
        // freed before the slow decode.
        frame.recycle();
        try {
            return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                    new RGBLuminanceSource(width, height, pixels)))).getText();
        } catch (ReaderException e) {
            // NotFoundException, ChecksumException and FormatException all extend ReaderException,
            // so any unreadable frame counts as no code.
            return null;
        }
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        if (!isFinishing()) {
            openCamera(surface);
        }
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        releaseCamera();
        // Returning true lets the TextureView release the SurfaceTexture itself.
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {
    }
}
