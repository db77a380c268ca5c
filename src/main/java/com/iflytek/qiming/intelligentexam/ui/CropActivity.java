/*
 * Full-screen crop screen: it loads the image at the given path on a worker thread, shows it in a
 * CropImageView for rotating and cropping, then saves the compressed crop. mHandler runs the steps
 * on the main thread: message 0 sets the decoded bitmap, message 1 clears isBusy 100 ms later, and
 * message 2 saves the crop. isBusy starts true in onCreate, so onClick ignores every tap until the
 * image is on screen. The screen ends with RESULT_OK and both paths, RESULT_CANCELED,
 * RESULT_INVALID_PATH, or one of the two retake codes. In non-direct mode, leaving without saving
 * deletes the source file when it lies under "take_pics".
 */
package com.iflytek.qiming.intelligentexam.ui;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.iflytek.qiming.intelligentexam.R;
import com.iflytek.qiming.intelligentexam.utils.FileUtil;
import com.iflytek.qiming.intelligentexam.utils.PermissionUtils;
import com.iflytek.qiming.intelligentexam.utils.ToastUtils;
import com.iflytek.qiming.intelligentexam.widget.crop.cropper.CropImageView;

import java.io.File;

import net.bither.util.NativeUtil;

/**
 *  图片裁剪界面
 */
public class CropActivity extends Activity implements View.OnClickListener {

    /**
     * Extra carrying the source path at launch; the OK result sends it back unchanged.
     */
    public static final String INPUT_PATH = "input_path";
    /**
     * Extra in the OK result holding the path of the compressed crop.
     */
    public static final String OUTPUT_PATH = "output_path";
    public final static String STU_HW_ID = "stu_hw_id";
    /**
     * Boolean extra for direct mode: the header is shown, the retake button returns
     * RESULT_TAKE_PHOTO, and the source file is never deleted.
     */
    public final static String TYPE_DIRECT = "type_direct";
    /**
     * back to take photo
     */
    public final static int RESULT_RETAKE_PHOTO = 10000;
    /**
     * Returned by the retake button in direct mode, without deleting the source.
     */
    public final static int RESULT_TAKE_PHOTO = 10001;
    /**
     * Returned when the path is empty, is not an existing file, or decodes to a null bitmap.
     */
    public final static int RESULT_INVALID_PATH = 10002;
    private CropImageView cropperView = null;
    private String mSrcPath = null;
    /**
     * Written by the decode thread and read on the main thread once message 0 arrives.
     */
    private Bitmap mSrcBmp = null;
    /**
     * True while the image is loading or a save is running; onClick drops every tap while it is
     * set.
     */
    private boolean isBusy = false;
    private String mStuHwId;
    private boolean isDirect = false;
    private TextView mTv_hint,tv_title;
    private RelativeLayout rl_header;
    private ImageView iv_back;
    private ImageView iv_retake;

    /**
     * Non-direct launch with no id, so the source is deleted if the user backs out or retakes.
     */
    public static void startActivity(Activity activity, String path, int requestCode) {
        startActivity(activity, path, requestCode, false, null);
    }

    public static void startActivity(Fragment fragment, String path, int requestCode) {
        startActivity(fragment, path, requestCode, false, null);
    }

    public static void startActivityForDirect(Activity activity, String path, int requestCode) {
        startActivity(activity, path, requestCode, true, null);
    }

    public static void startActivityForDirect(Fragment fragment, String path, int requestCode) {
        startActivity(fragment, path, requestCode, true, null);
    }

    public static void startActivityForDirect(Activity activity, String path, int requestCode, String stuHwId) {
        startActivity(activity, path, requestCode, true, stuHwId);
    }

    public static void startActivityForDirect(Fragment fragment, String path, int requestCode, String stuHwId) {
        startActivity(fragment, path, requestCode, true, stuHwId);
    }

    private static void startActivity(Activity activity, String path, int requestCode, boolean isDirect, String stuHwId) {
        final Intent intent = new Intent(activity, CropActivity.class);
        intent.putExtra(INPUT_PATH, path);
        intent.putExtra(TYPE_DIRECT, isDirect);
        // A null or empty id is left out, so mStuHwId is read back as null.
        if (!TextUtils.isEmpty(stuHwId)) {
            intent.putExtra(STU_HW_ID, stuHwId);
        }
        activity.startActivityForResult(intent, requestCode);
    }

