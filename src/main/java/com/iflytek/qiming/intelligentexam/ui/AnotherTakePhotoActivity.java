/*
 * Full-screen camera screen that hands a list of image paths back to its caller, under the extra
 * name given at launch. onCreate reads that key, an optional album pick count and a type flag from
 * the launching Intent. It then reloads paths saved earlier in the "pics" SharedPreferences into
 * picPaths. A capture goes through CameraManager.takePic and comes back through onPicTake, and an
 * album pick comes back through onActivityResult; both append to picPaths, and takenPic returns
 * the whole list with RESULT_OK and finishes. On every resume the screen closes if BaseActivity
 * finds a permission missing or if there is no network.
 */
package com.iflytek.qiming.intelligentexam.ui;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.iflytek.qiming.intelligentexam.R;
import com.iflytek.qiming.intelligentexam.utils.CommonUtils;
import com.iflytek.qiming.intelligentexam.utils.FileUtil;
import com.iflytek.qiming.intelligentexam.utils.ImageSelectorUtils;
import com.iflytek.qiming.intelligentexam.utils.NetUtils;
import com.iflytek.qiming.intelligentexam.utils.StringUtils;
import com.iflytek.qiming.intelligentexam.utils.ToastUtils;
import com.iflytek.qiming.intelligentexam.widget.camera.CameraManager;
import com.iflytek.qiming.intelligentexam.widget.camera.CameraPreview;

import java.io.File;
import java.util.ArrayList;
import java.util.UUID;

/**
 * 拍照页面
 */
public class AnotherTakePhotoActivity extends BaseActivity implements CameraPreview.OnPicTakeListener {
    private static final String TAG = "TakePhotoActivity";
    /**
     * Extra whose value becomes the extra name under which takenPic returns the path list.
     */
    private static final String EXTRA_PIC_KEY = "pic";
    /**
     * Extra giving how many images the album picker may select; onCreate defaults it to 1.
     */
    private static final String EXTRA_PIC_COUNT = "count";
    /**
     * Extra for the type flag; value 7 shows the hint overlay, and it defaults to 0 when absent.
     */
    private static final String HW_TYPE = "hw_type";
    private static final String JSON_DATA = "json_data";
    private CameraPreview mCameraView;
    private RelativeLayout mRl_hint;
    /**
     * Stays null when launched through start(Context), and then onCreate hides every capture and
     * album control.
     */
    private String picListKey;// 根据key返回对应的图片路径
    /**
     * Holds the stored, captured and album-picked paths in order; takenPic returns the whole list
     * at once.
     */
    private ArrayList<String> picPaths = new ArrayList<>();
    private ImageView iv_flash;
    private View tv_album;
    private View rl_bottom;
    private View ll_take_pic_rect;
    private View iv_take_photo;
    private static String[] PERMISSIONS_NEED = {
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.CAMERA
    };
    private int pic_count = 1;
    private int mHwType;

    /**
     * Puts no key in the Intent, so the screen opens with its capture, album and flash controls
     * hidden.
     */
    public static void start(Context context) {
        Intent starter = new Intent(context, AnotherTakePhotoActivity.class);
        context.startActivity(starter);
    }

    public static void startForResult(Activity activity, int hwType, String picListKey, int reqCode) {
        Intent starter = new Intent(activity, AnotherTakePhotoActivity.class);
        starter.putExtra(EXTRA_PIC_KEY, picListKey);
        starter.putExtra(HW_TYPE, hwType);
        activity.startActivityForResult(starter, reqCode);
    }

    /**
     * Overloads without a count leave EXTRA_PIC_COUNT unset, so the album picker is limited to 1
     * image.
     */
    public static void startForResult(Activity activity, String picListKey, int reqCode) {
        Intent starter = new Intent(activity, AnotherTakePhotoActivity.class);
        starter.putExtra(EXTRA_PIC_KEY, picListKey);
        activity.startActivityForResult(starter, reqCode);
    }

    public static void startForResult(Activity activity, String picListKey, int count, int reqCode) {
        Intent starter = new Intent(activity, AnotherTakePhotoActivity.class);
        starter.putExtra(EXTRA_PIC_KEY, picListKey);
        starter.putExtra(EXTRA_PIC_COUNT, count);
        activity.startActivityForResult(starter, reqCode);
    }


