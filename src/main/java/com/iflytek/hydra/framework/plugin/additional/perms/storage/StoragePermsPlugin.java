/*
 * Asks for write access to external storage as soon as the plugin is constructed, but only when
 * that permission is not already granted. The request goes out under the proxy activity's
 * write-storage request code. When a result with that code comes back and the first grant is
 * denied, a short toast tells the user, using the app's own string resource if it defines one.
 */
package com.iflytek.hydra.framework.plugin.additional.perms.storage;

import android.Manifest;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.widget.Toast;

import com.iflytek.hydra.framework.HydraEngine;
import com.iflytek.hydra.framework.HydraLog;
import com.iflytek.hydra.framework.HydraPlugin;
import com.iflytek.hydra.framework.HydraProxyActivity;
import com.iflytek.logger.UnicLog;

/**
 * Control the WRITE_EXTERNAL_STORAGE permission.
 */
public class StoragePermsPlugin extends HydraPlugin {

    /**
     * Looked up by name as a string resource in the host app's package; when found, its text
     * replaces the English fallback below.
     */
    private static final String NO_STORAGE_PERMISSION_RESID = "hydra_no_storage_permission";
    private static final String NO_STORAGE_PERMISSION_MSG = "You denied sdcard permission";
    private static final int STORAGE_PERMS_REQUEST_CODE = HydraProxyActivity.PERMISSION_CODE_WRITE_STORAGE;

    public static final String PLUGIN_NAME = "CrossPermStorage";

    public StoragePermsPlugin(HydraEngine engine) {
        super(engine);
        // Requesting here lets the system prompt appear as soon as the engine creates the plugin,
        // before any JavaScript call reaches it.
        requestPermissions(STORAGE_PERMS_REQUEST_CODE);
    }

    private void requestPermissions(int requestCode) {
        if (!hasPermission()) {
            HydraLog.d(PLUGIN_NAME, "Request external storage permission");
            this.requestPermissions(requestCode, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE});
        }
    }

    private boolean hasPermission() {
        int permsResult = ActivityCompat.checkSelfPermission(mContext, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        HydraLog.d(PLUGIN_NAME, "Request permission result:" + permsResult);
        return permsResult == PackageManager.PERMISSION_GRANTED;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        UnicLog.i(PLUGIN_NAME, "onRequestPermissionResult: " + requestCode + " " + STORAGE_PERMS_REQUEST_CODE);
        // Only index 0 is checked because the request carries a single permission; an empty result
        // array, as on a cancelled request, shows nothing.
        if (requestCode == STORAGE_PERMS_REQUEST_CODE && grantResults.length > 0) {
            if (grantResults[0] == PackageManager.PERMISSION_DENIED) {
                String noStoragePerms = NO_STORAGE_PERMISSION_MSG;
                // getIdentifier returns 0 when no such resource exists, so the fallback message is
                // kept.
                int resId = mContext.getResources().getIdentifier(NO_STORAGE_PERMISSION_RESID, "string", mContext.getPackageName());
                if (resId > 0) {
                    noStoragePerms = mContext.getString(resId);
                }
                Toast.makeText(mContext, noStoragePerms, Toast.LENGTH_SHORT).show();
            }
        }
    }
}