    private static void startActivity(Fragment fragment, String path, int requestCode, boolean isDirect, String stuHwId) {
        final Intent intent = new Intent(fragment.getActivity(), CropActivity.class);
        intent.putExtra(INPUT_PATH, path);
        intent.putExtra(TYPE_DIRECT, isDirect);
        if (!TextUtils.isEmpty(stuHwId)) {
            intent.putExtra(STU_HW_ID, stuHwId);
        }
        fragment.startActivityForResult(intent, requestCode);
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set before loading starts, so taps are ignored until message 1 clears it.
        this.isBusy = true;
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);// 全屏显示

        setContentView(R.layout.hw_plugin_activity_crop);
        Intent data = this.getIntent();
        this.isDirect = data.getBooleanExtra(TYPE_DIRECT, false);
        this.mSrcPath = data.getStringExtra(INPUT_PATH);
        this.mStuHwId = data.getStringExtra(STU_HW_ID);
        if (TextUtils.isEmpty(mSrcPath)) {
            // The hint toast further down is still scheduled on this path.
            setResult(RESULT_INVALID_PATH);
            finish();
        } else {
            File file = new File(mSrcPath);
            if (file.exists() && file.isFile()) {
                this.initView();
                cropperView.setInitAspectPadding(true);
                cropperView.setPaddingValues(new float[]{0.01f, 0.01f});
                // onResume runs right after this, and unless the decode has already finished it
                // starts a second load of the same path.
                this.cutPictureAction(mSrcPath);
            } else {
                setResult(RESULT_INVALID_PATH);
                finish();
            }

        }
        // Shows the rotation hint 600 ms after creation, through a separate Handler rather than
        // mHandler.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                String s="支持旋转， 请确保作答图片正向显示";
                Toast toast = Toast.makeText(CropActivity.this, s, Toast.LENGTH_SHORT);
                toast.setText(s);
                toast.show();
            }
        },600);

    }

    private void initView() {
        this.cropperView = (CropImageView) this.findViewById(R.id.cropper_view);
        mTv_hint = (TextView)this.findViewById(R.id.tv_hint);
        rl_header = (RelativeLayout)this.findViewById(R.id.rl_header);
        iv_back = (ImageView)this.findViewById(R.id.iv_back);
        tv_title = (TextView)this.findViewById(R.id.tv_title);
        iv_retake = (ImageView)this.findViewById(R.id.iv_retake);
        this.findViewById(R.id.iv_back).setOnClickListener(this);
        this.findViewById(R.id.iv_take_ok).setOnClickListener(this);
        this.findViewById(R.id.iv_rotate).setOnClickListener(this);
        this.findViewById(R.id.iv_retake).setOnClickListener(this);

        // Direct mode shows the header and swaps in a different icon for the retake button.
        if(isDirect){
            tv_title.setText("你可能要用的照片");
            rl_header.setVisibility(View.VISIBLE);
            iv_retake.setBackgroundResource(R.mipmap.hw_plugin_ic_take);
        }
    }

    @Override
    public void onClick(View v) {
        if(isBusy){
            return;
        }else if (v.getId() == R.id.iv_retake) {
            if(isDirect){
                setResult(RESULT_TAKE_PHOTO);
                finish();
            }else{
                // 删除已拍的图片后返回拍照页面
                deletePicture();
                setResult(RESULT_RETAKE_PHOTO);
                finish();

            }
        } else if (v.getId() == R.id.iv_take_ok) {
            // Sets the busy flag before queuing the save, so a second tap on OK cannot queue
            // another one.
            this.isBusy = true;
            this.mHandler.sendEmptyMessage(2);
        } else if (v.getId() == R.id.iv_rotate) {
            this.cropperView.rotateImage(-90);//逆时针旋转
        }else if(v.getId()==R.id.iv_back){
            // In non-direct mode the captured source is deleted before cancelling; in direct mode
            // it is kept.
            if(!isDirect){
                deletePicture();
            }
            closeCutPictureAction();
        }
    }



    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Hardware back follows the same delete rule as the on-screen back button and sets
        // RESULT_CANCELED; super then handles the navigation.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if(!isDirect){
                deletePicture();
            }
            this.setResult(RESULT_CANCELED);
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Created on the main thread while the activity is built, so every message below runs on the
     * UI thread even when sent by the decode thread.
     */
    private Handler mHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case 0: {
                    try {
                        // A null bitmap means the decode failed, so the screen ends with
                        // RESULT_INVALID_PATH.
                        if (mSrcBmp == null) {
                            setResult(RESULT_INVALID_PATH);
                            finish();
                        } else {
                            cropperView.setImageBitmap(mSrcBmp);

                        }


                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                    // Sent on both success and failure, so isBusy is cleared 100 ms after the
                    // image is set.
                    mHandler.sendEmptyMessageDelayed(1, 100);
                    break;
                }
                case 1: {
                    isBusy = false;
                    break;
                }
                case 2: {
                    saveCutPictureAction();
                    break;
                }

            }
            return false;
        }
    });

    private void deletePicture() {
        // Only files under the "take_pics" folder, where the camera screen saves its shots, are
        // removed, so album images stored elsewhere are never deleted.
        File picDir = FileUtil.getExternalFilesDir(this, "take_pics");
        if (mSrcPath.startsWith(picDir.getAbsolutePath())) {
            File file = new File(mSrcPath);
            if (file.exists() && file.isFile()) {
                file.delete();
                // Tells the media scanner the file is gone so galleries stop listing it.
                sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,Uri.fromFile(file)));
            }
        }
    }

    private void closeCutPictureAction() {
        this.setResult(RESULT_CANCELED);
        finish();
    }

    private void saveCutPictureAction() {
        Bitmap bp = null;
        try {
            bp = cropperView.getCroppedImage();
            // A null crop clears busy and keeps the screen open so the user can try again.
            if (bp == null) {
                this.isBusy = false;
                return;
            }
            // The crop goes into the temp picture folder under a random .jpg name, separate from
            // the source file.
            String croppath = FileUtil.getDirPicTemp(getApplicationContext()) + File.separator + FileUtil.getRandomJpgName();
            NativeUtil.compressBitmap(bp, croppath);
            Intent intent = new Intent();
            intent.putExtra(OUTPUT_PATH, croppath);
            intent.putExtra(INPUT_PATH, mSrcPath);
            this.setResult(RESULT_OK, intent);
            finish();
        } catch (Exception e) {
            // On any failure the screen stays open and the user can tap OK again.
            this.isBusy = false;
        } finally {
            System.gc();
            // The cropped bitmap is recycled even after finish, since the result Intent holds only
            // paths.
            if (bp != null && !bp.isRecycled()) {
                bp.recycle();
            }
        }
    }

    /**
     * 加载图片
     */
    private void cutPictureAction(final String path) {
        // Only failures to start the thread land here; decode errors come back through message 0
        // with a null bitmap.
        try {
            this.setSrcBitmap(path);
        } catch (Exception e) {
            this.setResult(RESULT_INVALID_PATH);
            finish();
        }
    }


    /**
     * 加载大图
     */
    private void setSrcBitmap(final String path) {

        Thread newThread = new Thread() {
            @Override
            public void run() {
                try {
                    // Any exception leaves mSrcBmp null, and message 0 is sent either way, so the
                    // main thread always learns the outcome.
                    mSrcBmp = NativeUtil.getBitmapFromFile(path, true);
                } catch (Exception ex) {
                    mSrcBmp = null;
                    Log.e("CropActivity", ex.getMessage());
                }
                mHandler.sendEmptyMessage(0);
            }
        };
        newThread.start();


    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onResume() {
        // This class extends Activity directly, so it repeats BaseActivity's permission check;
        // finish does not stop the rest of this method from running.
        if (!PermissionUtils.checkMorePermissions(this, getNeedPermissions()).isEmpty()) {
            ToastUtils.showShort("权限被禁止，影响功能使用哦");
            finish();
        }
        // Reuses the decoded bitmap if it is still usable; otherwise it decodes the file again.
        if (mSrcBmp != null && !mSrcBmp.isRecycled()) {
            cropperView.setImageBitmap(mSrcBmp);
        } else {
            setSrcBitmap(mSrcPath);
        }
        super.onResume();
    }

    protected String[] getNeedPermissions() {
        return new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.CAMERA};
    }


    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy() {
        try {
            // Frees the crop view's bitmap and drops this activity's reference to the decoded
            // source.
            cropperView.releaseBitmap();
            if (mSrcBmp != null) {
                mSrcBmp = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Drops pending mHandler messages so none of them runs after destruction; the hint toast's
        // Handler is not affected.
        mHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

}
