/*
 * Hosts a start screen with three buttons. One opens the Hydra web activity; the QR and camera
 * buttons go through the generated permission dispatcher, which runs goToQR or goToCamera only
 * while camera and storage permissions are held. The camera flow is a loop over two activity
 * results: AnotherTakePhotoActivity returns photo paths under mPicListKey, and the first path goes
 * to CropActivity. The crop then either succeeds with a toast or asks for a retake, which reopens
 * the camera with the same key. Permission results must be passed to the dispatcher so that a
 * granted request can resume its action.
 */
package com.iflytek.qiming.intelligentexam;

import android.Manifest;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.iflytek.qiming.intelligentexam.ui.AnotherTakePhotoActivity;
import com.iflytek.qiming.intelligentexam.ui.CropActivity;
import com.iflytek.qiming.intelligentexam.ui.HydraActivity;
import com.iflytek.qiming.intelligentexam.ui.QRCodeActivity;
import com.iflytek.qiming.intelligentexam.utils.CommonUtils;
import com.iflytek.qiming.intelligentexam.widget.imageselector.entry.Image;

import java.util.ArrayList;

import permissions.dispatcher.NeedsPermission;
import permissions.dispatcher.RuntimePermissions;

@RuntimePermissions
public class MainActivity extends AppCompatActivity {
    /**
     * Request codes 101 and 102 tell the camera result apart from the crop result in
     * onActivityResult.
     */
    private static final int REQUEST_CODE_CROP = 102;
    @BindView(R.id.tv_qr)
    TextView tvQr;
    @BindView(R.id.tv_camera)
    TextView tvCamer;
    private static final int REQUEST_CODE_ANOTHERTAKEPHOTO = 101;
    private ArrayList<String> mPicList;
    /**
     * Sent to AnotherTakePhotoActivity and used again as the extra name when reading the returned
     * path list, so both uses must stay the same string.
     */
    private String mPicListKey = "main";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        ButterKnife.bind(this);
    }

    @OnClick({R.id.tv_to_h5, R.id.tv_qr, R.id.tv_camera})
    public void onViewClicked(View view) {
        // Passes the view and 600 ms to CommonUtils.disableViewForAWhile before acting on the
        // click.
        CommonUtils.disableViewForAWhile(view, 600);
        switch (view.getId()) {
            case R.id.tv_to_h5:
                startActivity(new Intent(this, HydraActivity.class));
                break;
            case R.id.tv_qr:
                // Runs goToQR at once if all three permissions are held; otherwise requests them,
                // and the action resumes in onRequestPermissionsResult.
                MainActivityPermissionsDispatcher.goToQRWithCheck(this);
                break;
            case R.id.tv_camera:
                MainActivityPermissionsDispatcher.goToCameraWithCheck(this);
                break;
        }
    }

    /**
     * Called by the dispatcher only after every listed permission is granted, not directly from
     * the click handler.
     */
    @NeedsPermission({Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE})
    public void goToQR() {
        Intent intent = new Intent(this, QRCodeActivity.class);
        startActivity(intent);
    }

    @NeedsPermission({Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE})
    public void goToCamera() {
        AnotherTakePhotoActivity.startForResult(this, mPicListKey, REQUEST_CODE_ANOTHERTAKEPHOTO);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // NOTE: delegate the permission handling to generated method
        MainActivityPermissionsDispatcher.onRequestPermissionsResult(this, requestCode, grantResults);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Camera result: it is used only on RESULT_OK with data; a cancel leaves the flow ended.
        if (requestCode == REQUEST_CODE_ANOTHERTAKEPHOTO && resultCode == RESULT_OK && data != null) {

            mPicList = data.getStringArrayListExtra(mPicListKey);

            ArrayList<Image> images = new ArrayList<>();
            for (int i = 0; i < mPicList.size(); i++) {
                Image image = new Image(mPicList.get(i), System.currentTimeMillis(), "pic" + i);
                images.add(image);
            }
            // Only the first captured path is cropped; an empty list would make get(0) throw.
            CropActivity.startActivity(this, mPicList.get(0), REQUEST_CODE_CROP);

        } else if (requestCode == REQUEST_CODE_CROP && resultCode == RESULT_OK && data != null) {
            data.getStringExtra("output_path");
            data.getStringExtra("input_path");
            Toast.makeText(this, "图片获取成功", Toast.LENGTH_SHORT).show();
        } else if (requestCode == REQUEST_CODE_CROP && resultCode == CropActivity.RESULT_RETAKE_PHOTO) {
            AnotherTakePhotoActivity.startForResult(this, mPicListKey, REQUEST_CODE_ANOTHERTAKEPHOTO);
        }
    }
}
