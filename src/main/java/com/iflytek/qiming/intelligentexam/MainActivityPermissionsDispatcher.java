/*
 * Links MainActivity's two permission-gated actions to Android runtime permission checks. Each
 * WithCheck method calls the action at once if all permissions are held; otherwise it requests
 * them under its own code. onRequestPermissionsResult matches that code and calls the action only
 * when every permission was granted.
 */
package com.iflytek.qiming.intelligentexam;

import android.support.v4.app.ActivityCompat;

import permissions.dispatcher.PermissionUtils;

final class MainActivityPermissionsDispatcher {
  /**
   * Codes 0 and 1 link a permission result back to the action that asked for it.
   */
  private static final int REQUEST_GOTOQR = 0;

  private static final String[] PERMISSION_GOTOQR = new String[] {"android.permission.CAMERA", "android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE"};

  private static final int REQUEST_GOTOCAMERA = 1;

  private static final String[] PERMISSION_GOTOCAMERA = new String[] {"android.permission.CAMERA", "android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE"};

  private MainActivityPermissionsDispatcher() {
  }

  static void goToQRWithCheck(MainActivity target) {
    if (PermissionUtils.hasSelfPermissions(target, PERMISSION_GOTOQR)) {
      target.goToQR();
    } else {
        ActivityCompat.requestPermissions(target, PERMISSION_GOTOQR, REQUEST_GOTOQR);
    }
  }

  static void goToCameraWithCheck(MainActivity target) {
    if (PermissionUtils.hasSelfPermissions(target, PERMISSION_GOTOCAMERA)) {
      target.goToCamera();
    } else {
        ActivityCompat.requestPermissions(target, PERMISSION_GOTOCAMERA, REQUEST_GOTOCAMERA);
    }
  }

  /**
   * On denial nothing is called, so the click simply has no effect; unknown codes are ignored.
   */
  static void onRequestPermissionsResult(MainActivity target, int requestCode, int[] grantResults) {
    switch (requestCode) {
      case REQUEST_GOTOQR:
        if (PermissionUtils.verifyPermissions(grantResults)) {
          target.goToQR();
        }
        break;
      case REQUEST_GOTOCAMERA:
        if (PermissionUtils.verifyPermissions(grantResults)) {
          target.goToCamera();
        }
        break;
      default:
        break;
    }
  }
}
