/*
 * Shows a live camera preview in a TextureView child and saves the frame on screen as a JPEG file.
 * initCamera builds a new TextureView, normally when the host activity resumes with camera
 * permission. That view's surface callback opens the camera through CameraManager and then resumes
 * the registered CameraPreviewLifeCycle observers, while a pause or loss of the surface closes the
 * camera and destroys them. A SensorController sends focus requests and device angles back to this
 * view, and the angle is written into the saved file's EXIF data. Captures run one at a time on a
 * background thread and report through OnPicTakeListener.
 */
package com.iflytek.qiming.intelligentexam.widget.camera;

import android.Manifest;
import android.app.Activity;
import android.arch.lifecycle.GenericLifecycleObserver;
import android.arch.lifecycle.Lifecycle;
import android.arch.lifecycle.LifecycleOwner;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.TextureView;
import android.widget.FrameLayout;

import com.iflytek.qiming.intelligentexam.utils.CommonUtils;
import com.iflytek.qiming.intelligentexam.utils.PermissionUtils;
import com.iflytek.qiming.intelligentexam.utils.SdCardUtil;
import com.iflytek.qiming.intelligentexam.utils.ToastUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class CameraPreview extends FrameLayout implements Camera.AutoFocusCallback, TextureView.SurfaceTextureListener, GenericLifecycleObserver {
    private static final String TAG = "CameraPreview";
    private TextureView mTextureView;
    private OnPicTakeListener mPicTakeListener;
    /**
     * VERTICAL means the device is held up and HORIZONTAL that it lies roughly flat; only VERTICAL
     * leads to an EXIF rotation tag in setPictureDegreeZero.
     */
    private enum ORIENTATION{
        VERTICAL,
        HORIZONTAL
    }
    private SensorController mSensorController;
    /**
     * Used only for the camera permission check on ON_RESUME; while it is null, a resume never
     * rebuilds the preview.
     */
    private Activity mActivity;
    /**
     * Read each time the surface becomes available, so a new value takes effect from the next
     * camera start.
     */
    private Rect mOutRect;
    private ExecutorService newSingleThreadExecutor;
    private ORIENTATION mOrientation=ORIENTATION.VERTICAL;
    /**
     * Holds the sensor controller only while this view is attached to a window; the camera start
     * and stop paths loop over it.
     */
    private List<CameraPreviewLifeCycle> observers = new ArrayList<>();
    /**
     * Written on the capture thread and read on the caller's thread, hence volatile; it is true
     * from the start of a capture until its result is reported or the camera is left.
     */
    private volatile boolean isTaking = false;
    /**
     * Degrees: 0, 90, 180 or 270. The sensor-angle path and the snapped OrientationEventListener
     * path both write it, so the latest callback wins.
     */
    private int  orientation=0;
    private boolean isPermissionRequesting = false;

    public void setOutRect(Rect rect, Activity activity){
        this.mOutRect = rect;
        this.mActivity = activity;
    }

    /**
     * Swaps any previous TextureView for a fresh one; the camera is opened later, in
     * onSurfaceTextureAvailable, once the new view's surface exists.
     */
    public void initCamera(){
        if (null!=mTextureView){
            this.removeView(mTextureView);
        }
        mTextureView = new TextureView(getContext());
        addView(mTextureView);
        mTextureView.setSurfaceTextureListener(this);
    }

    public CameraPreview(Context context) {
        this(context, null);
    }

    public CameraPreview(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CameraPreview(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        mSensorController = new SensorController(getContext());
        mSensorController.setCameraFocusListener(new SensorController.CameraSensorListener(){
            @Override
            public void onFocus() {
                Log.d(TAG, "focus: ----------");
                CameraManager.focus(CameraPreview.this);
            }

            @Override
            public void onOrientationChange(double x, double y, double z) {
                Log.d(TAG, "onOrientationChange: " +x+"========"+y+"========"+z);
                // x is pitch, y roll and z azimuth, all in degrees. When pitch and roll are both
                // within 45 degrees of level the device lies flat and the azimuth picks the angle,
                // e.g. x=10, y=-20, z=60 gives HORIZONTAL and 180; a value exactly on a boundary,
                // such as z=45, matches no branch and keeps the previous angle.
                if (x<45&&x>-45&&y>-45&&y<45) {
                        mOrientation=ORIENTATION.HORIZONTAL;
                        if (z>-135&&z<-45) {
                            orientation = 0;
                        } else if (z>-45&&z<45) {
                            orientation = 90;
                        } else if (z>45&&z<135) {
                            orientation = 180;
                        } else if ((z<-135&&z>-180)||(z>135&&z<180)) {
                            orientation = 270;
                        }
                } else if (x<45&&x>-45){
                    // Upright with the top tilted sideways: a roll of at least 45 degrees either
                    // way chooses 270 for negative and 90 for positive.
                    mOrientation=ORIENTATION.VERTICAL;
                    if (y<0) {
                        orientation = 270;
                    } else if (y>0) {
                        orientation = 90;
                    }
                } else if (x<-45) {
                    // The remaining cases use pitch alone: below -45 gives 0, between 45 and 90
                    // gives 180, and anything else, such as exactly 45 or -45, gives 0.
                    mOrientation=ORIENTATION.VERTICAL;
                    orientation = 0;
                } else if (x>45&&x<90) {
                    mOrientation=ORIENTATION.VERTICAL;
                    orientation = 180;
                }else {
                    mOrientation=ORIENTATION.VERTICAL;
                    orientation = 0;
                }
            }

            @Override
            public void onOrientationChangeDetectByListener(int degree) {
                    // Sets the angle without touching mOrientation, so the EXIF branch still
                    // follows the sensor path's last flat or upright decision.
                    orientation = degree;
            }
        });
        // Asks for one focus 500 ms after construction, on the looper of the constructing thread,
        // whether or not the sensors have seen the device settle.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                CameraManager.focus(CameraPreview.this);
            }
        }, 500);

    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Touch focus works only while CameraManager.isClosed is false; returning false leaves the
        // event unconsumed for parent views.
        if (!CameraManager.isClosed) {
            int x = (int) event.getX();
            int y = (int) event.getY();

            focusOnTouch(x, y);
        }
        return false;
    }

    /**
     * 聚焦到指定的位置
     */
    private void focusOnTouch(int x, int y) {
        // A 200-pixel square around the touch is mapped from view pixels to the camera's
        // -1000..1000 focus coordinates, e.g. on a 1000x2000 view a touch at (50, 1000) gives
        // (-50, 900, 150, 1100), then (-1100, -100, -700, 100), and after clamping (-1000, -100,
        // -700, 100).
        Rect focusRect = new Rect(x - 100, y - 100, x + 100, y + 100);

        int left = focusRect.left * 2000 / this.getWidth() - 1000;
        int top = focusRect.top * 2000 / this.getHeight() - 1000;
        int right = focusRect.right * 2000 / this.getWidth() - 1000;
        int bottom = focusRect.bottom * 2000 / this.getHeight() - 1000;

        // 限制在(-1000,-1000)到(1000,1000)的范围内
        left = left < -1000 ? -1000 : left;
        top = top < -1000 ? -1000 : top;
        right = right > 1000 ? 1000 : right;
        bottom = bottom > 1000 ? 1000 : bottom;
        focusOnRect(new Rect(left, top, right, bottom));
    }

    /**
     * 指定位置聚焦
     */
    private void focusOnRect(Rect rect) {
        CameraManager.focusOnRect(rect, this);
    }

    public void closeCamera() {
        CameraManager.closeCamera();
    }

    @Override
    protected void onAttachedToWindow() {
        // The sensor controller gets camera start and stop calls, and the host lifecycle is
        // observed, only while this view is attached; a context that is not an AppCompatActivity
        // gets no automatic pause or resume handling.
        observers.add(mSensorController);
        super.onAttachedToWindow();
        if (AppCompatActivity.class.isInstance(getContext())){
            ((AppCompatActivity)getContext()).getLifecycle().addObserver(this);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        observers.remove(mSensorController);
        super.onDetachedFromWindow();
        if (AppCompatActivity.class.isInstance(getContext())){
            ((AppCompatActivity)getContext()).getLifecycle().removeObserver(this);
        }
    }


    @Override
    public void onAutoFocus(boolean success, Camera camera) {
        Log.i(TAG, "onAutoFocus: " + success);
    }

    /**
     * On success the path holds the saved file's path; on failure it holds a user-facing message.
     * Calls made after the frame is grabbed run on the capture thread.
     */
    public interface OnPicTakeListener{
        void onPicTake(boolean success,String path);
    }

    public void setPicTakeListener(OnPicTakeListener picTakeListener) {
        this.mPicTakeListener = picTakeListener;
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        cameraAvilable(surface);
    }

    /**
     * The order matters: the camera is created with mOutRect, bound to this surface and opened,
     * and only then are observers resumed, so sensor-driven focus begins with a running camera. A
     * CameraException only shows a toast, an IOException from binding the surface is only logged,
     * and a CameraPermissionException finishes the host activity.
     */
    private void cameraAvilable(SurfaceTexture surface) {
        Log.i(TAG, "surfaceCreated");
        try {
            //设置显示
            Camera camera = CameraManager.initCamera(getContext(), mOutRect);
            camera.setPreviewTexture(surface);
            CameraManager.openCamera();
            for (CameraPreviewLifeCycle observer : observers) {
                observer.onResume();
            }
        } catch (com.iflytek.qiming.intelligentexam.widget.camera.CameraException e) {
            e.printStackTrace();
            ToastUtils.showShort("相机不可用");
        } catch (IOException e) {
            e.printStackTrace();
        } catch (CameraPermissionException e) {
            e.printStackTrace();
            if (getContext() instanceof Activity) {
                ((Activity) getContext()).finish();
            }
            ToastUtils.showShort("相机不可用，请检查权限");
        }
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
        // With an empty observer list, focus is requested directly; otherwise the observers are
        // resumed again, which registers the sensor listeners anew.
        if (CommonUtils.isEmpty(observers)) {
            CameraManager.focus(this);
        } else {
            for (CameraPreviewLifeCycle observer : observers) {
                observer.onResume();
            }
        }
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        cameraLeave();
        // Returning true lets the TextureView release the SurfaceTexture once the camera is
        // closed.
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {
    }

    @Override
    public void onStateChanged(LifecycleOwner source, Lifecycle.Event event) {
        // ON_PAUSE closes the camera. ON_RESUME rebuilds the preview only when setOutRect supplied
        // an activity and the camera permission is granted.
        if (event == Lifecycle.Event.ON_PAUSE){
            cameraLeave();
        }else if (event == Lifecycle.Event.ON_RESUME){
            if (mActivity!=null) {
                boolean cameraPermission = PermissionUtils.checkPermission(mActivity, Manifest.permission.CAMERA);
                if (cameraPermission) {
                    initCamera();
                } else {
                    ToastUtils.showShort("没有相机权限");
                }
            }
        }
    }

    private void cameraLeave() {
        Log.i(TAG, "cameraLeave");
        // Clearing the flag lets a later takePic start even if a save is still running; the
        // observers' onDestroy stops the sensor controller.
        isTaking = false;
        closeCamera();
        for (CameraPreviewLifeCycle observer : observers) {
            observer.onDestroy();
        }
    }

    void takePic(final String path, final String fileName) {
        // The executor is created on the first capture and then reused, so saves run one after
        // another on one thread; isTaking also drops any request made while a capture is in
        // progress.
        if (null==newSingleThreadExecutor) {
            newSingleThreadExecutor = Executors.newSingleThreadExecutor();
        }
        if (!newSingleThreadExecutor.isShutdown()&&!newSingleThreadExecutor.isTerminated()&&!isTaking) {
            isTaking = true;
            // Note the argument order: takenPic takes the file name first.
            takenPic(fileName, path);
        }
    }

    private void takenPic(String fileName, String path) {
        // Takes the frame shown in the preview, not a camera still picture. A null bitmap, or too
        // little space for its uncompressed byte count, reports failure at once on this thread.
        final Bitmap bitmap = mTextureView.getBitmap();
        if(bitmap == null){
            if(mPicTakeListener!=null){
                mPicTakeListener.onPicTake(false, "拍照生成图片发生异常，请重试哦");
            }
            isTaking = false;
        }else if (!SdCardUtil.canWriteData(bitmap.getByteCount())){
            if(mPicTakeListener!=null){
                mPicTakeListener.onPicTake(false, "存储空间不足，清理内存之后请重试哦");
            }
            isTaking = false;
        }else{
            newSingleThreadExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        // E.g. path exam and name p1 give exam/p1.jpeg; the directory is created
                        // first if it is missing.
                        String newPath = path + File.separator + fileName + ".jpeg";
                        File f = new File(path);
                        if (!f.exists()) {
                            f.mkdirs();
                        }
                        try (FileOutputStream fileOutputStream = new FileOutputStream(newPath)) {
                            // JPEG at quality 80; try-with-resources closes the stream before the
                            // size check below.
                            bitmap.compress(Bitmap.CompressFormat.JPEG, 80, fileOutputStream);
                            fileOutputStream.flush();
                        }

                        // 判断下图片保存有没有异常
                        File targetFile = new File(newPath);
                        // A file that exists but is empty is reported to the listener as a failed
                        // save.
                        if (targetFile.exists() && targetFile.length() == 0){
                            if (mPicTakeListener!=null) {
                                mPicTakeListener.onPicTake(false, "拍照生成图片发生异常，请重试哦");
                                return;
                            }
                        }
                        // EXIF is written only after the JPEG stream is closed, because
                        // ExifInterface reads and then rewrites the saved file.
                        setPictureDegreeZero(newPath);

                        // 通知系统相册刷新
                        getContext().sendBroadcast(new Intent(
                                Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri
                                .parse("file://" + newPath)));

                        if (null!=mPicTakeListener) {
                            mPicTakeListener.onPicTake(true, newPath);
                        }
                    } catch (Exception e) {
                        if (mPicTakeListener!=null) {
                            mPicTakeListener.onPicTake(false, "拍照生成图片发生异常，请重试哦");
                        }
                    } finally {
                        // Runs on every path through the task, so a failed save never blocks later
                        // captures.
                        isTaking = false;
                    }
                }
            });
        }
    }

    /**
     * Only the VERTICAL case writes an orientation tag, mapping 0, 90, 180 and 270 to the matching
     * EXIF constants; any other angle leaves the tag unchanged. saveAttributes rewrites the file,
     * and an IOException here is only logged.
     */
    private void setPictureDegreeZero(String path) {
        try {
            // 从指定路径下读取图片，并获取其EXIF信息
            ExifInterface exifInterface = new ExifInterface(path);
            // 竖直拍摄时按当前方向写入图片的旋转角度
            if (mOrientation==ORIENTATION.VERTICAL){
                if (orientation==0) {
                    exifInterface.setAttribute(ExifInterface.TAG_ORIENTATION,
                            "" + ExifInterface.ORIENTATION_NORMAL);
                } else if (orientation==90) {
                    exifInterface.setAttribute(ExifInterface.TAG_ORIENTATION,
                            "" + ExifInterface.ORIENTATION_ROTATE_90);
                } else if (orientation==180) {
                    exifInterface.setAttribute(ExifInterface.TAG_ORIENTATION,
                            "" + ExifInterface.ORIENTATION_ROTATE_180);
                } else if (orientation==270) {
                    exifInterface.setAttribute(ExifInterface.TAG_ORIENTATION,
                            "" + ExifInterface.ORIENTATION_ROTATE_270);
                }
            }else if (mOrientation==ORIENTATION.HORIZONTAL){
                Integer.parseInt(exifInterface.getAttribute(ExifInterface.TAG_IMAGE_LENGTH));
                Integer.parseInt(exifInterface.getAttribute(ExifInterface.TAG_IMAGE_WIDTH));
            }
            exifInterface.saveAttributes();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Passed straight to CameraManager, with no check of the camera state here.
     */
    void setFlashMode(String flashMode) {
        CameraManager.setFlashMode(flashMode);
    }
}
