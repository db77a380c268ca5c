/*
 * Serves JavaScript image requests: previewing a list of paths, choosing between one and ten
 * images from a gallery grid, and taking a photo with the system camera. choose and takePhoto
 * store the incoming message in mJsMessage, check runtime permissions, and either start the
 * activity at once or request the permissions. When permissions are requested,
 * onRequestPermissionsResult starts the same activity once they are granted. The activity result
 * comes back through onActivityResult, which builds an ImageDisposer job from the returned paths
 * or the saved photo path and submits it to the engine. The disposer reports through callback,
 * which answers the stored message.
 */
package com.iflytek.hydra.framework.plugin.additional.image;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;

import com.iflytek.hydra.framework.HydraConstants;
import com.iflytek.hydra.framework.HydraEngine;
import com.iflytek.hydra.framework.HydraPlugin;
import com.iflytek.hydra.framework.R;
import com.iflytek.hydra.framework.bridge.ErrorMessage;
import com.iflytek.hydra.framework.bridge.JsMessage;
import com.iflytek.hydra.framework.bridge.JsResult;
import com.iflytek.hydra.framework.utils.UriUtil;
import com.iflytek.mobilex.utils.AndroidVersion;
import com.iflytek.mobilex.utils.ScreenUtils;
import com.lzy.imagepicker.ImageDataHolder;
import com.lzy.imagepicker.ImagePicker;
import com.lzy.imagepicker.ui.ImageBrowseActivity;
import com.lzy.imagepicker.ui.ImageGridActivity;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ImagePlugin extends HydraPlugin implements ImageDisposer.CallbackListener {

    /**
     * Photo file names are this pattern plus ".jpg", so they resolve to whole seconds only.
     */
    public static final String DEFAULT_FORMAT = "yyyyMMddHHmmss";

    private static final String PARAM_PATHS = "paths";
    private static final String PARAM_INDEX = "index";
    private static final String PARAM_COUNT = "count";
    private static final String PARAM_LANDSCAPE = "isLandScape";

    /**
     * Default selection limit when no count is given, and also the largest count choose accepts;
     * it is passed as the argument of the IMAGE_COUNT_OVERSTEP error.
     */
    private static final int DEF_MAX_COUNT = 10;
    public static final String DEFAULT_IMAGE_DIR = HydraConstants.ROOT_PATH + "image/";

    private static final String PREFER_KEY_NAME = "cc_image_dir";
    private static final int CAMERA_REQUEST = 10000;
    private static final int PROF_REQUEST = 10001;
    public static final int IMAGE_COUNT_OVERSTEP = 70051;
    private static final int DEF_MAX_SIZE = 2048;

    /**
     * Request codes that onRequestPermissionsResult uses to pick which activity to start once
     * permissions are granted.
     */
    private static final int REQUEST_PERMISSION_CAMERA = 100;
    private static final int REQUEST_PERMISSION_TAKE_PHOTO = 101;
    private static final int REQUEST_PERMISSION_SDCARD= 102;

    /**
     * The message that asynchronous results answer; choose and takePhoto overwrite it, so a later
     * call redirects any pending result to the newer message.
     */
    private JsMessage mJsMessage;
    /**
     * Set by takePhoto before the camera starts, then read by startCameraActivity for the output
     * URI and by handleCameraRequest for processing.
     */
    private String mImageFilePath = null;
    //预览图片路径列表
    private ArrayList<String> mPaths = new ArrayList<>();

    static {
        // Registers the text resource so that sendError with this code can resolve a message.
        ErrorMessage.add(IMAGE_COUNT_OVERSTEP, R.string.croods_image_count_overstep);
    }

    public ImagePlugin(HydraEngine engine) {
        super(engine);

        // The picker is a shared singleton, so every construction reinstalls the loader used by
        // both the grid and browse activities.
        ImagePicker imagePicker = ImagePicker.getInstance();
        imagePicker.setImageLoader(new UILImageLoader());
    }

    private boolean hasPermission(String permission) {
        // Below API 23 permissions are granted at install time, so the check reports true without
        // asking.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M ? true : mContext.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults ) {
        if(REQUEST_PERMISSION_TAKE_PHOTO == requestCode) {
            // The take-photo request asks for camera and then storage; both must be granted, and
            // fewer than two results, such as an interrupted request, count as refusal.
            if (grantResults.length >= 2 && grantResults[0] != PackageManager.PERMISSION_DENIED
                    && grantResults[1] != PackageManager.PERMISSION_DENIED) {
                startCameraActivity();
            } else {
                sendError(mJsMessage, JsResult.NO_CAMERA_PERMISSION);
            }
        } else if(REQUEST_PERMISSION_SDCARD == requestCode) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                startImageGridActivity();
            } else {
                sendError(mJsMessage, JsResult.NO_SDCARD_PERMISSION);
            }
        } else if (REQUEST_PERMISSION_CAMERA == requestCode) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                startCameraActivity();
            } else {
                sendError(mJsMessage, JsResult.NO_CAMERA_PERMISSION);
            }
        }
    }
    /**
     * 预览图片
     * @param jsMessage
     * @throws JSONException
     */
    public void preview(JsMessage jsMessage) throws JSONException {
        JSONObject params = jsMessage.parameters;
        // Paths may be omitted when an earlier call already stored a list, but index is always
        // required.
        if (params.isNull(PARAM_PATHS) && mPaths.isEmpty()) {
            sendError(jsMessage, JsResult.ARGUMENT_MISSING, PARAM_PATHS);
        } else if (params.isNull(PARAM_INDEX)) {
            sendError(jsMessage, JsResult.ARGUMENT_MISSING, PARAM_INDEX);
        } else {
            ArrayList<String> paths = params.isNull(PARAM_PATHS)
                    ? new ArrayList<String>() : parseImagePaths(params.getJSONArray(PARAM_PATHS));
            // A missing or empty array keeps the previously stored list instead of clearing it.
            if (!paths.isEmpty()) {
                mPaths.clear();
                for (String path : paths) {
                    mPaths.add(UriUtil.fromCrossURL(path));
                }
            }
            if (mPaths.isEmpty()) {
                sendError(jsMessage, JsResult.ARGUMENT_VALUE_ERROR, PARAM_PATHS);
            } else {
                int index = params.getInt(PARAM_INDEX);
                // With three stored paths, index 0 to 2 opens the browser and index 3 yields
                // ARGUMENT_VALUE_ERROR.
                if (index >= 0 && index < mPaths.size()) {
                    boolean isLandScape = false;
                    if(!params.isNull(PARAM_LANDSCAPE)){
                        isLandScape = params.getBoolean(PARAM_LANDSCAPE);
                    }
                    startPreviewActivity(mPaths, index, isLandScape);
                    // Success is sent as soon as the browser starts, not when it closes.
                    sendResult(jsMessage, JsResult.success());
                } else {
                    sendError(jsMessage, JsResult.ARGUMENT_VALUE_ERROR, PARAM_INDEX);
                }
            }
        }
    }

    private void startPreviewActivity(ArrayList<String> paths, int index, boolean isLandScape) {
        Intent intent = new Intent(mContext, ImageBrowseActivity.class);
        // The path list goes through the shared ImageDataHolder, while position and orientation
        // travel as intent extras.
        ImageDataHolder.getInstance().saveImages("extra_image_items", paths);
        intent.putExtra("selected_image_position", index);
        intent.putExtra("isLandScape", isLandScape);
        mContext.startActivity(intent);
    }


    private ArrayList<String> parseImagePaths(JSONArray imagePaths) throws JSONException {
        ArrayList<String> paths = new ArrayList<>();
        for (int i = 0; i < imagePaths.length(); i++) {
            String path = imagePaths.getString(i);
            paths.add(path);
        }
        return paths;
    }

    public void choose(final JsMessage jsMessage) {
        mJsMessage = jsMessage;
        JSONObject obj = jsMessage.parameters;
        // A missing or non-integer count leaves the default of 10, because the exception is
        // swallowed.
        int count = DEF_MAX_COUNT;
        try {
            count = obj.getInt(PARAM_COUNT);
        } catch (JSONException e) {

        }
        // A count of 0 or 11, for example, is rejected with IMAGE_COUNT_OVERSTEP carrying 10.
        if (count > 0 && count <= DEF_MAX_COUNT) {
            ImagePicker imagePicker = ImagePicker.getInstance();
            imagePicker.setSelectLimit(count);
            imagePicker.setShowCamera(false);
            if(hasPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)){
                startImageGridActivity();
            } else{
                requestPermissions(REQUEST_PERMISSION_SDCARD,new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE});
            }
        } else {
            sendError(jsMessage, IMAGE_COUNT_OVERSTEP, DEF_MAX_COUNT);
        }
    }

    private void startImageGridActivity(){
        final Intent intent = new Intent(mContext, ImageGridActivity.class);
        // The selection comes back to onActivityResult under PROF_REQUEST.
        startActivityForResult(intent, PROF_REQUEST);
    }

    public void takePhoto(JsMessage jsMessage) {
        mJsMessage = jsMessage;
        String imageDir = getImageDir();
        //创建图片文件
        File file = createPictureFile(imageDir);
        // Null means the image directory neither existed nor could be created.
        if(file == null){
            sendError(jsMessage, JsResult.CREATE_DIR_FAIL, imageDir);
        } else{
            // Before Marshmallow hasPermission always reports true, so the camera is probed by
            // actually opening it.
            if(AndroidVersion.isBeforeMarshmallow() && !hasCameraPermission()){ //m以前是否有opencamera权限
                sendError(jsMessage, JsResult.NO_CAMERA_PERMISSION);
            } else {
                mImageFilePath = file.getAbsolutePath();
                // Bitmask with 1 for camera and 8 for storage: storage only gives 8 and asks just
                // for camera, while both granted gives 9 and opens the camera directly.
                int state = (hasPermission(Manifest.permission.CAMERA) ? 1 : 0) | (hasPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) ? 8 : 0);
                switch(state) {
                    case 0:
                        requestPermissions(REQUEST_PERMISSION_TAKE_PHOTO,new String[]{Manifest.permission.CAMERA,Manifest.permission.WRITE_EXTERNAL_STORAGE});
                        break;
                    case 1:
                        // 相机权限已有，仍走拍照流程以便授权后打开相机
                        requestPermissions(REQUEST_PERMISSION_TAKE_PHOTO,new String[]{Manifest.permission.CAMERA,Manifest.permission.WRITE_EXTERNAL_STORAGE});
                        break;
                    case 8:
                        requestPermissions(REQUEST_PERMISSION_CAMERA,new String[]{Manifest.permission.CAMERA});
                        break;
                    case 9:
                        startCameraActivity();
                        break;
                }
            }
        }
    }

    private void startCameraActivity() {
        Intent intent = new Intent();
        intent.setAction(MediaStore.ACTION_IMAGE_CAPTURE);
        // EXTRA_OUTPUT makes the camera app write the photo to mImageFilePath instead of returning
        // a thumbnail.
        intent.putExtra(MediaStore.EXTRA_OUTPUT,getUriFromFile(this.mContext,new File(mImageFilePath)));
        startActivityForResult(intent, CAMERA_REQUEST);
    }

    private static Uri getUriFromFile(Context context, File file) {
        Uri imageUri;
        // From API 23 a FileProvider content URI is used, with the package name as authority,
        // which must match a provider declared in the manifest; older versions get a plain file
        // URI.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            imageUri = FileProvider.getUriForFile(
                    context,
                    context.getApplicationContext().getPackageName(),
                    file);
        } else {
            imageUri = Uri.fromFile(file);
        }
        return imageUri;
    }

    private File createPictureFile(String dir){
        File imageDir = new File(dir);
        File picFile = null;
        // The name is appended directly to dir, so dir must end with a separator, as
        // DEFAULT_IMAGE_DIR does.
        if(imageDir.exists() || imageDir.mkdirs()){
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat(DEFAULT_FORMAT);
            String timeString = simpleDateFormat.format(new Date());
            String imageName = timeString + ".jpg";
            picFile = new File(dir + imageName);
        }
        return picFile;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Only RESULT_OK or the code 1004 continue; any other result for any request code,
        // including a cancel, answers the stored message with CANCEL, and super is always called
        // afterwards.
        if((resultCode == Activity.RESULT_OK) || (resultCode == 1004)) {
            switch(requestCode) {
                case CAMERA_REQUEST:
                    handleCameraRequest();
                    break;
                case PROF_REQUEST:
                    handleProfRequest(intent);
                    break;
                default:
                    break;
            }
        } else{
            sendError(mJsMessage, JsResult.CANCEL);
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    private String getImageDir() {
        return DEFAULT_IMAGE_DIR;
    }

    private void handleProfRequest(Intent intent) {
        // A null list from the grid is reported through sendResult with ERROR_UNDEF rather than
        // through sendError.
        ArrayList<String> paths = intent.getStringArrayListExtra("extra_result_items");
        if(paths == null){
            sendResult(mJsMessage, JsResult.ERROR_UNDEF, "ImagePlugin choose null paths");
        } else{
            // The grid's original-image flag is passed on, whereas camera photos always pass
            // false.
            boolean isOriginal = intent.getBooleanExtra("isOrigin", false);
            ImageDisposer.DisposeInfo info = new ImageDisposer.DisposeInfo(getImageDir(), isOriginal, paths, this);
            info.setMaxSize(DEF_MAX_SIZE);

            // The screen width and height become the target size for each processed image.
            int[] screenDims = ScreenUtils.getScreenSize(mContext);
            info.setTargetWidth(screenDims[0]);
            info.setTargetHeight(screenDims[1]);
            ImageDisposer disposer = new ImageDisposer(mContext, info);
            // Processing runs on the engine, and its outcome arrives later through callback.
            mEngine.submit(disposer);
        }
    }

    private void handleCameraRequest() {
        ImageDisposer.DisposeInfo info = new ImageDisposer.DisposeInfo(getImageDir(), false, mImageFilePath, this);
        info.setMaxSize(DEF_MAX_SIZE);

        int[] screenDims = ScreenUtils.getScreenSize(mContext);
        info.setTargetWidth(screenDims[0]);
        info.setTargetHeight(screenDims[1]);

        ImageDisposer disposer = new ImageDisposer(mContext, info);
        mEngine.submit(disposer);
    }

    /**
     * Opens the camera and reads and writes its parameters once; any exception marks it unusable,
     * and the camera is released whether or not the probe succeeded.
     */
    private boolean hasCameraPermission(){
        Camera camera = null;
        boolean canUse = true;
        try {
            camera = Camera.open();
            // 读写一次参数，确认相机确实可用
            Camera.Parameters mParameters = camera.getParameters();
            camera.setParameters(mParameters);
        } catch (Exception e) {
            canUse = false;
        }

        if (camera != null) {
            camera.release();
        }
        return canUse;
    }

    @Override
    public void callback(int code, String message) {
        // JsResult.OK goes out as a result, and every other code as an error, both to the stored
        // message.
        if(code == JsResult.OK){
            sendResult(mJsMessage, code, message);
        } else{
            sendError(mJsMessage, code, message);
        }
    }
}
