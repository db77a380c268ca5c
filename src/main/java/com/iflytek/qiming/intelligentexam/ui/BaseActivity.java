/*
 * Shared activity base that checks the permissions from getNeedPermissions on every resume and
 * closes the screen if any are still missing. Subclasses widen or narrow the check by overriding
 * getNeedPermissions.
 */
package com.iflytek.qiming.intelligentexam.ui;

import android.Manifest;
import android.support.v7.app.AppCompatActivity;

import com.iflytek.qiming.intelligentexam.utils.PermissionUtils;
import com.iflytek.qiming.intelligentexam.utils.ToastUtils;

public abstract class BaseActivity extends AppCompatActivity {
    @Override
    protected void onResume() {
        super.onResume();
        // A non-empty result means at least one permission is not granted, so the user sees a
        // toast and the screen closes.
        if(!PermissionUtils.checkMorePermissions(this, getNeedPermissions()).isEmpty()){
            ToastUtils.showShort("权限被禁止，影响功能使用哦");
            finish();
        }
    }
    /**
     * @desc 获得需要的权限
     */
    protected String[] getNeedPermissions() {
        String[] PERMISSIONS_NEED = {
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.CAMERA
        };
        return PERMISSIONS_NEED;
    }
}
