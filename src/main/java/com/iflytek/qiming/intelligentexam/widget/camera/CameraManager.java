/*
 * Keeps one process-wide android.hardware.Camera in a static field and exposes static operations
 * on it. initCamera opens it once if the device reports any camera, and updateParams then
 * configures it. Preview and picture sizes are chosen near the landscape aspect ratio of the
 * screen or of a given rect, and updateParams also sets JPEG output, automatic antibanding and
 * display orientation. Later calls return the same instance until closeCamera releases it and sets
 * isClosed. openCamera and focusOnRect do nothing while isClosed is set, and the other operations
 * do nothing when no camera is open. The overloads that take a CameraPreview delegate to it.
 */
package com.iflytek.qiming.intelligentexam.widget.camera;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.Rect;
import android.hardware.Camera;
import android.hardware.Camera.Size;
import android.util.Log;
import android.view.Display;
import android.view.Surface;
import android.view.WindowManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class CameraManager {

    /**
     * 日志Tag
     */
    private static final String TAG = "CameraManager";

    /**
     * Camera对象实例
     */
    private volatile static Camera sCamera;

    /**
     * Camera是否关闭
     */
    public volatile static boolean isClosed = false;


    /**
     * 初始化Camera
     *
     * @param context 上下文
     * @return Camera实例
     * @throws CameraException Camera硬件异常
     */
    static Camera initCamera(Context context) throws CameraException, CameraPermissionException {
        return initCamera(context, null);
    }

    /**
     * 初始化Camera
     *
     * @param context 上下文
     * @return Camera camera实例
     * @throws CameraException Camera硬件异常
     */
    static Camera initCamera(Context context, Rect r) throws CameraException, CameraPermissionException {
        // An already opened instance is returned unchanged, so r and fresh parameters are ignored
        // on repeat calls.
        if (sCamera != null) {
            return sCamera;
        } else {
            // 验证是否有摄像头
            boolean hasCameraFeature = context.getPackageManager().hasSystemFeature(
                    PackageManager.FEATURE_CAMERA_ANY);
            if (!hasCameraFeature) {
                throw new CameraException("没有相机硬件可以使用");
            }
            // 尝试打开摄像头
            try {
                // Any exception while opening is rethrown as CameraPermissionException, whatever
                // its cause.
                sCamera = Camera.open(); // attempt to get a Camera instance
            } catch (Exception e) {
                e.printStackTrace();
                // Camera is not available (in use or does not exist)
                throw new CameraPermissionException(e.getMessage());
            }
            if (sCamera != null) {
                // 配置摄像头参数
                updateParams(context, sCamera, r);

                isClosed = false;
            }

            return sCamera;
        }
    }

    /**
     * 打开照相机渲染画面
     */
    static void openCamera() {
        if (isClosed) {
            return;
        }
        if (sCamera != null) {
            sCamera.startPreview(); // 开启了才开启预览（打开摄像头可能开启失败）
        }
    }

    /**
     * 更新摄像头参数
     *
     * @param context 上下文
     * @param camera  摄像头实例
     */
    @SuppressLint("NewApi")
    static void updateParams(Context context, Camera camera, Rect rect) {
        Point screenResolution = new Point(); // 屏幕分辨率容器

        // A null rect, or one with zero width or height, falls back to the display's real size,
        // which includes system decorations.
        if (rect != null && rect.width() != 0 && rect.height() != 0) {
            screenResolution.x = rect.width();
            screenResolution.y = rect.height();
        } else {
            // 获取屏幕分辨率
            WindowManager windowManager = (WindowManager) context
                    .getSystemService(Context.WINDOW_SERVICE);
            Display display = windowManager.getDefaultDisplay();
            display.getRealSize(screenResolution);
        }

        Point maxScreenResolution = new Point();
        maxScreenResolution.x = screenResolution.x; // 横屏x坐标
        maxScreenResolution.y = screenResolution.y; // 横屏y坐标

        // Puts the longer side in x so later ratios are landscape: 1080x2340 becomes 2340x1080,
        // about 2.17.
        if (screenResolution.x < screenResolution.y) {
            maxScreenResolution.x = screenResolution.y;
            maxScreenResolution.y = screenResolution.x;
        }

        // 获取摄像头参数
        Camera.Parameters mParams = camera.getParameters();
        // 预览分辨率
        // 获取摄像头支持的PreviewSize列表
        List<Camera.Size> supportedPreviewSizes = mParams
                .getSupportedPreviewSizes();
        Point size = findBestPreviewSizeValue(supportedPreviewSizes,
                maxScreenResolution);

        if (size == null) {
            Point point = new Point();
            point.x = screenResolution.x >> 3 << 3;
            point.y = screenResolution.y >> 3 << 3;
            size = point;
        }
        mParams.setPreviewSize(size.x,
                size.y);

        // 获取包含所有支持的image尺寸的集合：
        List<Camera.Size> sizes = mParams.getSupportedPictureSizes();
        // 选择与横屏分辨率比例最接近的拍照尺寸
        Camera.Size rs = getBestPictureSize(sizes, maxScreenResolution.x, maxScreenResolution.y);
        // The picture size is chosen against the same landscape resolution as the preview.
        mParams.setPictureSize(rs.width, rs.height);

        // 图像格式，在Parameters类中定义
        mParams.setPictureFormat(PixelFormat.JPEG);

        // 防闪烁
        mParams.setAntibanding(Camera.Parameters.ANTIBANDING_AUTO);

        // Sets the display orientation directly on the camera, separate from the parameters
        // applied next.
        initOrientation(context, camera);
        // 设置摄像头参数
        camera.setParameters(mParams);
    }

    /**
     * 更新摄像头参数
     *
     * @param context 上下文
     * @param camera  摄像头实例
     */
    static void updateParams(Context context, Camera camera) {
        updateParams(context, camera, null);
    }

    /**
     * 从给定的预览尺寸列表中，过滤不符合屏幕比例的尺寸，再按面积排序选择最大的一个；没有符合的则取列表中最大的尺寸。
     *
     * @param rawSupportedSizes 支持的预览尺寸列表
     * @param screenResolution  屏幕分辨率
     * @return 选中的预览尺寸
     */
    private static Point findBestPreviewSizeValue(List<Camera.Size> rawSupportedSizes,
                                                  Point screenResolution) {
        // Sorts the caller's list in place by ascending pixel area, so its last element is the
        // largest.
        Collections.sort(rawSupportedSizes, new Comparator<Camera.Size>() {
            public int compare(Camera.Size o1, Camera.Size o2) {
                return o1.width * o1.height - o2.width * o2.height;
            }

        });
        List<Point> points = new ArrayList<>();

        for (Camera.Size size : rawSupportedSizes) {
            int newX = size.width;
            int newY = size.height;

            double scale;
            // Example against 2340x1080 (2.17): 1920x1080 (1.78) differs by 0.39 and is rejected;
            // 2160x1080 (2.0) differs by 0.17 and is kept.
            scale = Math.abs((double) newX / newY
                    - (double) screenResolution.x / screenResolution.y);
            if (scale <= 0.2) {
                points.add(new Point(newX, newY));
            }
        }

        Point point;
        // With no ratio match, the largest supported size by area is used, taken from the end of
        // the sorted list.
        if (points.size() == 0) {
            Camera.Size longestSize = rawSupportedSizes.get(rawSupportedSizes
                    .size() - 1);
            int newX = longestSize.width;
            int newY = longestSize.height;

            point = new Point(newX, newY);
        } else {
            Collections.sort(points, new Comparator<Point>() {

                public int compare(Point o1, Point o2) {
                    return o1.x * o1.y - o2.x * o2.y; // 根据面积进行排序

                }
            });
            // The last point is the largest-area size within the ratio tolerance.
            point = points.get(points.size() - 1);// 取面积最大的那个
        }
        return point;
    }

    /**
     * 从拍照尺寸列表中选择与给定宽高完全一致或比例接近的尺寸
     */
    private static Size getBestPictureSize(List<Size> sizeList, int previewWidth, int previewHeight) {
        // Null or empty input yields null.
        if (sizeList == null || sizeList.size() == 0) {
            return null;
        }
        Collections.sort(sizeList, new Comparator<Size>() {
            public int compare(Size o1, Size o2) {
                return o1.width * o1.height - o2.width * o2.height;
            }
        });

        List<Size> ratioMatches = new ArrayList<Size>();
        float reqRatio = ((float) previewWidth) / previewHeight;

        for (Size size : sizeList) {
            // Because the list is sorted ascending, the first exact width-and-height match is
            // returned at once.
            if (size.height == previewHeight && size.width == previewWidth) {
                return size;
            }
            float curRatio = ((float) size.width) / size.height;
            float ratDelta = Math.abs(reqRatio - curRatio);
            if (ratDelta <= 0.2) {
                ratioMatches.add(size);
            }

        }

        if (ratioMatches.size() == 0) {
            // With one or two sizes, the smallest is used unless previewWidth exceeds its width by
            // more than 1.5 times. Example: 2340 / 1280 = 1.83, so the largest is taken instead.
            if (sizeList.size() == 1 || sizeList.size() == 2) {
                Size size = sizeList.get(0);
                return previewWidth * 1.0f / size.width > 1.5 ? sizeList.get(sizeList.size() - 1) : size;
            }
            // Otherwise the size just above the middle is taken; with 10 sizes that is index 6.
            return sizeList.get(sizeList.size() / 2 + 1);
        } else {
            if (ratioMatches.size() == 1 || ratioMatches.size() == 2) {
                // As in the branch above, but chosen among the ratio matches.
                Size size = ratioMatches.get(0);
                return previewWidth * 1.0f / size.width > 1.5 ? ratioMatches.get(ratioMatches.size() - 1) : size;
            }
            // Example: 5 ratio matches give index 3, the fourth smallest.
            return ratioMatches.get(ratioMatches.size() / 2 + 1);
        }
    }

    /**
     * 初始化slfCamera图片角度（解决部分手机图片角度旋转问题）
     *
     * @param context    上下文
     * @param slfCamera  摄像头实例
     */
    private static void initOrientation(Context context,
                                        Camera slfCamera) {
        Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
        // Reads the sensor mounting orientation of camera id 0.
        Camera.getCameraInfo(0, cameraInfo);

        // 根据预览的角度，调整图片角度
        int cameraOrientation;
        // 获取屏幕旋转角度
        WindowManager wm = (WindowManager) context
                .getSystemService(Context.WINDOW_SERVICE); // 获取窗口服务
        int rotation = wm.getDefaultDisplay().getRotation();

        switch (rotation) {
            case Surface.ROTATION_0:
                cameraOrientation = 0;
                break;
            case Surface.ROTATION_90:
                cameraOrientation = 90;
                break;
            case Surface.ROTATION_180:
                cameraOrientation = 180;
                break;
            case Surface.ROTATION_270:
                cameraOrientation = 270;
                break;
            default:
                cameraOrientation = 0;
        }
        // 旋转图片屏幕角度矫正
        cameraOrientation = (cameraInfo.orientation - cameraOrientation + 360) % 360;
        slfCamera.setDisplayOrientation(cameraOrientation);
    }

    /***
     * 关闭摄像头
     */
    static void closeCamera() {
        // Set first, even when no camera is open, so openCamera and focusOnRect stay no-ops until
        // the next successful initCamera.
        isClosed = true;
        if (sCamera != null) {
            // Focus is cancelled and preview stopped before release; clearing the field makes the
            // next initCamera open a new instance.
            sCamera.cancelAutoFocus();
            sCamera.stopPreview();
            sCamera.release(); // 释放摄像头
            sCamera = null;
        }

    }

    /**
     * 自动对焦
     */
    public static void focus(Camera.AutoFocusCallback autoFocusCallback) {
        if (autoFocusCallback == null || sCamera == null) {
            return;
        }
        try {
            // Failures from autoFocus are logged and not passed to the caller.
            sCamera.autoFocus(autoFocusCallback);
        } catch (Exception e) {
            Log.e(TAG, "自动对焦异常：" + e.getMessage(), e);
        }
    }

    /**
     * 对指定区域自动对焦
     */
    public static void focusOnRect(Rect rect, Camera.AutoFocusCallback autoFocusCallback) {
        if (sCamera == null || isClosed) {
            return;
        }
        Camera.Parameters params = sCamera.getParameters();
        Log.e(TAG, "parameters.getMaxNumFocusAreas() : " + params.getMaxNumFocusAreas());
        // The focus area is set only when the camera supports at least one. The rect is passed as
        // given, and 1000 is the highest weight Camera.Area accepts.
        if (params.getMaxNumFocusAreas() > 0) {
            List<Camera.Area> focusAreas = new ArrayList<>();
            focusAreas.add(new Camera.Area(rect, 1000));
            params.setFocusAreas(focusAreas);
        }
        // Any running focus is cancelled before the new parameters are applied and a new focus
        // cycle starts.
        sCamera.cancelAutoFocus();
        sCamera.setParameters(params);
        try {
            sCamera.autoFocus(autoFocusCallback);
        } catch (Exception e) {
            Log.e(TAG, "自动对焦异常：" + e.getMessage(), e);
        }
    }


    /**
     * 打开/关闭闪光灯
     */
    public static void setFlashMode(String flashMode) {
        if (sCamera != null) {
            Camera.Parameters cameraParameters = sCamera.getParameters();
            List<String> modes = cameraParameters.getSupportedFlashModes();
            if (modes != null) {
                try {
                    // A mode the camera does not list is ignored, and any exception from
                    // setParameters is swallowed.
                    if (modes.contains(flashMode)) {
                        cameraParameters.setFlashMode(flashMode);
                        sCamera.setParameters(cameraParameters);
                    }
                } catch (Exception e) {

                }
            }


        }
    }

    /**
     * 拍照
     */
    public static void takePic(Camera.PictureCallback pictureCallback) {
        if (pictureCallback == null || sCamera == null) {
            return;
        }
        // Only the JPEG callback is given; the shutter and raw callbacks are null.
        sCamera.takePicture(null, null, pictureCallback);
    }

    public static void takePic(CameraPreview preview, String path, String fileName) {
        // Acts through the preview, not through sCamera.
        preview.takePic(path,fileName);
    }

    public static void setFlashMode(CameraPreview preview, String flashMode) {
        preview.setFlashMode(flashMode);
    }


}
