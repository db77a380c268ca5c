/*
 * Gives the Hydra web layer QR scanning, photo capture with gray conversion and cropping, image
 * preview and file upload. goToQR and goToCamera store their JsMessage in mJsMessage under the
 * activity request code, make sure permissions are held, and start activities through a
 * HydraProxyActivity wrapper. onActivityResult moves the photo flow on step by step: camera
 * result, then gray copy, then crop, then a reply to the stored camera message. A retake result
 * loops back to the camera. Permission results restart the pending action from its stored message,
 * so the message must be stored before the permission check.
 */
package com.iflytek.qiming.intelligentexam.plugin;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.support.annotation.IntRange;
import android.util.SparseArray;

import com.alibaba.fastjson.JSONObject;
import com.alibaba.sdk.android.oss.model.PutObjectResult;
import com.iflytek.hydra.framework.HydraEngine;
import com.iflytek.hydra.framework.HydraPlugin;
import com.iflytek.hydra.framework.HydraProxyActivity;
import com.iflytek.hydra.framework.bridge.JsMessage;
import com.iflytek.hydra.framework.bridge.JsResult;
import com.iflytek.qiming.intelligentexam.global.ExamApplication;
import com.iflytek.qiming.intelligentexam.ui.AnotherTakePhotoActivity;
import com.iflytek.qiming.intelligentexam.ui.CropActivity;
import com.iflytek.qiming.intelligentexam.ui.PreviewForH5Activity;
import com.iflytek.qiming.intelligentexam.ui.QRCodeActivity;
import com.iflytek.qiming.intelligentexam.utils.AliFileServiceUtil;
import com.iflytek.qiming.intelligentexam.utils.FileUtil;
import com.iflytek.qiming.intelligentexam.utils.ImageUtil;
import com.iflytek.qiming.intelligentexam.utils.PermissionUtils;
import com.iflytek.qiming.intelligentexam.utils.ToastUtils;
import com.iflytek.qiming.intelligentexam.widget.imageselector.entry.Image;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class PhonePlugin extends HydraPlugin {

    /**
     * Permission codes 998 and 999 are kept apart from the activity request codes so the two kinds
     * of result cannot be confused.
     */
    private int REQUEST_CODE_PERMISSION_QR = 998;
    private int REQUEST_CODE_PERMISSION_CAMERA = 999;
    /**
     * Activity request codes; they are also the keys under which pending messages are kept in
     * mJsMessage.
     */
    private static final int REQUEST_CODE_QR = 103;
    private static final int REQUEST_CODE_ANOTHERTAKEPHOTO = 101;
    private static final int REQUEST_CODE_CROP = 102;
    private ArrayList<String> mPicList;
    /**
     * Sent as the "pic" extra and used again to read the returned path list.
     */
    private String mPicListKey = "Hydra";
    private static String[] PERMISSIONS_NEED = {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.CAMERA};
    /**
     * Only one pending message is held per request code, so a second call before a result replaces
     * the first one.
     */
    private SparseArray<JsMessage> mJsMessage = new SparseArray<>();
    private int flag = 0;

    public PhonePlugin(HydraEngine engine) {
        super(engine);
    }

    public void goToQR(JsMessage jsMessage) {
        // Stored before the check so that onRequestPermissionsResult can find the message after a
        // permission round trip.
        mJsMessage.put(REQUEST_CODE_QR, jsMessage);

        // An empty list means nothing was missing; otherwise the missing permissions have already
        // been requested, and the QR screen starts later from onRequestPermissionsResult.
        if (this.checkAllNeedPermissions(REQUEST_CODE_PERMISSION_QR, PERMISSIONS_NEED).isEmpty())
            _goToQR(jsMessage);

    }

    public void goToCamera(JsMessage jsMessage) {
        mJsMessage.put(REQUEST_CODE_ANOTHERTAKEPHOTO, jsMessage);
        if (this.checkAllNeedPermissions(REQUEST_CODE_PERMISSION_CAMERA, PERMISSIONS_NEED).isEmpty())
            _goToCamera(jsMessage);
    }

    public void uploadFile(JsMessage jsMessage) {
        String objectkey = "";
        String localpath = "";

        try {
            // The url parameter is URL-decoded and used as the storage object key; a missing
            // parameter answers ARGUMENT_MISSING and stops here.
            objectkey = Uri.decode(jsMessage.parameters.getString("url"));
            localpath = jsMessage.parameters.getString("localpath");
        } catch (JSONException e) {
            e.printStackTrace();
            sendError(jsMessage, JsResult.ARGUMENT_MISSING, e.getMessage());
            return;
        }
        ossUploadFile(localpath, objectkey, jsMessage);

    }

    /**
     * 前往预览页控制.
     *
     * @param jsMessage the js message
     */
    public void goToPreviewImage(JsMessage jsMessage) {
        ArrayList<Image> paths = null;
        int index = 0;
        // On a JSON error the preview still opens: if "list" is missing, paths stays null and
        // index stays 0; if only "index" is missing, the parsed list opens at 0.
        try {
            paths = parseImagePaths(jsMessage.parameters.getJSONArray("list"));
            index = jsMessage.parameters.getInt("index");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        PreviewForH5Activity.openActivity(mEngine.getWebViewContainer().getActivity(), paths, index);
    }

    private ArrayList<Image> parseImagePaths(JSONArray imagePaths) throws JSONException {
        ArrayList<Image> paths = new ArrayList<>();
        for (int i = 0; i < imagePaths.length(); i++) {
            String path = imagePaths.getString(i);
            // Each path becomes an Image with the current time and a name such as "index0",
            // "index1", following its position.
            paths.add(new Image(path, System.currentTimeMillis(), "index" + i));
        }
        return paths;
    }

    private void _goToQR(JsMessage jsMessage) {
        Intent mIntent = new Intent(mContext, QRCodeActivity.class);
        // Goes through the overridden startActivityForResult, so it runs via HydraProxyActivity.
        startActivityForResult(mIntent, REQUEST_CODE_QR);
    }

    private void _goToCamera(JsMessage jsMessage) {
        Intent starter = new Intent(mContext, AnotherTakePhotoActivity.class);
        starter.putExtra("pic", mPicListKey);
        startActivityForResult(starter, REQUEST_CODE_ANOTHERTAKEPHOTO);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // The QR branch checks only for data, not resultCode, and answers the stored QR message
        // with the "result" extra.
        if (requestCode == REQUEST_CODE_QR &&  data != null) {
            JSONObject jsonobject = new JSONObject();
            jsonobject.put("result", data.getStringExtra("result"));
            sendResult(mJsMessage.get(REQUEST_CODE_QR), JsResult.OK, jsonobject.toJSONString());
        }else if (requestCode == REQUEST_CODE_CROP && data != null) {
            String output_path = data.getStringExtra("output_path");
            data.getStringExtra("input_path");
            String url = "";
            try {
                // The url comes from the original goToCamera message; if that parameter is
                // missing, "" is returned with the local path.
                url = mJsMessage.get(REQUEST_CODE_ANOTHERTAKEPHOTO).parameters.getString("url");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            JSONObject jsonobject = new JSONObject();
            jsonobject.put("url", url);
            jsonobject.put("localpath", output_path);
            sendResult(mJsMessage.get(REQUEST_CODE_ANOTHERTAKEPHOTO), JsResult.OK, jsonobject.toJSONString());
        } else if (requestCode == REQUEST_CODE_ANOTHERTAKEPHOTO  && resultCode == Activity.RESULT_OK && data != null) {
            // Only the first photo is used: it is decoded, turned gray, saved under a random jpg
            // name in the temp picture folder, and that copy is what the cropper gets.
            mPicList = data.getStringArrayListExtra(mPicListKey);

            Bitmap mBitmap = BitmapFactory.decodeFile(mPicList.get(0));
            String path = FileUtil.getDirPicTemp(ExamApplication.getContext()) + File.separator + FileUtil.getRandomJpgName();
            Bitmap mGrayBitmap = ImageUtil.getGrayBitmap(mBitmap);
            FileUtil.saveBitmap(mGrayBitmap, path);
            Intent mIntent = new Intent(mContext, CropActivity.class);
            mIntent.putExtra(CropActivity.INPUT_PATH, path);
            // TYPE_DIRECT is set to false for this crop.
            mIntent.putExtra(CropActivity.TYPE_DIRECT, false);
            startActivityForResult(mIntent, REQUEST_CODE_CROP);

        } else if (requestCode == REQUEST_CODE_CROP && resultCode == CropActivity.RESULT_RETAKE_PHOTO) {
            // A retake reopens the camera with the same key, and its result comes back through the
            // camera branch above.
            String EXTRA_PIC_KEY = "pic";
            Intent starter = new Intent(mContext, AnotherTakePhotoActivity.class);
            starter.putExtra(EXTRA_PIC_KEY, mPicListKey);
            startActivityForResult(starter, REQUEST_CODE_ANOTHERTAKEPHOTO);
        }
    }

    /**
     * Requests only the permissions that are still missing and returns them; callers treat an
     * empty list as all granted.
     */
    public List<String> checkAllNeedPermissions(@IntRange(from = 0) int requestCode, String[] permissions) {
        List<String> needRequestPermissonList = PermissionUtils.checkMorePermissions(mContext, permissions);
        if (needRequestPermissonList != null && needRequestPermissonList.size() > 0)
            requestPermissions(requestCode, needRequestPermissonList.toArray(new String[needRequestPermissonList.size()]));

        return needRequestPermissonList;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // A denial shows a short toast asking the user to enable the permissions in settings; a
        // grant reruns the action with the message saved before the request.
        if (requestCode == REQUEST_CODE_PERMISSION_CAMERA) {
            if (!PermissionUtils.isPermissionRequestSuccess(grantResults)) {
                ToastUtils.showShort("权限被禁止，请在应用设置中打开相关权限");
            } else {
                _goToCamera(mJsMessage.get(REQUEST_CODE_ANOTHERTAKEPHOTO));
            }
        }

        if (requestCode == REQUEST_CODE_PERMISSION_QR) {
            if (!PermissionUtils.isPermissionRequestSuccess(grantResults)) {
                ToastUtils.showShort("权限被禁止，请在应用设置中打开相关权限");
            } else {
                _goToQR(mJsMessage.get(REQUEST_CODE_QR));
            }
        }
    }

    /**
     * Does not start the target directly: it wraps the real intent and request code as extras in
     * an intent to HydraProxyActivity.
     */
    @Override
    public void startActivityForResult(Intent intent, int requestCode) {
        Intent mIntent = new Intent("hydra.action.activity.result");
        mIntent.putExtra("extra_request_code", requestCode);
        mIntent.putExtra("extra_intent", intent);
        mIntent.setClass(mContext, HydraProxyActivity.class);
        mContext.startActivity(mIntent);

    }

    private void ossUploadFile(String localFile, String objectKey, JsMessage jsMessage) {
        // On success the page gets the uploaded url; on failure it gets error code 20004 with the
        // throwable's message.
        AliFileServiceUtil.getInstance().uploadFile(objectKey, localFile, new AliFileServiceUtil.UploacResultCallback() {
            @Override
            public void uploadSuccess(PutObjectResult data, String url) {
                JSONObject jsonobject = new JSONObject();
                jsonobject.put("url", url);
                sendResult(jsMessage, JsResult.OK, jsonobject.toJSONString());

            }

            @Override
            public void uploadError(Throwable throwable) {
                sendError(jsMessage, 20004, throwable.getMessage());
            }
        });

    }
}
