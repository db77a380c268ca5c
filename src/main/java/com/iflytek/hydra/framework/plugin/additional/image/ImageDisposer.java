/*
 * Prepares picked images for the page as a Runnable: for each path it either describes the file as
 * it is or writes a downscaled, rotation-corrected JPEG, then sends the file details as JSON
 * through the caller's listener. DisposeInfo carries the paths and options, and assembleResponse
 * builds each result from a file on disk. A progress dialog is shown and cancelled through a
 * main-looper Handler, so run can execute on another thread while the dialog stays on the UI
 * thread.
 */
package com.iflytek.hydra.framework.plugin.additional.image;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Handler;
import android.text.TextUtils;

import com.iflytek.hydra.framework.HydraLog;
import com.iflytek.hydra.framework.R;
import com.iflytek.hydra.framework.bridge.JsResult;
import com.iflytek.hydra.framework.utils.UriUtil;
import com.iflytek.mobilex.utils.BitmapUtils;
import com.iflytek.mobilex.utils.FileUtils;
import com.iflytek.mobilex.utils.JsonUtil;
import com.iflytek.mobilex.utils.MD5Util;
import com.iflytek.mobilex.utils.RefUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ImageDisposer implements Runnable {
    private static final String TAG = ImageDisposer.class.getSimpleName();
    private Handler mHandler = null;
    private Context mContext;
    private DisposeInfo mDisposeInfo;
    /**
     * Image format
     */
    public static final String IMAGE_FORMAT = ".jpg";

    /**
     * Listener for callback
     */
    public interface CallbackListener {
        /**
         * Called directly on the thread that runs run, not posted to the main thread; data is
         * JSON, or the directory path when creating it fails.
         */
        public void callback(int code, String data);
    }

    private ProgressDialog mProgressDialog = null;
    /**
     * Whether the dialog was posted from the constructor instead of from run.
     */
    private boolean mDirectShowDialog;

    public static final class DisposeInfo {
        private ArrayList<String> imageItems = null;
        /**
         * A non-empty value selects single-image mode, and the JSON is then one object instead of
         * an array.
         */
        public String imageItem = null;
        private String destinationPath;
        private boolean isOriginal;
        /**
         * Zero or less means saveBitmap applies no size cap.
         */
        private float maxSize = -1;
        /**
         * Both dimensions must be positive for compression; with the default of -1,
         * disposeCompress returns null.
         */
        private int targetWidth = -1;
        private int targetHeight = -1;
        private CallbackListener callbackListener;
        /**
         * When false, an existing output with the same hash-based name is reused instead of being
         * written again.
         */
        private boolean overrideFile = false;

        public DisposeInfo(String destinationPath, boolean isOriginal,
                           String imageItem, CallbackListener callbackListener) {
            this.destinationPath = destinationPath;
            this.isOriginal = isOriginal;
            this.imageItem = imageItem;
            this.callbackListener = callbackListener;
        }

        public DisposeInfo(String destinationPath, boolean isOriginal,
                           ArrayList<String> imageItems, CallbackListener callbackListener) {
            this.destinationPath = destinationPath;
            this.isOriginal = isOriginal;
            this.imageItems = imageItems;
            this.callbackListener = callbackListener;
        }

        public void setMaxSize(float maxSize) {
            this.maxSize = maxSize;
        }

        public void setTargetWidth(int targetWidth) {
            this.targetWidth = targetWidth;
        }

        public void setTargetHeight(int targetHeight) {
            this.targetHeight = targetHeight;
        }

        public void setOverrideFile(boolean overrideFile) {
            this.overrideFile = overrideFile;
        }
    }

    /**
     * Constructor
     */
    public ImageDisposer(Context context, DisposeInfo disposeInfo) {
        this(context, disposeInfo, true);
    }

    /**
     * Constructor
     *
     * @param directShowDialog true: Show dialog before image dispose.false: Show dialog when image
     *       dispose.
     */
    public ImageDisposer(Context context, DisposeInfo disposeInfo, boolean directShowDialog) {
        // Bound to the main looper so dialog work posted from any thread runs on the UI thread.
        mHandler = new Handler(context.getMainLooper());
        mContext = context;
        mDisposeInfo = disposeInfo;
        mDirectShowDialog = directShowDialog;
        if (directShowDialog) {
            showProgressDialog();
        }
    }

    @Override
    public void run() {
        if (!mDirectShowDialog) {
            showProgressDialog();
        }

        boolean isOriginal = mDisposeInfo.isOriginal;
        String destinationPath = mDisposeInfo.destinationPath;

        // Judge destination path valid or not
        if (!isOriginal && !FileUtils.makeDirs(destinationPath)) {
            // Original images are never written, so the directory is needed, and checked, only
            // when compressing.
            mDisposeInfo.callbackListener.callback(JsResult.CREATE_DIR_FAIL, destinationPath);
            destroyLastDialog();
        } else {

            if (!TextUtils.isEmpty(mDisposeInfo.imageItem)) { // 单个图片处理

                Response response;
                if (isOriginal) {
                    response = disposeOriginal(mDisposeInfo.imageItem);
                } else {
                    response = disposeCompress(mDisposeInfo.imageItem);
                }

                if (response == null) {
                    HydraLog.d(TAG, "It could not be happened, after dispose response is null");
                }

                // A null response is still reported with OK.
                mDisposeInfo.callbackListener.callback(JsResult.OK, JsonUtil.toJson(response));
                destroyLastDialog();
            } else {// 多图片处理
                List<Response> responseList = new ArrayList<Response>();

                // imageItems is read only here, when imageItem is empty.
                for (String imageItem : mDisposeInfo.imageItems) {
                    Response response;
                    if (isOriginal) {
                        response = disposeOriginal(imageItem);
                    } else {
                        response = disposeCompress(imageItem);
                    }

                    // Failed items are dropped, so three inputs with one missing file give a
                    // two-element array with nothing marking which input failed.
                    if (response != null) {
                        responseList.add(response);
                    }
                }

                mDisposeInfo.callbackListener.callback(JsResult.OK, JsonUtil.toJson(responseList));

                destroyLastDialog();
            }
        }

    }

    /**
     * According to degree to rotate bitmap
     *
     * @param degree exif信息中的旋转角度
     */
    private Bitmap rotateBitmap(int degree, Bitmap bitmap) {

        // When degree is zero or less the same object is returned, and callers compare references
        // to decide whether to recycle the source.
        Bitmap resultBitmap = null;
        if (degree > 0) {
            // 旋转图片
            resultBitmap = BitmapUtils.rotateBitmap(bitmap, degree);
        } else {
            resultBitmap = bitmap;
        }

        return resultBitmap;
    }

    /**
     * Save bitmap to file.
     */
    private boolean saveBitmap(File destinationFile, Bitmap bitmap) {
        String destinationFilePath = destinationFile.getAbsolutePath();
        float maxSize = mDisposeInfo.maxSize;
        boolean isSuccess = false;

        if (maxSize > 0) {
            // Both branches save as JPEG at quality 90; the size-capped overload is used only when
            // maxSize was set above zero.
            isSuccess = BitmapUtils.saveTo(destinationFilePath, bitmap, 90, maxSize, Bitmap.CompressFormat.JPEG);
        } else {
            isSuccess = BitmapUtils.saveTo(destinationFilePath, bitmap, 90, Bitmap.CompressFormat.JPEG);
        }
        return isSuccess;
    }

    /**
     * Dispose compressed image according to target width and height. This method may generate a new file for
     * compressed image.
     */
    private Response disposeCompress(String imagePath) {
        Response response;

        File imageFile = new File(imagePath);
        if (!imageFile.exists()) {
            HydraLog.d(TAG, "disposeCompress " + imagePath + " is not exist.");
            response = null;
        } else {
            // 压缩图片时,重命名文件.
            String destinationPath = mDisposeInfo.destinationPath;
            // The output is named from the hash of the source file plus .jpg, so the check below
            // can find an earlier result for the same source.
            String md5Value = MD5Util.getFileMD5(imageFile);
            File destinationPathFile = new File(destinationPath, md5Value + IMAGE_FORMAT);
            if (!mDisposeInfo.overrideFile && destinationPathFile.exists()) {
                response = ImageDisposer.assembleResponse(mContext, destinationPathFile);
            } else {
                int targetWidth = mDisposeInfo.targetWidth;
                int targetHeight = mDisposeInfo.targetHeight;
                if (targetWidth > 0 && targetHeight > 0) {
                    // The target is passed as a pixel count, not as separate sides: 800 by 600
                    // gives 480000.
                    int targetPixels = targetWidth * targetHeight;
                    // 设置了宽高,framework必须根据宽高计算出sampleSize
                    int sampleSize = BitmapUtils.computeSampleSize(imagePath, -1, targetPixels);
                    // Get the degree of rotation from exif of image
                    int degree = BitmapUtils.getDegree(imagePath);

                    // With no shrinking and no rotation, nothing is written and the source file
                    // itself is described, so the result path points at the input, not at the
                    // destination folder.
                    if (sampleSize <= 1 && degree <= 0) {
                        response = ImageDisposer.assembleResponse(mContext, imageFile);
                    } else {
                        Bitmap sourceBitmap;
                        Bitmap resultBitmap;

                        BitmapFactory.Options options = new BitmapFactory.Options();
                        options.inJustDecodeBounds = false;
                        // A sample size of 4 decodes a quarter of each side, a sixteenth of the
                        // pixels.
                        options.inSampleSize = sampleSize;

                        sourceBitmap = BitmapFactory.decodeFile(imagePath, options);
                        resultBitmap = rotateBitmap(degree, sourceBitmap);

                        // Recycle the source only if rotation produced a new bitmap; otherwise the
                        // source is the result and is still needed for saving.
                        if (sourceBitmap != resultBitmap) {
                            BitmapUtils.recycle(sourceBitmap);
                        }

                        boolean isSuccess = saveBitmap(destinationPathFile, resultBitmap);
                        // Recycled whether saving worked or not.
                        BitmapUtils.recycle(resultBitmap);
                        if (!isSuccess) {
                            HydraLog.d(TAG, "disposeCompress " + imagePath + " is failed");
                            response = null;
                        } else {
                            response = ImageDisposer.assembleResponse(mContext, destinationPathFile);
                        }
                    }

                } else {
                    HydraLog.d(TAG, "disposeCompress " + imagePath + " but targetWidth&targetHeight is less than 0.");
                    response = null;
                }

            }

        }

        return response;
    }

    /**
     * Create a response according to destination file.
     */
    static Response assembleResponse(Context context, File destinationFile) {
        Response response;
        if (destinationFile != null && destinationFile.exists()) {
            String destinationFilePath = destinationFile.getAbsolutePath();
            response = new Response();
            // The path goes through UriUtil.toCrossURL for the page; the size is in bytes and the
            // time is in milliseconds, as File.lastModified gives it.
            response.setFilePath(UriUtil.toCrossURL(destinationFile));
            response.setFileSize(destinationFile.length());
            response.setModifyTime(destinationFile.lastModified());
            response.setExifInfo(getExifInfo(destinationFilePath));
            // Get image width and height
            int[] size = BitmapUtils.getImageSize(context, Uri.fromFile(destinationFile).toString());
            // getImageSize returns the width at index 0 and the height at index 1.
            response.setImageWidth(size[0]);
            response.setImageHeight(size[1]);
        } else {
            HydraLog.d(TAG, "assembleResponse failed.");
            response = null;
        }

        return response;
    }

    /**
     * Build a response for the original image without loading it into memory.
     *
     * @param imagePath URI-encoded path, decoded before use
     */
    private Response disposeOriginal(String imagePath) {
        // Only this path decodes URI escapes, so %20 becomes a space; disposeCompress uses its
        // path as given.
        imagePath = Uri.decode(imagePath);
        // The original is neither copied nor loaded, and a missing file gives null.
        File targetFile = new File(imagePath);
        return assembleResponse(mContext, targetFile);
    }

    /**
     * Get exif info of image.
     */
    private static Map getExifInfo(String newFilePath) {
        Map<String, String> map = null;
        try {
            ExifInterface exifInterface = new ExifInterface(newFilePath);
            // Reads ExifInterface's private mAttributes field by reflection; any failure,
            // including an unreadable file, is logged and gives null, which the response stores as
            // it is.
            Object object = RefUtil.getValue(exifInterface, "mAttributes");
            map = (Map) object;
        } catch (Exception e) {
            HydraLog.d(TAG, e.getMessage());
        }
        return map;
    }

    /**
     * Show progress dialog
     */
    private void showProgressDialog() {
        mHandler.post(new Runnable() {

            @Override
            public void run() {
                // The null check stops a second post from opening another dialog.
                if (mProgressDialog == null) {
                    mProgressDialog = ProgressDialog.show(mContext, null, mContext
                            .getString(R.string.in_processing));
                }

            }
        });
    }

    /**
     * Destroy ProgressDialog
     */
    private void destroyLastDialog() {
        // Posted to the same Handler as the show, so it runs after a pending show and the dialog
        // does not outlive the task.
        mHandler.post(new Runnable() {

            @Override
            public void run() {
                if (mProgressDialog != null) {
                    mProgressDialog.cancel();
                    mProgressDialog = null;
                }

            }
        });
    }

}