    /**
     * Fragment variants start through the fragment, so the result reaches the fragment's
     * onActivityResult.
     */
    public static void startForResult(Fragment fragment, String picListKey, int reqCode) {
        Intent starter = new Intent(fragment.getActivity(), AnotherTakePhotoActivity.class);
        starter.putExtra(EXTRA_PIC_KEY, picListKey);
        fragment.startActivityForResult(starter, reqCode);
    }

    public static void startForResult(Fragment fragment, String picListKey, int count, int reqCode) {
        Intent starter = new Intent(fragment.getActivity(), AnotherTakePhotoActivity.class);
        starter.putExtra(EXTRA_PIC_KEY, picListKey);
        starter.putExtra(EXTRA_PIC_COUNT, count);
        fragment.startActivityForResult(starter, reqCode);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Window window = getWindow();
        // Hides the status bar, and the immersive flags below also hide the navigation bar so the
        // preview fills the screen.
        window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);// 全屏显示
        WindowManager.LayoutParams lp = window.getAttributes();
        lp.systemUiVisibility = View.SYSTEM_UI_FLAG_IMMERSIVE | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
        window.setAttributes(lp);
        Intent intent = getIntent();
        picListKey = intent.getStringExtra(EXTRA_PIC_KEY);
        pic_count = intent.getIntExtra(EXTRA_PIC_COUNT, 1);
        mHwType = getIntent().getIntExtra(HW_TYPE, 0);
        setContentView(R.layout.activity_smart_take_photo);
        ll_take_pic_rect = findViewById(R.id.ll_take_pic_rect);
        mCameraView = (CameraPreview) findViewById(R.id.preview_view);
        rl_bottom = findViewById(R.id.rl_bottom);
        iv_flash = (ImageView) findViewById(R.id.iv_flash);
        tv_album = findViewById(R.id.tv_album);
        iv_take_photo = findViewById(R.id.iv_take_photo);
        mRl_hint = (RelativeLayout) findViewById(R.id.rl_hint);
        if (mHwType == 7) {// 该类型显示提示
            mRl_hint.setVisibility(View.VISIBLE);
        }
        // 获取所有的图片
        SharedPreferences spfs = getSharedPreferences("pics", MODE_PRIVATE);
        // "nums" records how many "pic_i" entries were saved; an empty or missing file gives 0 and
        // leaves picPaths empty.
        int size = spfs.getInt("nums", 0);
        // 遍历该集合，取出所有图片放在对立容器中
        for (int i = 0; i < size; i++) {
            // A missing "pic_i" entry returns null, and that null is still added to the list.
            String picPath = spfs.getString("pic_" + i, null);
            picPaths.add(picPath);
        }
        // 没有key时隐藏底部栏和操作按钮
        if (picListKey == null) {
            rl_bottom.setVisibility(View.GONE);
            iv_take_photo.setVisibility(View.GONE);
            tv_album.setVisibility(View.GONE);
            iv_flash.setVisibility(View.GONE);
        } else {
            // With a key, the bottom bar appears only when stored pictures were reloaded, e.g.
            // nums = 2 shows it and nums = 0 keeps the layout default.
            if (picPaths.size() > 0) {
                rl_bottom.setVisibility(View.VISIBLE);
            }
        }
        // Runs after every view has been looked up, because the listeners it installs capture
        // those fields.
        intiEvent();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs after BaseActivity's permission check in super.onResume, so either check can close
        // the screen.
        if (!NetUtils.isConnected(this)) {
            ToastUtils.showErrorToast();
            finish();
        }
    }
    /**
     * @desc 获得需要的权限
     */
    @Override
    protected String[] getNeedPermissions() {
        // Keeps BaseActivity's list unchanged: both storage permissions and the camera.
        return super.getNeedPermissions();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Releases the camera whenever the screen leaves the foreground.
        if (null != mCameraView) {
            mCameraView.closeCamera();
        }
    }

    private void intiEvent() {
        mCameraView.setPicTakeListener(this);
        mCameraView.setOutRect(null, this);
        iv_take_photo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Blocks the shutter button for 600 ms so a quick double tap cannot start two
                // captures.
                CommonUtils.disableViewForAWhile(iv_take_photo, 600);
                // Uses the same "take_pics" folder whose files CropActivity.deletePicture is
                // allowed to remove.
                File picDir = FileUtil.getExternalFilesDir(AnotherTakePhotoActivity.this, "take_pics");
                String path = picDir.getAbsolutePath();
                // A random UUID joined to a timestamp keeps names unique even when two shots fall
                // in the same second.
                String jpgName = UUID.randomUUID() + "_" + StringUtils.getDataTime("yyyy-MM-dd HH-mm-ss");
                // Returns without waiting; the outcome arrives later through onPicTake.
                CameraManager.takePic(mCameraView, path, jpgName);
            }
        });
        findViewById(R.id.iv_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        findViewById(R.id.ll_delete).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Empties the in-memory list and hides the bar, then wipes the stored copy so the
                // next launch reloads nothing.
                picPaths.clear();
                rl_bottom.setVisibility(View.GONE);
                clearPics();
            }
        });
        findViewById(R.id.tv_explain).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Returns whatever is in picPaths right now, including reloaded paths.
                takenPic();
            }
        });
        tv_album.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Request code 1000 is the one onActivityResult handles.
                ImageSelectorUtils.openPhoto(AnotherTakePhotoActivity.this, 1000, false, pic_count);
            }
        });
        iv_flash.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // currMode starts null, so the first tap takes the else branch and turns the
                    // torch on.
                    if (Camera.Parameters.FLASH_MODE_TORCH.equals(currMode)) {
                        currMode = Camera.Parameters.FLASH_MODE_OFF;
                        CameraManager.setFlashMode(mCameraView, Camera.Parameters.FLASH_MODE_OFF);
                        iv_flash.setImageResource(R.mipmap.ic_splash_off);
                    } else {
                        currMode = Camera.Parameters.FLASH_MODE_TORCH;
                        CameraManager.setFlashMode(mCameraView, Camera.Parameters.FLASH_MODE_TORCH);
                        iv_flash.setImageResource(R.mipmap.ic_splash_on);
                    }
                } catch (Exception e) {
                    Toast.makeText(AnotherTakePhotoActivity.this, "闪光灯无法使用，请检查相机权限是否开启", Toast.LENGTH_LONG).show();
                }
            }
        });
    }


    /**
     * Last flash mode this screen asked for, either torch or off; null until the flash button is
     * first tapped.
     */
    private String currMode;

    /**
     * 返回已拍的图片，关闭页面
     */
    private void takenPic() {
        // Disables the return button before finishing so a second tap cannot send the result
        // twice.
        findViewById(R.id.tv_explain).setEnabled(false);
        Intent intent = new Intent();
        intent.putStringArrayListExtra(picListKey, picPaths);
        setResult(Activity.RESULT_OK, intent);
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            // Album picker result; a cancel or null data leaves the screen open on the camera.
            case 1000:
                if (resultCode == RESULT_OK && data != null) {
                    ArrayList<String> images = data.getStringArrayListExtra("select_result");
                    // An empty selection finishes without calling setResult, so the caller
                    // receives RESULT_CANCELED.
                    if (CommonUtils.isEmpty(images)) {
                        finish();
                    } else {
                        picPaths.addAll(images);
                        takenPic();
                    }
                }
                break;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Any request code other than 1000 also shows the toast and finishes; only the first two
        // grant results are checked, so the array must hold at least two.
        if (requestCode != 1000 || grantResults[0] != PackageManager.PERMISSION_GRANTED
                || grantResults[1] != PackageManager.PERMISSION_GRANTED) {
            Toast.makeText(this, "请赋予相机以及SD卡权限", Toast.LENGTH_SHORT).show();
            finish();
        }
    }

    /**
     * 清空保存的图片记录
     */
    private void clearPics() {
        // Runs on a new thread and clears every key in "pics", including "nums", so a later reload
        // finds 0 entries.
        new Thread(new Runnable() {
            @Override
            public void run() {
                SharedPreferences sp = getApplicationContext().getSharedPreferences("pics", MODE_PRIVATE);
                SharedPreferences.Editor editor = sp.edit();
                editor.clear().apply();
            }
        }).start();
    }

    @Override
    public void onPicTake(boolean ok, final String info) {
        // When ok is true, info is the saved file path; otherwise it is a message to show the
        // user.
        if (ok) {
            picPaths.add(info);
            takenPic();
        } else {
            // The toast is posted through the preview view so it is shown on the UI thread,
            // whatever thread reports the failure.
            mCameraView.post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(AnotherTakePhotoActivity.this, info, Toast.LENGTH_SHORT).show();
                }
            });
        }
    }
}
